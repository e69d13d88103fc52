package ar.com.cyrirel.common.service.process.reader;

import ar.com.cyrirel.common.service.message.TxtMessage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;

import javax.net.ssl.SSLSocket;

import org.jdom.Element;

/**
 * Proceso de lectura para la recepción de mensajes desde un socket
 * mediante el protocolo SSL.
 */
public class TxtSSLSocketReader extends SocketReader {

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
     * Lee hasta que haya un time out, o se haya terminado de leer.
     * 
     * @param reader BufferedReader para la lectura desde el socket.
     * @return Buffer con los datos recibidos desde el socket.
     * @exception IOException en caso de error de IO mientras se realiza la lectura.
     */
    private StringBuffer readFromSocket(BufferedReader reader) throws IOException {

        try {
            StringBuffer buffer = new StringBuffer("");

            int read;
            long endTime = System.currentTimeMillis() + getReadTimeout();

            while (((read = reader.read()) != -1) && (endTime > System.currentTimeMillis())) {
                buffer.append((char) read);
            }

            doLog(LOG_FINER, "Mensaje leido desde el socket: '" + buffer.toString() + "'");
            doLog(LOG_FINEST, "Longitud real del mensaje: " + buffer.length() + " caracteres");

            return buffer;
        } catch (IOException ioex) {
            doLogException(ioex, getClass().getName(), "readFromSocket( BufferedReader reader )");
            throw ioex;
        }
    }

    /**
     * Realiza la lectura de una cantidad fija de caracteres.
     * En caso de que el mensaje contenga una cantidad menor a la
     * esperada, el método devuelve simplemente la cantidad de caracteres
     * leidos y no se lanza excepcion alguna al respecto.
     *
     * @param reader BufferedReader para la lectura desde el socket.
     * @param qty Cantidad de caracteres a leer desde el socket.
     * @return Buffer con los datos recibidos desde el socket.
     * @exception IOException en caso de error de IO mientras se realiza la lectura.
     */
    private StringBuffer readFromSocket(BufferedReader reader, int qty) throws IOException {

        try {
            StringBuffer buffer = new StringBuffer("");

            long endTime = System.currentTimeMillis() + getReadTimeout();

            int aChar;
            while ((buffer.length() < qty) && (endTime > System.currentTimeMillis())) {
                aChar = reader.read();
                if (aChar == -1) {
                    break;
                }
                buffer.append((char) aChar);
            }

            doLog(LOG_FINER, "Mensaje leido desde el socket: '" + buffer.toString() + "'");
            doLog(LOG_FINEST, "Longitud real del mensaje: " + buffer.length() + " caracteres");

            return buffer;
        } catch (IOException ioex) {
            doLogException(ioex, getClass().getName(), "readFromSocket( BufferedReader reader, int qty )");
            throw ioex;
        }
    }

    /**
     * Utilizado para la lectura de mensajes utilizando un patrón para
     * identificar el comienzo y el fin del mismo.
     * Los caracteres que delimitan al mensaje se los remueve del
     * mismo.
     *
     * @param reader BufferedReader para la lectura desde el socket.
     * @param startChars String con los caracteres de inicio.
     * @param stopChars String con los caracteres de fin.
     * @return Buffer con los datos recibidos desde el socket.
     * @exception IOException en caso de error de IO mientras se realiza la lectura.
     */
    private StringBuffer readFromSocket(BufferedReader reader, String startChars, String stopChars)
            throws IOException {

        try {
            StringBuffer buffer = new StringBuffer("");
            boolean valid = true;

            long endTime = System.currentTimeMillis() + getReadTimeout();

            for (int i = 0; i < startChars.length(); i++) {
                if (startChars.charAt(i) != ((char) reader.read())) {
                    valid = false;
                    break;
                }
            }

            if (valid) {
                int aChar;
                while (!(buffer.toString().endsWith(stopChars)) && (endTime > System.currentTimeMillis())) {
                    aChar = reader.read();
                    if (aChar == -1) {
                        break;
                    }

                    buffer.append((char) aChar);
                }

                //Remoción del delimitador en el final del mensaje
                if (buffer.toString().endsWith(stopChars))
                for (int j = 0; j < stopChars.length(); j++) {
                    buffer.deleteCharAt(buffer.length() - 1);
                }
            }

            doLog(LOG_FINER, "Mensaje leido desde el socket: '" + buffer.toString() + "'");
            doLog(LOG_FINEST, "Longitud real del mensaje: " + buffer.length() + " caracteres");

            return buffer;
        } catch (IOException ioex) {
            doLogException(ioex, getClass().getName(),
                    "readFromSocket( BufferedReader reader, String startChars, String stopChars )");
            throw ioex;
        }
    }

