/*
 * Adds socket settings to Reader. configure takes the message key and timeout key from the process
 * element, and the socket context key, read timeout and close-at-end flag from its required
 * 'socket' child. Missing or invalid socket settings fall back to defaults: key "socket", 10000
 * ms, and leave the socket open. A missing 'socket' child or message key marks the process
 * unconfigured. Subclasses such as ISOSocketReader fetch the socket from the context with these
 * settings, store it in serviceSocket, and rely on the close flag. checkSocketClosing applies the
 * same flag after reading through a character reader.
 */
package ar.com.cyrirel.common.service.process.reader;

import ar.com.cyrirel.common.utils.JDOMUtilities;

import java.io.IOException;
import java.net.Socket;

import org.jdom.Element;

public class SocketReader extends Reader {

    /**
     * Not set by configure; it is filled per execution from the context, and stays null until a
     * subclass does so.
     */
    private Socket serviceSocket = null;
    private String socketContextKey;
    /**
     * Milliseconds passed to Socket.setSoTimeout; configure keeps it at 0 or above, where 0 means
     * block without limit.
     */
    private int readTimeout;
    private boolean closeAtEnd;
    /**
     * Filled from the process element attribute 'timeoutContextKey' without any check.
     */
    private String timeoutContextKey = "";
    
    
    public void setServiceSocket(Socket newSocket) {
        this.serviceSocket = newSocket;
    }
    
    public Socket getServiceSocket() {
        return this.serviceSocket;
    }
    
