package ar.com.cyrirel.common.service.process.reader;

import ar.com.cyrirel.common.service.message.TxtMessage;
import ar.com.cyrirel.common.utils.NumberUtilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.HashMap;

import org.jdom.Element;

/**
 * Proceso de lectura para la recepción de mensajes desde un socket.
 */
public class TxtSocketReader extends SocketReader {

    /**
     * Configurador del proceso. Invoca al configurador del método padre.
     * 
     * @param processElement Elemento Process que contiene la configuración del
     *        proceso.
     * @exception Exception en caso de error.
     */
    public void configure(Element processElement) throws Exception {

        try {
            super.configure(processElement);
        } catch (Exception ex) {
            setConfigured(false);
            this.doLogException(ex, this.getClass().getName(), "configure( Element processElement )");
        }
    }


    /**
     * Realiza la lectura de una cantidad fija de caracteres.
     * 
     * En caso de que el mensaje contenga una cantidad menor a la esperada, el
     * método devuelve simplemente la cantidad de caracteres leidos y no se
     * lanza excepcion alguna al respecto.
     * 
     * @param reader BufferedReader para la lectura desde el socket.
     * @param qty Cantidad de caracteres a leer desde el socket.
     * @return Buffer con los datos recibidos desde el socket.
     * @exception SocketTimeoutException Time out alcanzado para la lectura desde el socket.
     * @exception IOException en caso de error de IO mientras se realiza la lectura.
     */
    protected StringBuffer readFromSocket(BufferedReader reader, int qty)
            throws SocketTimeoutException, IOException {

        StringBuffer buffer = new StringBuffer("");

        try {

            long endTime = System.currentTimeMillis() + getReadTimeout();
            int aChar;

            while ((buffer.length() < qty) && (endTime > System.currentTimeMillis())) {
                aChar = reader.read();
                if (aChar == -1) {
                    break;
                }
                buffer.append((char) aChar);
            }
        } catch (SocketTimeoutException ste) {
            doLogException(ste, this.getClass().getName(), "readFromSocket( BufferedReader reader, int qty )");
            throw ste;
        } catch (IOException ioex) {
            doLogException(ioex, this.getClass().getName(),
                    "readFromSocket( BufferedReader reader, int qty )");
            throw ioex;
        }

        return buffer;
    }

    /**
     * Utilizado para la lectura de mensajes utilizando un patrón para
     * identificar el comienzo y el fin del mismo.
     * 
     * @param reader BufferedReader para la lectura desde el socket.
     * @param startChars String con los caracteres de inicio.
     * @param stopChars String con los caracteres de fin.
     * @return Buffer con los datos recibidos desde el socket.
     * @exception SocketTimeoutException Time out alcanzado para la lectura desde el socket.
     * @exception IOException en caso de error de IO mientras se realiza la lectura.
     */
    protected StringBuffer readFromSocket(BufferedReader reader, String startChars, String stopChars)
            throws SocketTimeoutException, IOException {

        try {
            StringBuffer buffer = new StringBuffer("");
            boolean valid = true;

            long endTime = System.currentTimeMillis() + getReadTimeout();
            int aChar;

            // Verifica que coincida la secuencia de inicio
            for (int i = 0; i < startChars.length(); i++) {
                if (startChars.charAt(i) != ((char) reader.read())) {
                    valid = false;
                    break;
                }
            }

            if (valid) {
                while ((!buffer.toString().endsWith(stopChars)) && (endTime > System.currentTimeMillis())) {
                    aChar = reader.read();
                    if (aChar == -1) {
                        break;
                    }

                    buffer.append((char) aChar);
                }

                // Remoción del delimitador en el final del mensaje
                if (buffer.toString().endsWith(stopChars))
                for (int j = 0; j < stopChars.length(); j++) {
                    buffer.deleteCharAt(buffer.length() - 1);
                }
            }

            return buffer;

        } catch (SocketTimeoutException ste) {
            doLogException(ste, this.getClass().getName(),
                    "readFromSocket( BufferedReader reader, String startChars, String stopChars )");
            throw ste;
        } catch (IOException ioex) {
            doLogException(ioex, this.getClass().getName(),
                    "readFromSocket( BufferedReader reader, String startChars, String stopChars )");
            throw ioex;
        }
    }

