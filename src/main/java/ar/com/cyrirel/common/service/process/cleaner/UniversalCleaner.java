package ar.com.cyrirel.common.service.process.cleaner;

import ar.com.cyrirel.common.service.message.ByteMessage;
import ar.com.cyrirel.common.service.message.TxtMessage;
import ar.com.cyrirel.common.utils.JDOMUtilities;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.jdom.Element;

/**
 * Permite eliminar los elementos tipo TxtMessage y 
 * ByteMessage de un determinado contexto, de manera
 * que puedan ser eliminados con mas facilidad del sistema. 
 * Al limpiar un mensaje su header y body quedaran
 * vacios. Otra función es limpiar los sockets de los 
 * talkos,(es decir cerrarlos) además de quitarlos del
 * contexto (opcional). 
 *      
 */
public class UniversalCleaner extends Cleaner
{
    private ArrayList keysToClean;
    private ArrayList messagesToClean;
    private ArrayList socketsToClean;
    private String reverseSocketKey;
    private String reverseKey;

    public ArrayList getKeysToClean()
    {
        return keysToClean;
    }

    public void setKeysToClean( ArrayList keysToClean )
    {
        this.keysToClean = keysToClean;
    }

    private void addKeyToClean( ElementToClean aKey )
    {
        getKeysToClean().add( aKey );
    }

    public ArrayList getMessagesToClean()
    {
        return messagesToClean;
    }

    public void setMessagesToClean( ArrayList messagesToClean )
    {
        this.messagesToClean = messagesToClean;
    }

    private void addMessageToClean( ElementToClean anElement )
    {
        getMessagesToClean().add( anElement );
    }

    public ArrayList getSocketsToClean()
    {
        return socketsToClean;
    }

    public void setSocketsToClean( ArrayList socketsToClean )
    {
        this.socketsToClean = socketsToClean;
    }

    private void addSocketToClean( SocketToClean aSocket )
    {
        getSocketsToClean().add( aSocket );
    }

    private String getReverseKey()
    {
        return this.reverseKey;
    }

    private void setReverseKey( String reverseKey )
    {
        this.reverseKey = reverseKey;
    }

    private String getReverseSocketKey()
    {
        return this.reverseSocketKey;
    }

    private void setReverseSocketKey( String reverseSocketKey )
    {
        this.reverseSocketKey = reverseSocketKey;
    }

    /**
    * Metodo standard constructor de clase
    */
    public UniversalCleaner()
    {
        // The lists must exist before configure appends entries to them.
        setKeysToClean( new ArrayList() );
        setMessagesToClean( new ArrayList() );
        setSocketsToClean( new ArrayList() );
    }

    /**
    * Configura el procesorl <i>Cleaner</i>
    * con sus atributos basicos. La información configurada
    * es la siguiente: <br>
    * Reverse socket, claves, mensajes a limpiar y
    * sockets a cerrar.
    *
    * @param cleanerElement Element utilizado para configurar 
    * el bean
    */
    @Override
    @SuppressWarnings( "unchecked" )
    public void configure( Element cleanerElement ) throws Exception 
    {
        Element elem = null;
        Iterator it;
        boolean delete, close;
        String key;
        int delay;

        try {
            // Stored untrimmed. isReverseSocket compares them exactly as written.
            setReverseSocketKey( JDOMUtilities.getAttribute( cleanerElement, "reverseSocket" ) );
            setReverseKey( JDOMUtilities.getAttribute( cleanerElement, "reverseKey" ) );

            // Entries are appended, so configuring the same instance twice keeps both sets of
            // entries.
            it = cleanerElement.getChildren( "key" ).iterator();
            while( it.hasNext() ) {
                elem = (Element)it.next();
                key = JDOMUtilities.getAttribute( elem, "key" );
                // Only "T" or "TRUE" in any case means true. Any other value means false.
                delete = parseStringAsBoolean( JDOMUtilities.getAttribute( elem, "delete" ) );
                addKeyToClean( new ElementToClean( key, delete ) );
            }

            it = cleanerElement.getChildren( "message" ).iterator();
            while( it.hasNext() ) {
                elem = (Element)it.next();
                key = JDOMUtilities.getAttribute( elem, "key" );
                delete = parseStringAsBoolean( JDOMUtilities.getAttribute( elem, "delete" ) );
                addMessageToClean( new ElementToClean( key, delete ) );
            }

            it = cleanerElement.getChildren( "socket" ).iterator();
            while( it.hasNext() ) {
                elem = (Element)it.next();
                key = JDOMUtilities.getAttribute( elem, "key" );
                delete = parseStringAsBoolean( JDOMUtilities.getAttribute( elem, "delete" ) );
                // A non-numeric closeDelay throws NumberFormatException, and configuration fails
                // before setConfigured runs.
                delay = Integer.parseInt( JDOMUtilities.getAttribute( elem, "closeDelay" ) );
                close = parseStringAsBoolean( JDOMUtilities.getAttribute( elem, "close" ) );
                addSocketToClean( new SocketToClean( key, close, delay, delete ) );
            }

            setConfigured( true );
        }
        catch( Exception ex )
        {
            throw ex;
        }
    }