    protected int getReadTimeout() {
        return this.readTimeout;
    }
    
    
    protected String getSocketContextKey() {
        return this.socketContextKey;
    }
    
    
    protected void setSocketContextKey(String socketContextKey) {
        this.socketContextKey = socketContextKey;
    }
    
    
    protected void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }
    
    
    public boolean isCloseAtEnd() {
        return closeAtEnd;
    }
    
    
    public void setCloseAtEnd(boolean closeAtEnd) {
        this.closeAtEnd = closeAtEnd;
    }
    
    protected String getTimeoutContextKey() {
        return this.timeoutContextKey;
    }
    
    
    public void configure(Element processElement) throws Exception {
        Element elem = null;
        
        try {
            super.configure(processElement);
            
            // When Process configuration fails, nothing below runs and the fields keep their
            // initial values (readTimeout 0, closeAtEnd false, keys null).
            if (this.isConfigured()) {
                elem = processElement.getChild("socket");
                
                // Without the 'socket' child, none of the attributes are read, including
                // messageContextKey, so all of them stay unset.
                if (elem == null) {
                    this.setConfigured(false);
                    doLog( LOG_WARNING, "No se ha encontrado el elemento 'socket' en el archivo de configuracion");
                }
                else {
                    
                    String socketKey = JDOMUtilities.getAttribute(elem, "contextKey");
                    String closeAtEndStr = JDOMUtilities.getAttribute(elem, "closeAtEnd");
                    String timeout = JDOMUtilities.getAttribute(elem, "readTimeout");
                    // The message and timeout keys come from the process element itself, while the
                    // socket settings come from its 'socket' child.
                    String messageKey = JDOMUtilities.getAttribute(processElement, "messageContextKey");
                    this.timeoutContextKey = JDOMUtilities.getAttribute(processElement, "timeoutContextKey");                    
                    
                    // A missing key marks the process unconfigured, but parsing goes on so the
                    // remaining settings are still set and logged. The key is stored untrimmed
                    // here; ISOSocketReader trims it when looking it up.
                    if (messageKey == null || "".equals(messageKey)) {
                        this.setConfigured(false);
                        doLog( LOG_WARNING, "No se ha configurado correctamente el atributo 'messageContextKey' que indica en donde el reader almacena el mensaje leido");
                    }
                    else {
                        this.setMessageContextKey(messageKey);
                        doLog( LOG_CONFIG, "El mensaje leido se almacenará con la clave: '" + this.getMessageContextKey() + "'");
                    }
                    
                    // An absent or whitespace-only key falls back to "socket"; other values are
                    // stored trimmed.
                    if (socketKey == null || "".equals(socketKey.trim())) {
                        this.setSocketContextKey("socket");
                        doLog( LOG_CONFIG, "El socket se tomara del contexto a partir de la clave '" + this.getSocketContextKey() + "'");
                    }
                    else {
                        this.setSocketContextKey(socketKey.trim());
                        doLog( LOG_CONFIG, "El socket se tomara del contexto a partir de la clave '" + this.getSocketContextKey() + "'");
                    }
                    
                    
                    if (closeAtEndStr == null || "".equals(closeAtEndStr)) {
                        this.setCloseAtEnd(false);
                        doLog( LOG_CONFIG, "No se ha configurado el cierre o no de socket al final de la lectura: < DEFAULT: FALSE >");
                    }
                    else {
                        // The value is trimmed and compared ignoring case, so " T " or "TRUE" both
                        // turn closing on.
                        if ("true".equalsIgnoreCase(closeAtEndStr.trim()) || "t".equalsIgnoreCase(closeAtEndStr.trim())) {
                            this.setCloseAtEnd(true);
                            doLog( LOG_CONFIG, "Al finalizar cada lectura el socket sera CERRADO");
                        }
                        else {
                            if ("false".equalsIgnoreCase(closeAtEndStr.trim()) || "f".equalsIgnoreCase(closeAtEndStr.trim())) {
                                this.setCloseAtEnd(false);
                                doLog( LOG_CONFIG, "Al finalizar cada lectura el socket permanecera ABIERTO");
                            }
                            else {
                                // Any other text, such as "yes", is logged as wrong and leaves the
                                // socket open.
                                this.setCloseAtEnd(false);
                                doLog( LOG_CONFIG, "La configuracion del cierre o no de socket al final de la lectura es ERRONEA: < DEFAULT: FALSE >");
                            }
                        }
                    }
                    
                    if (timeout == null || "".equals(timeout.trim())) {
                        this.setReadTimeout(10000);
                        doLog( LOG_CONFIG, "No se ha configurado el timeout para la lectura desde el socket: < DEFAULT: 10000 milisegundos >");                        
                    }
                    else {
                        try {
                            // The value is not trimmed before parsing, so " 500" fails with
                            // NumberFormatException and falls back to 10000 ms.
                            int tout = Integer.parseInt(timeout);
                            // Negative values are sent down the same fallback path, so "-1"
                            // becomes 10000 ms; "0" is accepted.
                            if (tout < 0)
                                throw new NumberFormatException();
                            
                            this.setReadTimeout(tout);
                            doLog( LOG_CONFIG, "El TIMEOUT para la lectura desde el socket es de " + this.getReadTimeout() + " milisegundos");                
                        }
                        catch (NumberFormatException nfex) {
                            this.setReadTimeout(10000);
                            doLog( LOG_CONFIG, "La configuracion del timeout para la lectura desde el socket es ERRONEA: < DEFAULT: 10000 milisegundos >");                            
                        }
                        
                    }
                }
            }
        }
        catch (Exception ex) {
            throw ex;
        }
    }
    
    
    /**
     * Does nothing for a null reader. When closing is enabled, serviceSocket must already be set,
     * because its isClosed result is read before anything is closed.
     */
    protected void checkSocketClosing(java.io.Reader reader) {
        
        if (reader != null) {
            
            if (this.isCloseAtEnd() && (!this.getServiceSocket().isClosed())) {
                try {
                    // The reader is closed before the socket. An IOException from either close is
                    // logged and swallowed, so the caller never sees it.
                    reader.close();
                    
                    this.getServiceSocket().close();
                    
                    doLog( LOG_FINEST, "El socket de lectura ha sido cerrado");
                }
                catch (IOException ioex) {
                    doLog( LOG_INFO, "No se pudo cerrar el socket de lectura");
                }
            }
            else {
                doLog( LOG_FINEST, "El socket de permanecera abierto para su utilizacion");
            }
        }
    }
}