    /**
     * Utilizado para la lectura de mensajes utilizando un patrón para
     * identificar el comienzo y el fin del mismo.
     * 
     * @param reader BufferedReader para la lectura desde el socket.
     * @param startCharsValue array de byte con el inicio del buffer a leer.
     * @param stopCharsValue array de byte con el fin del buffer a leer.
     * @return Buffer con los datos recibidos desde el socket.
     * @exception SocketTimeoutException Time out alcanzado para la lectura desde el socket.
     * @exception IOException en caso de error de IO mientras se realiza la lectura.
     * @exception Exception en caso de error.
     */
    protected StringBuffer readFromSocket(BufferedReader reader, byte[] startCharsValue , byte[] stopCharsValue)
            throws SocketTimeoutException, IOException, Exception {

        StringBuffer buffer = new StringBuffer("");
        boolean valid = true;

        try {

            char[] stopChars = NumberUtilities.convertToCharArray(stopCharsValue);
            String stopString = String.copyValueOf(stopChars);

            long endTime = System.currentTimeMillis() + getReadTimeout();
            int aChar;

            // Verifica que coincida la secuencia de inicio
            for (int i = 0; i < startCharsValue.length; i++) {
                if (startCharsValue[i] != ((byte) reader.read())) {
                    valid = false;
                    break;
                }
            }

            if (valid) {
                while ((!buffer.toString().endsWith(stopString))
                        && (endTime > System.currentTimeMillis())) {
                    aChar = reader.read();
                    if (aChar == -1) {
                        break;
                    }

                    buffer.append((char) aChar);
                }

                buffer.trimToSize();

                // Remoción del delimitador en el final del mensaje
                if (buffer.toString().endsWith(stopString))
                for (int j = 0; j < stopCharsValue.length; j++) {
                    buffer.deleteCharAt(buffer.length() - 1);
                }

                buffer.trimToSize();
            }

        } catch (SocketTimeoutException ste) {
            doLogException(ste, this.getClass().getName(),
                    "readFromSocket( BufferedReader reader, String startChars, String stopChars )");
            throw ste;
        } catch (IOException ioex) {
            doLogException(ioex, this.getClass().getName(),
                    "readFromSocket( BufferedReader reader, byte[] startCharsValue , byte[] stopCharsValue )");
            throw ioex;
        }

        return buffer;
    }

    /**
     * Ejecucion del proceso. Realiza la lectura desde el socket. Se espera que
     * en el contexto del servicio se encuentre el socket de lectura entre los
     * objetos que lo componen.
     * 
     * @param aContext Contexto del servicio.
     * @param errorFree Indica si los procesos anteriores se ejecutaron sin errores.
     * @return int con el valor NO_ERROR en caso de ejecución exitosa o ERROR
     *         en caso de error.
     */
    public int execute(HashMap aContext, boolean errorFree) {

        int result;
        BufferedReader reader = null;

        if (errorFree) {

            result = 0;

            try {
                if (aContext.get(getSocketContextKey()) != null) {
                    setServiceSocket((Socket) aContext.get(this.getSocketContextKey()));
                    // Chequear si no se ha establecido timeout en la conexion, establecerlo aqui
                    if (getServiceSocket().getSoTimeout() == 0)
                    {
                        getServiceSocket().setSoTimeout(getReadTimeout());
                    }
                    reader = new BufferedReader(new InputStreamReader(getServiceSocket().getInputStream()));
                    TxtMessage message = (TxtMessage) aContext.get( getMessageContextKey().trim() );
                    StringBuffer hdrBuffer = null;
                    StringBuffer bdBuffer = null;
                    hdrBuffer = readHeaderToBuffer (reader, message);                    
                    // Si no ha habido Excepcion de tipo timeout en lectura de header, proceder con mensaje
                    bdBuffer = readBodyToBuffer ( reader, message, hdrBuffer);
                    // Llenar el objeto message con contenido header y body leidos
                    message = builMessage(message, hdrBuffer, bdBuffer );
                } else {
                    this.doLog(LOG_WARNING, "El socket de lectura con clave '" + this.getSocketContextKey() + "'" + "no ha sido encontrado" );
                    result = 1;
                }

                checkSocketClosing(reader);
            } catch (SocketTimeoutException stex) {
                // Timeout en la lectura: se registra la clave de timeout en el contexto
                aContext.put(getTimeoutContextKey(), null);
                this.doLog(LOG_WARNING, "TIMEOUT > Se ha superado el tiempo de espera para realizar la lectura desde el socket");
                checkSocketClosing(reader);
                result = 1;
            } catch (Exception ex) {
                this.doLogException(ex, getClass().getName(), "execute( HashMap aContext, boolean errorFree )");
                checkSocketClosing(reader);
                result = 1;
            }
        } else {
            this.doLog(LOG_WARNING, "No se pudo ejecutar el proceso " + this.getClass().getName() + " debido a errores anteriores" );
            result = 1;
        }

        return result;
    }

