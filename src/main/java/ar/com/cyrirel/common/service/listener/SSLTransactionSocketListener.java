package ar.com.cyrirel.common.service.listener;

import ar.com.cyrirel.common.global.QueuesManager;
import ar.com.cyrirel.common.queue.Queue;
import ar.com.cyrirel.common.service.controller.FlowController;

import java.io.IOException;
import java.util.logging.Level;

import javax.net.ssl.SSLSocket;

import org.jdom.Element;

/**
 * <B> PROPOSITO DE LA CLASE: </B>  Implementación de un Listener TCP/IP que se
 * utilice para escuchar parte de un "Servicio" (Service), que deriva el
 * evento a un Controlador del Flujo de Servicios.
 *
 */
public class SSLTransactionSocketListener extends SSLSocketListener {

    /**
     * Se utiliza para configurar el Listener
     */
    public boolean configure( Element anElement )
    {
        // Exceptions are printed to standard error and turned into false.
        boolean result;

        try
        {
            //  Configuro la clase base
            result = super.configure( anElement );
        }
        catch( Exception ex )
        {
            ex.printStackTrace();
            result = false;
        }

        return result;
    }

    /**
     * se utiliza para que la clase funcione como un thread de Java
     */
    public void run()
    {
        SSLSocket secureSocket = null;
        FlowController aController = null;

        // Listening is set before the first controller is prepared. A failure while preparing it
        // goes straight to the catch block below.
        setListening(true);
        doLog(Level.FINE, "Se ha iniciado el LISTENER, ya puede recibir mensajes.");

        try
        {
            // Obtengo un FlowController desde el Pool
            aController = getPool().borrowController();

            // Genero el nombre del FlowController del servicio
            setControllerCount( getControllerCount() + 1 );
            // Shares controllerCount with the loop, so this first controller is "svc_1" and later
            // ones are "svc_2" onward. Here the service context is placed before configure runs.
            aController.setControllerName( getServiceContext().get("serviceName") + "_" + getControllerCount() );
            aController.setServiceName(getServiceName());

            // Configuro el FlowController
            aController.getContext().put( "serviceContext", getServiceContext() );
            // A controller that fails to configure is discarded; postOperation runs before any
            // connection is accepted.
            if( aController.configure( getControllerElement() ) )
            {
                aController.initialize();
                aController.postOperation();
            }
            else
                getPool().invalidateObject( aController );

            // Comienzo la escucha por nuevos mensajes
            while( this.isListening() )
            {
                // Obtengo el siguiente mensaje desde el socket
                secureSocket = (SSLSocket) getListenerSocket().accept();
                // accept blocks, so clearing listening takes effect only after the next connection
                // or when shutdown closes the socket.
                doLog(Level.FINER, "#################### Se ha recibido un nuevo mensaje desde : " + secureSocket.getRemoteSocketAddress().toString());

                // Obtengo un FlowController desde el Pool
                aController = getPool().borrowController();

                // Si el controller aun no fue configurado, lo hago
                if( ! aController.isConfigured() )
                {
                    // Genero el nombre del FlowController del servicio
                    setControllerCount( getControllerCount() + 1 );
                    aController.setControllerName(getServiceContext().get("serviceName") + "_" + getControllerCount());
                    aController.setServiceName(getServiceName());

                    // Configuro el FlowController copia del prototipo
                    aController.getContext().put("serviceContext", getServiceContext() );
                    // On false the controller is invalidated, the accepted socket is closed, and
                    // the loop waits for the next connection.
                    if( ! aController.configure( getControllerElement() ) ) {
                        getPool().invalidateObject( aController );
                        doLog(Level.WARNING, "ERROR DE CONFIGURACION: La transaccion ha fallado. No se pudo configurar el FlowController");
                        secureSocket.close();
                        continue;
                    }
                    aController.initialize();

                    // Espero a que el Controlador este inicialiado
                    while( ! aController.isWaiting() )
                    {
                        // Polls every 5 ms until the controller thread is waiting.
                        Thread.sleep(5);
                    }
                }

                // Si el controlador espera una cola, lo registramos como observador de ella
                if( aController.getQueueName() != null && ! "".equals( aController.getQueueName() ) )
                {
                    Queue observableQueue = QueuesManager.getQueue( aController.getQueueName() );
                    if( observableQueue != null )
                    {
                        // The controller is registered as an observer before activation, so it
                        // receives notifications from its queue. When that queue is missing, the
                        // socket is closed and the controller goes back to the pool.
                        observableQueue.addObserver( aController );
                        doLog(Level.FINEST, "El Flow Controller ha sido registrado en el observer");

                        // Cargo el socket recibido en el contexto del FlowController y el tiempo de inicio
                        aController.getContext().put(this.getSocketContextKey(), secureSocket);
                        // Start time in milliseconds since the epoch, stored as a String.
                        aController.getContext().put("trxStartTime", String.valueOf(System.currentTimeMillis()));

                        // Activo el Controlador
                        doLog(Level.FINE, " El FlowController sera activado");
                        aController.activate();
                    }
                    else
                    {
                        // TODO : Excepcion de cola incorrecta
                        doLog(Level.WARNING, "El Flow Controller no pudo ser registrado en el observer");
                        secureSocket.close();
                        getPool().returnController( aController );
                    }
                }
                else
                {
                    // Cargo el socket recibido en el contexto del FlowController y el tiempo de inicio
                    aController.getContext().put(this.getSocketContextKey(), secureSocket);
                    aController.getContext().put("trxStartTime", String.valueOf(System.currentTimeMillis()));

                    // Activo el Controlador
                    aController.activate();
                    doLog(Level.FINE, " El FlowController ha sido activado");
                }

            } // end while
            doLog(Level.FINE, "Se ha bajado el LISTENER, ya no atenderá nuevos mensajes");

        } // end try
        catch( Exception ex )
        {
            try
            {
                // Any exception closes the server socket and ends run. isListening stays true on
                // this path.
                getListenerSocket().close();
                doLog(Level.WARNING, "Se ha bajado el LISTENER debido a un error, ya no se atenderán nuevos mensajes");
                doLogException(ex, "run()");
            }
            catch( IOException ioex )
            {
                doLog(Level.WARNING, "Se ha bajado el LISTENER debido a un error, ya no se atenderán nuevos mensajes. El SOCKET no pudo cerrarse correctamente");
                doLogException(ioex, "run()");
            }
        }

    }

}