    /**
    * Convierte un String con texto "T" o "TRUE" (true) a un 
    * valor booleano y devuelve el resultado; cualquier otro valor es false.
    * @param booleanStr string a convertir a boolean
    */
    private boolean parseStringAsBoolean( String booleanStr )
    {
        // equalsIgnoreCase returns false for null, so a null string parses as false.
        if ( "T".equalsIgnoreCase( booleanStr ) ||
             "TRUE".equalsIgnoreCase( booleanStr ) )
            return true;
        else
            return false;
    }

    /**
    * Funcion de limpieza en forma general, depende de lo configurado en el
    * XML de configuracion
    */
    private void cleanKey( HashMap aContext, ElementToClean toClean ) throws Exception
    {
        // Without delete, the key stays in the context with a null value, so containsKey is still
        // true for it.
        if ( toClean.delete )
        {
            aContext.remove( toClean.key );
            doLog( LOG_FINEST, "KEY " + toClean.key + " -> REMOVED" );
        }
        else
        {
            aContext.put( toClean.key, null );
            doLog( LOG_FINEST, "KEY " + toClean.key + " -> CLEANED" );
        }
    }

    /**
    * Funcion que cierra el socket y/o lo quita del contexto.
    * @param aContext Referencia al contexto en donde se encuentra
    * el socket
    * @param toClean Referencia al socket a limpiar 
    */
    private void cleanSocket( HashMap aContext, SocketToClean toClean ) throws Exception
    {
        // The reverse socket is left open and in the context when the reverseKey entry exists.
        // containsKey is true even if that entry's value is null.
        if ( aContext.containsKey( getReverseKey() ) && isReverseSocket( toClean ) )
        {
            doLog( LOG_FINEST, "SOCKET " + toClean.key + " sera reutilizado ( REVERSO )" );
        }
        else
        {
            // A value that is not a Socket throws ClassCastException. That aborts every remaining
            // item in execute.
            Socket aSocket = (Socket)aContext.get( toClean.key );
            if ( aSocket != null && !aSocket.isClosed() && toClean.close )
            {
                try
                {
                    if ( toClean.delay > 0 )
                    {
                        doLog( LOG_FINEST, "SOCKET " + toClean.key + " se cerrara en " + toClean.delay + " milisegundos" );                        
                        // This blocks the calling thread for the whole delay. An
                        // InterruptedException is not caught here and ends the cleaning in
                        // execute.
                        Thread.sleep( toClean.delay );
                    }
                    
                    aSocket.close();
                    doLog( LOG_FINEST, "SOCKET " + toClean.key + " -> CLOSED" );
                }
                catch( IOException ioex )
                {
                    // A close failure is only logged, and the removal below still runs.
                    doLogException( ioex, this.getClass().getName(), "Socket Close" );
                }
            }
            // Removal happens whether or not the socket was open or was closed here.
            if ( toClean.delete )
            {
                aContext.remove( toClean.key );
                doLog( LOG_FINEST, "SOCKET " + toClean.key + " -> REMOVED" );
            }
        }
    }

