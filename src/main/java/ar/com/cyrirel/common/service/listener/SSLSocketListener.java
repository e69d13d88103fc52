package ar.com.cyrirel.common.service.listener;

import ar.com.cyrirel.common.global.GlobalContext;
import ar.com.cyrirel.common.utils.JDOMUtilities;

import java.io.File;
import java.util.logging.Level;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;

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
public abstract class SSLSocketListener extends Listener {

    // Puerto en el cual el Listener está escuchando
    private int port;
    // Socket a traves del cual el Listener está escuchando
    private SSLServerSocket listenerSocket;
    // Indica el nombre con el cual se deben cargar en el contexto del FlowController las referencias a los Sockets recibidos
    private String socketContextKey;


    /**
     * Se utiliza para establecer el número de puerto para el Listener
     */
    public void setPort(int aPort) {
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
    public SSLServerSocket getListenerSocket() {
        return this.listenerSocket;
    }

    /**
     * Se utiliza para establecer el Socket por el cual el Listener está recibiendo informacion
     */
    public void setListenerSocket(SSLServerSocket newSocket) {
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
                // "socket" needs an integer "port" attribute. A missing or non-numeric port makes
                // parseInt throw, which yields false.
                if( elem != null )
                {
                    //obteniedo el socket contexKey
                    this.setSocketContextKey( JDOMUtilities.getAttribute( elem, "contextKey" ) );

                    //obteniendo el puerto del socket
                    this.setPort( Integer.parseInt( JDOMUtilities.getAttribute( elem, "port" ) ) );

                    //construyendo la ruta donde se encuetra el keystore
                    String keyStorePath = (String) GlobalContext.get( "confPath" ) + File.separator + "keystore";
                    // The same file serves as both key store and trust store. The path is confPath
                    // plus the file separator, and a null confPath gives "null/keystore". These
                    // are JVM-wide system properties, and the default SSL context reads them only
                    // once. Setting them after the first SSLServerSocketFactory.getDefault in the
                    // process has no effect.
                    System.setProperty("javax.net.ssl.keyStore", keyStorePath);
                    System.setProperty("javax.net.ssl.keyStorePassword","<KEYSTORE_PASSWORD>");
                    System.setProperty("javax.net.ssl.trustStore", keyStorePath);
                    System.setProperty("javax.net.ssl.trustStorePassword","<KEYSTORE_PASSWORD>");

                    //creando la fabrica SSLServerSocketFactory
                    SSLServerSocketFactory socketFactory = (SSLServerSocketFactory) SSLServerSocketFactory.getDefault();

                    //inicializando el socket a partir de la fabrica de instancias de SSLServerSocket
                    setListenerSocket((SSLServerSocket)socketFactory.createServerSocket(this.getPort()));
                    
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
            // Closing the server socket makes a blocked accept throw, which ends the subclass
            // loops through their catch blocks. If configure never created the socket, the
            // NullPointerException is rewrapped.
            if( !this.getListenerSocket().isClosed() )
            {
                this.getListenerSocket().close();
            }
            interrupt();
        }
        catch( Exception ex )
        {
            // The wrapper keeps only the class name and message, and the original stack is lost.
            throw new Exception(" >> ERROR al bajar el LISTENER  -  " + ex.getClass().getName() + " => " + ex.getMessage());
        }
    }
}
