/*
 * Accepts socket connections and gives each accepted socket to a pooled FlowController, which is
 * activated with the socket in its context. Before accepting, run borrows and prepares one
 * controller and calls its postOperation. For each connection, the controller is configured on
 * first use. If it names a queue, it is registered as an observer of that queue from QueuesManager
 * before activation; if the queue is missing, the socket is closed and the controller returned to
 * the pool. Any exception closes the server socket and ends the loop.
 */
package ar.com.cyrirel.common.service.listener;

import ar.com.cyrirel.common.global.QueuesManager;
import ar.com.cyrirel.common.queue.Queue;
import ar.com.cyrirel.common.service.controller.FlowController;

import java.io.IOException;
import java.net.Socket;
import java.util.logging.Level;

import org.jdom.Element;

public class TransactionSocketListener extends SocketListener {
    
    @Override
    public boolean configure(Element anElement) {
        try {
            return super.configure(anElement);
        } catch (Exception ex) {
            return false;
        }
    } // configure
    
    @Override
    public void run() {
        Socket newSocket = null;
        FlowController aController = null;
        this.setListening(true);
        doLog(Level.FINE, "Se ha iniciado el LISTENER, ya puede recibir mensajes.");
        try {
            // The first controller is set up before the accept loop starts and is finished with
            // postOperation once it reports waiting.
            aController = this.getPool().borrowController();
            this.setControllerCount(this.getControllerCount() + 1);
            // Names follow the service name, an underscore and the counter, e.g. "svc_1" for the
            // first controller.
            aController.setControllerName(getServiceContext().get("serviceName") + "_" + this.getControllerCount());
            aController.setServiceName(this.getServiceName());
            aController.getContext().put("serviceContext", this.getServiceContext());
            aController.configure(this.getControllerElement());            
            aController.initialize();
            while (!aController.isWaiting())
                Thread.sleep(5);
            aController.postOperation();
            while (isListening()) {
                // Blocks until a client connects; the listening flag is re-checked only after a
                // connection has been handled.
                newSocket = this.getListenerSocket().accept();
                doLog(Level.FINER, "#################### Se ha recibido un nuevo mensaje desde : " + newSocket.getRemoteSocketAddress().toString());
                aController = this.getPool().borrowController();
                // The borrow time is stamped on every borrow, whether or not the controller still
                // needs configuring.
                aController.setLastBorrowTime(System.currentTimeMillis());
                if (!aController.isConfigured()) {
                    this.setControllerCount(this.getControllerCount() + 1);
                    aController.setControllerName(getServiceContext().get("serviceName")
                            + "_" + this.getControllerCount());
                    aController.setServiceName(this.getServiceName());
                    aController.getContext().put("serviceContext", this.getServiceContext());
                    // On a failed configure, the controller is invalidated, the client socket
                    // closed, and the loop waits for the next connection.
                    if (!aController.configure(this.getControllerElement())) {
                        this.getPool().invalidateObject(aController);
                        doLog(Level.WARNING, "ERROR DE CONFIGURACION: La transaccion ha fallado. No se pudo configurar el FlowController");
                        newSocket.close();
                        continue;
                    }
                    aController.initialize();
                    while (!aController.isWaiting())
                        Thread.sleep(5);
                }
                // A null or empty queue name skips observer registration and activates the
                // controller directly.
                if (aController.getQueueName() != null && !"".equals(aController.getQueueName())) {
                    Queue observableQueue = QueuesManager.getQueue(aController.getQueueName());
                    if (observableQueue != null) {
                        observableQueue.addObserver(aController);
                        doLog(Level.FINEST, "El Flow Controller ha sido registrado en el observer");
                        // Both activation paths store the same two entries: the socket under
                        // getSocketContextKey and the start time as epoch milliseconds in a
                        // string.
                        aController.getContext().put(this.getSocketContextKey(), newSocket);
                        aController.getContext().put("trxStartTime", String.valueOf(System.currentTimeMillis()));
                        doLog(Level.FINE, " El FlowController sera activado");
                        aController.activate();
                    } else {
                        doLog(Level.WARNING, "El Flow Controller no pudo ser registrado en el observer");
                        newSocket.close();
                        // Without its queue, the controller goes back to the pool unused.
                        this.getPool().returnController(aController);
                    }
                } else {
                    aController.getContext().put(this.getSocketContextKey(), newSocket);
                    aController.getContext().put("trxStartTime", String.valueOf(System.currentTimeMillis()));
                    aController.activate();
                    doLog(Level.FINE, " El FlowController ha sido activado");
                }
            }
            doLog(Level.FINE, "Se ha bajado el LISTENER, ya no atenderá nuevos mensajes");
        } catch (Exception ex) {
            try {
                // Closing the server socket here stops any further accepts by this listener.
                this.getListenerSocket().close();
                doLog(Level.WARNING, "Se ha bajado el LISTENER debido a un error, ya no se atenderán nuevos mensajes");
                doLogException(ex, "run()");
            } catch (IOException ioex) {
                doLog(Level.WARNING, "Se ha bajado el LISTENER debido a un error, ya no se atenderán nuevos mensajes. El SOCKET no pudo cerrarse correctamente");
                doLogException(ioex, "run()");
            }
        }
    } //run()  
}
