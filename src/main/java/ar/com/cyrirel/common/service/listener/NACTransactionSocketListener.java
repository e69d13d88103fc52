package ar.com.cyrirel.common.service.listener;

import ar.com.cyrirel.common.utils.JDOMUtilities;

import java.net.Socket;
import java.util.logging.Level;

import org.jdom.Element;

/**
 * <B> PROPOSITO DE LA CLASE: </B>  Listener utilizado para recibir mensajes en
 * paralelo desde la NAC
 *
 */
public class NACTransactionSocketListener extends SocketListener {


    /**
     * Clave del mensaje, obtenida del parametro "messageKey" de la configuracion
     */
    private String messageKey ="";

    /**
     * Se utiliza para configurar el Listener
     */
    public boolean configure( Element anElement )
    {
        // Stays false unless the base configuration succeeds and "messageKey" is read without an
        // exception. Exceptions are logged.
        boolean result = false;

        try
        {
            //  Configuro la clase base
            if ( super.configure( anElement ) )
            {
                //obteniendo la configuracion del messageKey                
                this.setMessageKey( JDOMUtilities.getParameter( anElement, "messageKey" ) );
                
                result = true;
            }
        }
        catch( Exception ex )
        {
            doLogException( ex, "configure( Element anElement )" );
        }

        return result;
    }

    /**
     * Se utiliza para que el Listener cierre todos sus recursos del Listener (Socket, archivos, etc)
     */
    public void shutdown() throws Exception
    {
        try
        {
            // Closes the server socket, which wakes the thread blocked in accept, and interrupts it.
            super.shutdown();
        }
        catch( Exception ex )
        {
            doLogException( ex, " >> ERROR al bajar el LISTENER  -  " );
            throw ex;
        }
    }

    /**
     * se utiliza para recibir los eventos del mundo exterior.
     */
    public void run()
    {
        Socket newSocket = null;

        doLog(Level.FINER, "[**NAC Listener Iniciado. **]");

        try
        {
            // The loop does not check isListening. It ends only when accept or thread start
            // throws.
            while( true )
            {                
                // Obtengo el siguiente mensaje desde el socket
                newSocket = getListenerSocket().accept();                            
                doLog(Level.FINER, "[** Nueva Coneccion (" + newSocket.getRemoteSocketAddress() + ") **]");

                // llamo al SubListener para que se encargue de esta nueva conneccion
                String threadName = String.valueOf( System.currentTimeMillis() );
                // Each connection gets its own SubListener thread, which holds a reference to this
                // listener. The controller pool is not used here. Thread names come from
                // currentTimeMillis, so connections accepted in the same millisecond share a name.
                Runnable runnable = new SubListener( newSocket, this, threadName );
                Thread thread = new Thread( runnable );                
                thread.start();
                doLog(Level.FINER, "[** SubListener " + threadName + " Started **]");
            }

        } // end try
        catch( Exception ex )
        {
            // An exception ends the loop, and the server socket is not closed here.
            doLogException( ex, "run()" );
        }
    }

    public String getMessageKey() {
        return messageKey;
    }

    public void setMessageKey(String messageKey) {
        this.messageKey = messageKey;
    }    
}