    /**
     * Determina la longitud del header a leer.
     * @param message Objeto mensaje que se utilizará para almacenar los datos leidos.
     * @return La longitud del header a leer.
     * @exception Exception en caso de error.
     */
    protected int getHeaderLengthToRead (TxtMessage message) throws Exception
    {
        int result = 0;
        
        int readMethod = message.getHeader().getReadMethod();
        // Solo la lectura por longitud fija utiliza la longitud configurada
        if (readMethod == 0) {
            result = message.getHeader().getLength();
        }
        
        return result;
    }

    /**
     * Lectura del header de un mensaje desde un socket segun parametros configurados.
     * @param reader Stream desde donde se leerá el mensaje.
     * @param message Objeto mensaje que se utilizará para almacenar los datos leidos.
     * @return Buffer con los datos leidos del socket.
     * @exception SocketTimeoutException Time out alcanzado para la lectura desde el socket.
     * @exception Exception en caso de error.
     */
    protected StringBuffer readHeaderToBuffer (BufferedReader reader, TxtMessage message ) throws SocketTimeoutException, Exception
    {
        StringBuffer buff = new StringBuffer("");
        
        int readMethod = message.getHeader().getReadMethod();
        switch (readMethod) {

            // Lectura por patron de bytes
            case -2:
                buff = readFromSocket (reader, message.getHeader().getStartCharsValue(), message.getHeader().getStopCharsValue());
                break;
            // Lectura por patron de caracteres
            case -1:
                buff = readFromSocket (reader, message.getHeader().getStartChars(), message.getHeader().getStopChars());
                break;
            // Lectura por longitud fija
            case 0:
                buff = readFromSocket (reader, getHeaderLengthToRead(message));
                break;
            default:
                break;
                
        }

        doLog (LOG_FINER, "Header leido desde el socket: '" + buff.toString() + "'" );
        doLog (LOG_FINEST, "Longitud real del header: " + buff.length() + " caracteres" );
        return buff;        
    }
    
    /**
     * Lectura del body de un mensaje desde un socket segun parametros configurados.
     * @param reader Stream desde donde se leerá el mensaje.
     * @param message Objeto mensaje que se utilizará para almacenar los datos leidos.
     * @param sbHeader Buffer con los bytes leidos del stream que contiene el header del mensaje.
     * @return Buffer con los datos leidos del socket.
     * @exception SocketTimeoutException Time out alcanzado para la lectura desde el socket.
     * @exception Exception en caso de error.
     */
    protected StringBuffer readBodyToBuffer (BufferedReader reader, TxtMessage message, StringBuffer sbHeader ) throws SocketTimeoutException, Exception
    {
        StringBuffer buff = new StringBuffer("");
        
        int readMethod = message.getBody().getReadMethod();
        switch (readMethod) {

            // Lectura por la longitud indicada en el header
            case -3:
                buff = readFromSocket (reader, message.getHeader().getBodyLengthFromString(sbHeader.toString()));
                break;
            // Lectura por patron de bytes
            case -2:
                buff = readFromSocket (reader, message.getBody().getStartCharsValue(), message.getBody().getStopCharsValue());
                break;
            // Lectura por patron de caracteres
            case -1:
                buff = readFromSocket (reader, message.getBody().getStartChars(), message.getBody().getStopChars());
                break;
            // Lectura por longitud fija
            case 0:
                buff = readFromSocket (reader, message.getBody().getLength());
                break;
            default:
                break;
                
        }

        doLog (LOG_FINER, "Body leido desde el socket: '" + buff.toString() + "'" );
        doLog (LOG_FINEST, "Longitud real del body: " + buff.length() + " caracteres" );
        return buff;        
    }
    
    /* Construccion del  objeto mensaje para su utilizacion luego de la lectura desde el socket
     * @param message Objeto mensaje que se utilizará para almacenar los datos leidos.
     * @param hdrBuffer Buffer con los bytes leidos del stream que contiene el header del mensaje.
     * @param bdBuffer Buffer con los bytes leidos del stream que contiene el body del mensaje.
     * @return Objeto maensaje con el Header y el Body correspondientes a los buffers pasados
     * @exception Exception en caso de error.
     */
    protected TxtMessage builMessage (TxtMessage message, StringBuffer hdrBuffer, StringBuffer bdBuffer  ) throws Exception
    {
        message.getHeader().setLength(hdrBuffer.length());
        message.getBody().setLength(bdBuffer.length());
        message.getHeader().setValue(hdrBuffer.toString());
        message.getBody().setValue(bdBuffer.toString());
        
        return message;
        
    }
    
}
