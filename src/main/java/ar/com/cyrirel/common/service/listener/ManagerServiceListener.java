package ar.com.cyrirel.common.service.listener;

import ar.com.cyrirel.common.service.controller.FlowController;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.logging.Level;

import org.jdom.Element;

/**
 * <B> PROPOSITO DE LA CLASE: </B>  Implementación de un Listener que se utilice
 * para escuchar parte de un "Servicio" (Service), que deriva el
 * evento a un Controlador del Flujo de Servicios.
 *
 */
public class ManagerServiceListener extends SocketListener {

    /**
     * Se utiliza para obtener la lista de los servicios registrados.
     * @return ArrayList
     */
    private ArrayList getServicesList() {
        // Returns a copy of "servicesList", so changes to the result do not touch the context. A
        // missing entry makes the ArrayList constructor throw NullPointerException.
        return new ArrayList((Collection)getServiceContext().get( "servicesList" ));
    }

    /**
     * Se utiliza para configurar el Listener
     */
    public boolean configure(Element anElement) {
        // Any exception from the base configuration becomes false.
        boolean result;
        try {
            result = super.configure(anElement);
        }
        catch(Exception ex)
        {
            result = false;
        }

        return result;
    }

    /**
     * se utiliza para recibir los eventos del mundo exterior.
     */
    public void run()
    {
        Socket newSocket = null;
        FlowController aController = null;

        // Listening is set before the loop. Clearing it from another thread stops the loop only
        // after the next accept returns, because accept blocks until a connection arrives or the
        // socket is closed.
        setListening(true);
        doLog(Level.FINE, "Se ha iniciado el LISTENER, ya puede conectarse al SERVICES MANAGER");
        try
        {
            while( this.isListening() )
            {
                // Obtengo el siguiente mensaje desde el socket
                newSocket = getListenerSocket().accept();
                doLog(Level.FINE, "Se ha conectado un nuevo administrador desde : " + newSocket.getRemoteSocketAddress().toString());

                try
                {
                    // Obtengo un Controller del pool
                    aController = getPool().borrowController();

                    // Si el controller aun no fue configurado, lo hago
                    if( ! aController.isConfigured() )
                    {
                        // Genero el nombre del FlowController del servicio
                        setControllerCount( getControllerCount() + 1 );
                        // The count is incremented before use, so the first controller configured here
                        // is named "svc_1".
                        aController.setControllerName(getServiceContext().get("serviceName") + "_" + getControllerCount());
                        aController.setServiceName(getServiceName());

                        // Configuro el FlowController
                        if( ! aController.configure( getControllerElement() )) {
                            getPool().invalidateObject( aController );
                            doLog(Level.WARNING, "ERROR DE CONFIGURACION: La transaccion ha fallado. No se pudo configurar el FlowController");
                            // Skips to the next accept; this connection is closed and not handed to
                            // any controller.
                            newSocket.close();
                            continue;
                        }
                        //Inyecto el service context
                        aController.getContext().put( "serviceContext", getServiceContext() );
                        aController.initialize();

                        // Espero a que el Controlador este inicialiado
                        while( ! aController.isWaiting() )
                        {
                            // Polls every 10 ms until the controller thread is waiting, so the socket
                            // and activate below reach a ready controller. The socket is stored under
                            // the fixed key "socket", not under socketContextKey.
                            Thread.sleep(10);
                        }
                    }

                    // Obtengo el mensaje eviado por el administrador y lo derivo al Flow Controller
                    aController.getContext().put( "socket", newSocket );

                    // Activo el Controlador
                    aController.activate();
                }
                catch( Exception connEx )
                {
                    // A failure with one connection closes that connection; the listener goes on.
                    doLogException( connEx, "run()" );
                    newSocket.close();
                }

            } // end while
            doLog(Level.FINE, "Se ha bajado el LISTENER, ya no atenderá nuevos mensajes");

        } // end try
        catch(Exception ex)
        {
            try
            {
                // Any exception, including the one accept throws once the server socket is closed,
                // stops listening and closes the socket. An IOException from close is logged on
                // its own.
                setListening(false);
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