    /**
     * Ejecucion del proceso. Realiza la lectura del mensaje desde el socket.
     * 
     * @param aContext Contexto del servicio.
     * @param errorFree Indica si los procesos anteriores se ejecutaron sin errores.
     * @return int con el valor NO_ERROR en caso de ejecución exitosa o ERROR
     *         en caso de error.
     */
    public int execute(HashMap aContext, boolean errorFree) {

        int result;

        if (errorFree) {

            StringBuffer sbBody = new StringBuffer();
            StringBuffer sbHeader = new StringBuffer();

            result = 0;

            try {
                //Parseo de la configuración del mensaje a leer
                TxtMessage message = (TxtMessage) aContext.get(getMessageContextKey().trim());

                int msgLen = message.getLength();
                doLog(LOG_FINEST, "Longitud del mensaje a leer: " + msgLen);

                int hdrLen = message.getHeader().getLength();
                doLog(LOG_FINEST, "Longitud del header del mensaje a leer: " + hdrLen);

                int bodyLen = message.getBody().getLength();
                doLog(LOG_FINEST, "Longitud del body del mensaje a leer: " + bodyLen);

                boolean includesHeader = message.getHeader().getLengthIncludesHeader();
                doLog(LOG_FINEST, "La longitud que se leera del header incluye al mismo: " + includesHeader);

                int lenPos = message.getHeader().getMsgLengthPos();
                doLog(LOG_FINEST,
                        "Posicion del header desde donde se lee la longitud del mensaje: " + lenPos);

                int lenLen = message.getHeader().getMsgLengthLen();
                doLog(LOG_FINEST,
                        "Cantidad de caracteres del header que indican la longitud del mensaje: " + lenLen);

                String hdrStartChars = message.getHeader().getStartChars();
                doLog(LOG_FINEST,
                        "Caracteres de inicio para el reconocimiendo del header(no incluidos en el mismo): '" + hdrStartChars + "'");

                String hdrStopChars = message.getHeader().getStopChars();
                doLog(LOG_FINEST,
                        "Caracteres de parada para el reconocimiendo del header(no incluidos en el mismo): '" + hdrStopChars + "'");

                String bodyStartChars = message.getBody().getStartChars();
                doLog(LOG_FINEST,
                        "Caracteres de inicio para el reconocimiendo del body(no incluidos en el mismo): '" + bodyStartChars + "'");

                String bodyStopChars = message.getBody().getStopChars();
                doLog(LOG_FINEST,
                        "Caracteres de parada para el reconocimiendo del body(no incluidos en el mismo): '" + bodyStopChars + "'");

                if (aContext.get(getSocketContextKey()) != null) {
                    setServiceSocket((SSLSocket) aContext.get(getSocketContextKey()));
                    getServiceSocket().setSoTimeout(getReadTimeout());

                    BufferedReader reader = new BufferedReader(new InputStreamReader(getServiceSocket()
                            .getInputStream()));

                    if (msgLen > 0) {
                        // Se ha configurado una longitud fija para el mensaje, procede la lectura
                        // de dicha cantidad para header y body, en ese orden
                        if (hdrLen > 0) {
                            sbHeader = readFromSocket(reader, hdrLen);
                        }

                        if (bodyLen > 0) {
                            sbBody = readFromSocket(reader, bodyLen);
                        }
                    } else {
                        // Lectura de mensaje dinamica, es decir, se lee header y body
                        // de acuerdo al patron que los delimite
                        if (hdrLen > 0) {
                            // Lectura de la cantidad fija de caracteres para el header
                            sbHeader = readFromSocket(reader, hdrLen);
                        } else if (!"".equals(hdrStopChars.trim())) {
                            // Se le agrega a la cantidad leida el largo del patron
                            // de delimitador de header (inicio y final)
                            sbHeader = readFromSocket(reader, hdrStartChars, hdrStopChars);
                            hdrLen = hdrStartChars.length() + sbHeader.length() + hdrStopChars.length();
                        } else {
                            sbHeader = new StringBuffer();
                            hdrLen = 0;
                            doLog(LOG_FINEST, "NO se ha leido HEADER para el mensaje");
                        }

                        // Lectura del body del mensaje del socket
                        if (bodyLen > 0) {
                            // Lectura de la cantidad fija de caracteres para el body
                            sbBody = readFromSocket(reader, bodyLen);
                        } else if (!"".equals(bodyStopChars.trim())) {
                            // Lectura desde el reader utilizando el patrón dinámico
                            sbBody = readFromSocket(reader, bodyStartChars, bodyStopChars);
                            // Se le agrega a la cantidad leida el largo del patron
                            // de delimitador de body (inicio y final)
                            bodyLen = bodyStartChars.length() + sbBody.length() + bodyStopChars.length();
                        } else if ((lenPos >= 0) && (lenLen > 0) && (sbHeader != null)) {
                            try {
                                // El mensaje se procedera a leer utilizando la longitud indicada
                                // en el header del mismo
                                String sMsgLen = sbHeader.substring(lenPos, lenPos + lenLen);
                                bodyLen = Integer.parseInt(sMsgLen.trim());

                                if (includesHeader) {
                                    bodyLen = bodyLen - hdrLen;
                                }

                            } catch (Exception ex) {
                                doLog(LOG_WARNING,
                                        "No se pudo interpretar la longitud del mensaje a partir de los datos del header. Revise la configuración del mensaje");
                                throw ex;
                            }

                            sbBody = readFromSocket(reader, bodyLen);
                        } else {
                            doLog(LOG_WARNING,
                                    "No se pudo realizar la lectura del mensaje. Revise la configuración del mismo");
                            result = 1;
                        }
                    }

                    message.getHeader().setLength(hdrLen);
                    message.getBody().setLength(bodyLen);
                    message.getHeader().setValue(sbHeader.toString());
                    message.getBody().setValue(sbBody.toString());

                    if ((this.isCloseAtEnd()) && (!getServiceSocket().isClosed())) {
                        try {
                            reader.close();
                            getServiceSocket().close();
                            doLog(LOG_FINEST, "El socket de lectura ha sido cerrado");
                        } catch (IOException ioex) {
                            doLog(LOG_INFO, "No se pudo cerrar el socket de lectura");
                        }
                    } else {
                        doLog(LOG_FINEST, "El socket de permanecera abierto para su utilizacion");
                    }
                } else {
                    throw new Exception("No se ha configurado el socket de lectura");
                }
            } catch (Exception ex) {
                doLogException(ex, getClass().getName(), "execute( HashMap aContext, boolean errorFree )");
                result = 1;
            }
        } else {
            doLog(LOG_WARNING, "No se pudo ejecutar el proceso " + getClass().getName()
                    + " debido a errores anteriores");
            result = 1;
        }

        return result;
    }
}