    /**
    * Funcion de limpieza en el header y body del mensaje de texto.
    * @param aContext Referencia al contexto en donde se encuentra
    * el mensaje
    * @param toClean Referencia al mensaje a modificar 
    */
    private void cleanMessage( HashMap aContext, ElementToClean toClean ) throws Exception
    {
        // With delete, the entry is removed whatever its type. Otherwise a String becomes null, a
        // TxtMessage gets an empty header and body with length 0, a ByteMessage gets a null value,
        // and any other type is left untouched.
        if ( toClean.delete )
        {
            aContext.remove( toClean.key );
            doLog( LOG_FINEST, "MESSAGE " + toClean.key + " -> REMOVED" );
        }
        else
        {
            Object aMessage = aContext.get( toClean.key );
            if ( aMessage != null ) {
                if ( aMessage instanceof String ) {
                    aContext.put( toClean.key, null );
                    doLog( LOG_FINEST, "MESSAGE " + toClean.key + " -> CLEANED" );
                }
                else if ( aMessage instanceof TxtMessage ) {
                    TxtMessage txtMessage = (TxtMessage)aMessage;
                    txtMessage.getHeader().setValue( new String( "" ) );
                    txtMessage.getBody().setValue( new String( "" ) );
                    txtMessage.getBody().setLength( 0 );
                    doLog( LOG_FINEST, "MESSAGE " + toClean.key + " -> CLEANED" );
                }
                else if ( aMessage instanceof ByteMessage ) {
                    ByteMessage byteMessage = (ByteMessage)aMessage;
                    byteMessage.setValue( null );
                    doLog( LOG_FINEST, "MESSAGE " + toClean.key + " -> CLEANED" );
                }
            }
        }
    }

    /**
    * Dice si el socket es el socket de reverso configurado
    */
    private boolean isReverseSocket( SocketToClean toClean )
    {
        // With no reverseKey, no socket counts as reverse. A null reverseSocket never matches,
        // because equals(null) is false.
        if ( getReverseKey() != null && !"".equals( getReverseKey() ) ) {
            if ( toClean.key.equals( getReverseSocketKey() ) )
                return true;
            else
                return false;
        }
        else
            return false;
    }

    /**
    * Funcion que permite realizar la limpieza de acuerdo al metodo
    * de limpieza parametrizado por XML
    *
    * @param context Map de objetos en donde se depositan todos los 
    * objetos en el contexto
    * @param errorFree Indica si existio algun error en los procesos
    * anteriores
    */
    @Override
    @SuppressWarnings( "unchecked" )
    public int execute( HashMap context, boolean errorFree )
    {
        Iterator it;
        // Cleaning runs even after earlier failures, so resources are still released. The result
        // then stays 1.
        int result = ( errorFree ? 0 : 1 );

        try
        {
            // Sockets are handled first so the reverseKey entry is checked before keys are removed
            // or nulled below. Messages come before keys as well.
            it = getSocketsToClean().iterator();
            while( it.hasNext() )
                cleanSocket( context, (SocketToClean)it.next() );

            it = getMessagesToClean().iterator();
            while( it.hasNext() )
                cleanMessage( context, (ElementToClean)it.next() );

            it = getKeysToClean().iterator();
            while( it.hasNext() )
                cleanKey( context, (ElementToClean)it.next() );
        }
        catch( Exception ex )
        {
            // The first exception stops all remaining items in every list and makes the result 1.
            doLogException( ex, this.getClass().getName(), "execute( HashMap context, boolean errorFree )" );
            result = 1;
        }
        return result;
    }
}
