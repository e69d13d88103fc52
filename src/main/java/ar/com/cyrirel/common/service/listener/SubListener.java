/*
 * Reads framed messages from one accepted socket connection and hands each one to a pooled
 * FlowController. Each frame starts with a three-byte header, two unsigned big-endian length bytes
 * followed by a type byte, and the body read after it is the length minus one bytes long. For each
 * accepted frame, run borrows a controller from the owning NACTransactionSocketListener's pool and
 * configures it on first use, naming it from the owner's counter. It then fills the controller's
 * context with the socket, the full message and the request time, and activates it. The loop ends
 * at end of stream or on any exception, after which the stream and socket are closed.
 */
package ar.com.cyrirel.common.service.listener;

import ar.com.cyrirel.common.log.ServicesLogManager;
import ar.com.cyrirel.common.service.message.ByteMessage;
import ar.com.cyrirel.common.service.controller.FlowController;
import ar.com.cyrirel.common.utils.NumberUtilities;
import ar.com.cyrirel.common.utils.StringUtilities;

import java.io.DataInputStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.Date;
import java.util.logging.Level;

/**
 * Runnable for a single client connection; the owner supplies the pool, service name, service
 * context and the controller counter, which is updated under a lock on the owner.
 */
class SubListener implements Runnable {
    
    /**
     * Connection this instance reads from; run closes it when its loop ends.
     */
    private Socket acceptSocket = null;
    /**
     * Controller borrowed for the most recent frame; it is replaced each time a frame is accepted.
     */
    private FlowController aController = null;
    /**
     * Name of the last controller configured here: the service name, an underscore and the owner's
     * counter, e.g. "svc_3" when the counter reaches 3.
     */
    private String controllerName = null;
    /**
     * Label used only in log messages.
     */
    private String internalName = "";
    /**
     * Loop flag for run; it is set true at the start and cleared only when the peer ends the
     * stream.
     */
    private boolean listening = false;
    private NACTransactionSocketListener nacListener = null;
    /**
     * Wraps the socket's input stream; it is created at the start of run and closed in its finally
     * block.
     */
    private DataInputStream is = null;

    /**
     * Only stores the arguments; no I/O happens until run is called.
     */
    public SubListener(Socket acceptSocket, NACTransactionSocketListener sListener, String tName) {
        this.setAcceptSocket(acceptSocket);
        this.setInternalName(tName);
        this.setNACTransactionSocketListener(sListener);    
    }
    
    public Socket getAcceptSocket() {
        return this.acceptSocket;
    }
    
    public void setAcceptSocket(Socket newSocket) {
        this.acceptSocket = newSocket;
    }
       
    private String getInternalName() {  
        return this.internalName;     
    }
    
    private void setInternalName(String internalName) {  
        this.internalName = internalName;     
    }

    private boolean isListening() {
        return this.listening;
    }
    
    private void setListening(boolean listening) {
        this.listening = listening;
    }
    
    private NACTransactionSocketListener getSocketListener() {
        return this.nacListener;
    }
    
    private void setNACTransactionSocketListener(NACTransactionSocketListener nacSocketListener) {
        this.nacListener = nacSocketListener;
    }
    
