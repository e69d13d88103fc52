package ar.com.cyrirel.common.service.listener;

import ar.com.cyrirel.common.utils.JDOMUtilities;

import java.net.ServerSocket;
import java.util.logging.Level;

import org.jdom.Element;

/**
 * <B> PROPOSITO DE LA CLASE: </B>  Clase abstracta que permite implementar
 * escuchas (Listener) TCP/IP que se utilicen para parte de un "Servicio"
 * (Service), los cuales se encargan de "escuchar" los mensajes para un evento
 * en particular y posteriormente derivan el mensaje que lo dispara a un
 * Controlador del Flujo de Servicios (FlowController).
 *
 * USO: Se debe implementar las clases que escuchan a un Socket
 *
 */
public abstract class SocketListener extends Listener {

    // Puerto en el cual el Listener está escuchando
    private int port;
    // Socket a traves del cual el Listener está escuchando
    private ServerSocket listenerSocket;
    // Indica el nombre con el cual se deben cargar en el contexto del FlowController las referencias a los Sockets recibidos
    private String socketContextKey;


    /**
     * Se utiliza para establecer el número de puerto para el Listener
     */
    public void setPort(int aPort) {
        // Setting the port alone does not rebind. The server socket is created only in configure.
        this.port = aPort;
    }

    /**
     * Devuelve el número de puerto utilizado por el Listener
     */
    public int getPort() {
        return this.port;
    }

    /**
     * Devuelve el Socket por el cual el Listener está recibiendo informacion
     */
    public ServerSocket getListenerSocket() {
        return this.listenerSocket;
    }

    /**
     * Se utiliza para establecer el Socket por el cual el Listener está recibiendo informacion
     */
    public void setListenerSocket(ServerSocket newSocket) {
        this.listenerSocket = newSocket;
    }

    /**
     * Indica el nombre con el cual se deben cargar en el contexto del FlowController las referencias a los Sockets recibidos
     * @return String.
     */
    public String getSocketContextKey() {
        return socketContextKey;
    }

    /**
     * Se utiliza para establecer el nombre con el cual se deben cargar en el contexto del FlowController las referencias a los Sockets recibidos
     * @param contextKey
     */
    public void setSocketContextKey(String contextKey) {
        this.socketContextKey = contextKey;
    }

    /**
     * Se utiliza para configurar el Listener
     */
    public boolean configure( Element anElement )
    {
        Element elem = null;
        // Result becomes false when the base configuration fails, the "socket" element is missing,
        // or any step throws.
        boolean result = true;

        try
        {
            //  Configuro la clase base
            if( super.configure( anElement ) )
            {
                //obteniendo el Socket
                elem = anElement.getChild("socket");
                // "socket" needs an integer "port" attribute. "contextKey" names the key under
                // which accepted sockets reach controllers.
                if( elem != null )
                {
                    //obteniedo el socket contexKey
                    this.setSocketContextKey( JDOMUtilities.getAttribute( elem, "contextKey" ) );

                    //obteniendo el puerto del socket y seteandolo como el puerto del server socket
                    this.setPort( Integer.parseInt( JDOMUtilities.getAttribute( elem, "port" ) ) );
                    // The port is bound here, at configure time, and stays held until shutdown. A
                    // port already in use throws and yields false. Port 0 binds an ephemeral port,
                    // yet getPort still returns 0.
                    this.setListenerSocket( new ServerSocket( this.getPort() ) );

                    //loggueo mensaje
                    doLog(Level.CONFIG, "Se ha configurado el SocketListener en el puerto " + this.getPort());
                }
                else
                {
                    doLog(Level.WARNING, "ERROR DE CONFIGURACION --> No se ha encontrado el elemento 'socket' del listener en el archivo de configuración'");
                    result = false;
                }
            }
            else
            {
                result = false;
            }
        }
        catch(Exception ex)
        {
            doLog(Level.WARNING, "ERROR DE CONFIGURACION --> No se pudo configurar el SocketListener");
            doLogException(ex, "configure( Element anElement )");
            result = false;
        }

        return result;
    }

    /**
     * Se utiliza para para recibir los eventos del mundo exterior.
     */
    public void run() {

    }

    /**
     * se utiliza para que el Listener cierre todos sus recursos del Listener (Socket, archivos, etc)
     */
    public void shutdown() throws Exception
    {
        try
        {
            // Closing makes a blocked accept throw, which ends subclass loops through their catch
            // blocks. A socket that was never created gives a NullPointerException, which is
            // rewrapped below.
            if( !this.getListenerSocket().isClosed() )
            {
                this.getListenerSocket().close();
            }
            interrupt();
        }
        catch( Exception ex )
        {
            // Only class name and message survive, for example " >> ERROR al bajar el LISTENER  -
            // java.lang.NullPointerException => null".
            throw new Exception(" >> ERROR al bajar el LISTENER  -  " + ex.getClass().getName() + " => " + ex.getMessage());
        }
    }
}