    public void run() {
        try {
            is = new DataInputStream(this.getAcceptSocket().getInputStream());
            // header: 2 bytes de largo + 1 byte de tipo de mensaje
            byte[] size = new byte[3];
            // Body buffer, allocated per frame at the exact body size.
            byte[] buff = null;                            

            this.setListening(true);
            while (this.isListening()) {
                ServicesLogManager.getLogger( this.getSocketListener().getServiceName() ).finer(" >> [** Leyendo - (Header ISO) **] SubListener (" + this.getInternalName() + ")" +
                         " Host Remoto (" + this.getAcceptSocket().getRemoteSocketAddress() + ") ");
                // A single read may return fewer than three bytes, or -1 at end of stream, and
                // blocks until data arrives.
                int result = is.read(size);
                // A header split across reads is completed before it is parsed. The else branch
                // covers end of stream (-1).
                if (result > 0 && result < 3) {
                    // readFully blocks for the missing header bytes and throws EOFException if the
                    // stream ends first; the generic catch below logs that.
                    is.readFully(size, result, 3 - result);
                    result = 3;
                }
                if(result >= 3) {
                    // Only type bytes 0x60 and 0x68 are processed; for any other value the header
                    // is logged and the loop reads the next three bytes without consuming a body.
                    if(size[2] == 0x60 || size[2] == 0x68) {
                        // The length is unsigned big-endian in the range 0..65535: bytes {0x01,
                        // 0x02} give 1*256 + 2 = 258, so a 257-byte body follows.
                        int lLength = NumberUtilities.unsignedByteToInt(size[0]);
                        int rLength = NumberUtilities.unsignedByteToInt(size[1]);
                        int total = (lLength*256 + rLength);
                        
                        // A zero length would make the body size negative, so the frame is dropped
                        // before the array is allocated.
                        if (total < 1) {
                            ServicesLogManager.getLogger( this.getSocketListener().getServiceName() ).finer(" >> [** Paquete Descartado. Largo invalido **] SubListener (" + this.getInternalName() + ")" +
                                    " Host Remoto (" + this.getAcceptSocket().getRemoteSocketAddress() + ") ");
                            continue;
                        }
                        
                        // The length includes the type byte already read, so the body is total
                        // minus one bytes; a length of 1 yields an empty body.
                        buff = new byte[(total -1)];
                                                                
                        ServicesLogManager.getLogger( this.getSocketListener().getServiceName() ).finer(" >> [** Leyendo (Body ISO) **] SubListener (" + this.getInternalName() + ")" +
                                                                                                                          " Host Remoto (" + this.getAcceptSocket().getRemoteSocketAddress() + ") ");                        
                        is.readFully(buff);
                        // The message passed to the controller combines the body and the header
                        // through AppendToVector.
                        byte[] mensajeOriginal = NumberUtilities.AppendToVector(buff,size);
                        aController = this.getSocketListener().getPool().borrowController();
                        if (!aController.isConfigured()) {
                            // Locking the owner makes the counter increment and the name built
                            // from it a single step, so two connections configuring controllers at
                            // once cannot take the same number.
                            synchronized (this.getSocketListener()) {
                                this.getSocketListener().setControllerCount(this.getSocketListener().getControllerCount() + 1);
                                this.controllerName = this.getSocketListener().getServiceContext().get("serviceName") + "_" + this.getSocketListener().getControllerCount();
                            }
                            aController.setControllerName(this.controllerName);
                            aController.setServiceName(this.getSocketListener().getServiceName());
                            // The owner's service context is placed in the controller's context
                            // before configure runs.
                            aController.getContext().put("serviceContext", this.getSocketListener().getServiceContext());
                            // If configuration fails, the controller is invalidated in the pool
                            // and the frame just read is dropped; the connection stays open for
                            // the next frame.
                            if (!aController.configure(this.getSocketListener().getControllerElement())) {
                                this.getSocketListener().getPool().invalidateObject(aController);
                                this.getSocketListener().doLog( Level.WARNING, "ERROR DE CONFIGURACION: La transaccion ha fallado.  No se pudo configurar el FlowController");
                                continue;
                            }
                            aController.initialize();
                            // Polls every 5 ms until initialize has brought the controller to its
                            // waiting state; activate is reached only after that.
                            while (!aController.isWaiting())
                            Thread.sleep(5);
                        }
                        
                        // Context entries: the socket, the message under the owner's message key,
                        // and the request time as epoch milliseconds in a string.
                        aController.getContext().put("socket", this.getAcceptSocket());
                        ByteMessage message = new ByteMessage();
                        message.setValue(mensajeOriginal);
                        aController.getContext().put(this.getSocketListener().getMessageKey(), message);
                        aController.getContext().put("requestTime", String.valueOf((new Date()).getTime()));
                        // run does not wait for the controller to finish and goes straight back to
                        // reading the next header.
                        aController.activate();
                    }else{
                        ServicesLogManager.getLogger( this.getSocketListener().getServiceName() ).finer(" >> [** Paquete Descartado. No es un mensaje ISO **] SubListener (" + this.getInternalName() + ")" +
                                " Host Remoto (" + this.getAcceptSocket().getRemoteSocketAddress() + ") ");
                        continue;
                    }
                }else {
                    // -1 means the peer closed its side; clearing the flag ends the loop and leads
                    // to the cleanup in finally.
                    if(result == -1){
                        ServicesLogManager.getLogger( this.getSocketListener().getServiceName() ).finer(" >> [** Coneccion Cerrada. **] SubListener (" + this.getInternalName() + ")" +
                                 " Host Remoto (" + this.getAcceptSocket().getRemoteSocketAddress() + ") ");
                        this.setListening(false);
                        continue;
                    }else{
                        // InputStream.read on a non-empty array returns at least one byte or -1,
                        // so this branch only logs and loops.
                        ServicesLogManager.getLogger( this.getSocketListener().getServiceName() ).finer(" >> [** Paquete Descartado. Largo 0 **] SubListener (" + this.getInternalName() + ")" +
                                 " Host Remoto (" + this.getAcceptSocket().getRemoteSocketAddress() + ") ");
                        continue;
                    }
                }
            }     
        } catch (SocketException sEx) {
            /* El cliente cerro o restablecio la conexion de manera brusca */
            ServicesLogManager.getLogger( this.getSocketListener().getServiceName() ).warning(" >> [** Connection Reset **] SubListener (" + this.getInternalName() + ")" +
                     " Host Remoto (" + this.getAcceptSocket().getRemoteSocketAddress() + ") ");
        } catch (Exception ex) {
            // Any other exception, such as EOFException from readFully or a pool or controller
            // error, stops reading on this connection.
            ServicesLogManager.getLogger( this.getSocketListener().getServiceName() ).warning(this.getInternalName() + " >>  ERROR en el LISTENER: Listener Parado. " + StringUtilities.Stack2String(ex));
        } finally {
            try {
                // Closing the socket's input stream also closes the socket, so the isClosed check
                // normally skips the second close.
                is.close();
                if (!this.getAcceptSocket().isClosed()) {
                    this.getAcceptSocket().close();
                }
            } catch (Exception ex) {
                ServicesLogManager.getLogger( this.getSocketListener().getServiceName() ).warning(this.getInternalName() + " >>  Error: "+ StringUtilities.Stack2String(ex));
            }
            ServicesLogManager.getLogger( this.getSocketListener().getServiceName() ).finer(" >> [** SubListener "+ this.getInternalName() + " Finalizado]");
        }
    } // run()    
}
