/*
 * Reads one length-prefixed message from a socket that an earlier step placed in the shared
 * context, and stores it in the ByteMessage found under the configured message key. Two big-endian
 * header bytes give the body length, and the body is then read in full. The socket, read timeout
 * and close-at-end flag come from the SocketReader configuration, and the socket is kept in the
 * inherited serviceSocket field. execute returns 0 only after a non-empty message has been read
 * and stored, and 1 for every other outcome.
 */
package ar.com.cyrirel.common.service.process.reader;

import ar.com.cyrirel.common.service.message.ByteMessage;
import ar.com.cyrirel.common.utils.NumberUtilities;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Date;
import java.util.HashMap;

/**
 * Ésta clase puede leer socket con protocolo ISO, siempre y cuando los dos byte del tamaño esten al principio del mensaje.
 */
public class ISOSocketReader extends SocketReader {

    public ISOSocketReader() {
    }

    public int execute( HashMap aContext, boolean errorFree ) {
          
        // Stays 1 unless a full non-empty frame is stored, and is also returned untouched when
        // errorFree is false, in which case nothing is read.
        int hResult = 1; //ERROR por defecto

        if (errorFree) {
            
            try {
                // If nothing is stored under the key, message is null and the setValue call below
                // throws a NullPointerException, which the general catch turns into result 1.
                ByteMessage message = (ByteMessage)aContext.get(getMessageContextKey().trim());
                
                if (aContext.get(getSocketContextKey()) == null) {
                    throw new Exception("No se ha configurado el socket de lectura");
                }
                else {
                    // The socket is kept in the inherited field so the closing logic and the
                    // finally block can use it; it stays set after the call returns.
                    this.setServiceSocket((Socket)aContext.get(getSocketContextKey()));
                    DataInputStream is = new DataInputStream(this.getServiceSocket().getInputStream());


                    // The timeout applies to both blocking reads below; 0 means wait forever, and
                    // configure never allows a negative value. When it expires, the
                    // SocketTimeoutException branch returns 1.
                    this.getServiceSocket().setSoTimeout(this.getReadTimeout());
                byte size[] = new byte[2];
                byte inputBuffer[] = (byte[]) null;
                    
                    // readFully blocks until both header bytes arrive; if the peer closes first it
                    // throws an EOFException, which is caught as a general exception.
                    is.readFully(size);
                    // The start time is taken after the header has arrived, so time spent idle
                    // waiting for a message is not counted.
                    setInitTime(System.currentTimeMillis());
                    // requestTime is only written when absent, so a value put there earlier for
                    // the same context is kept.
                    if(aContext.get("requestTime") == null)
                        aContext.put("requestTime", String.valueOf((new Date()).getTime()));

                    
                // Los dos primeros bytes indican el largo del mensaje (big endian)
                int lLength = NumberUtilities.unsignedByteToInt(size[0]);
                int rLength = NumberUtilities.unsignedByteToInt(size[1]);
                // Example: header bytes 0x01 0x2C give 1*256+44 = 300 body bytes; the largest
                // possible length is 65535.
                int total = lLength*256+rLength;
                inputBuffer = new byte[total];
                // A zero length is logged as a discarded packet, stores nothing into the message
                // and leaves the result at 1.
                if(total > 0) {
                    is.readFully(inputBuffer,0, total);
                    // The stored value holds the body together with the two length bytes, so
                    // consumers receive the whole frame rather than just the payload.
                    byte[] mensajeOriginal = NumberUtilities.AppendToVector(inputBuffer, size);

                    message.setValue(mensajeOriginal);                         
                
                    String buffer =  "[None]";
                    if ( inputBuffer != null) {
                        // Only the body is dumped in hex, without the two length bytes.
                        buffer = NumberUtilities.getPrintToHexa(inputBuffer); 
                        
                    }
                    doLog( LOG_FINER, "\r\n [ISO READER]  \r\n"+buffer);
                
                    // Closing only happens on this success path; after a timeout or an error the
                    // socket is left open.
                    if (this.isCloseAtEnd() && (!this.getServiceSocket().isClosed())) {
                        try {
                            is.close();
                            this.getServiceSocket().close();
                        }
                        catch (IOException ioex) {
                            doLogException(ioex, this.getClass().getName(), "execute( HashMap aContext, boolean errorFree )");
                        }
                    }
                    hResult = 0;
                    
                }
                else {
                    doLog( LOG_INFO, "[ISO READER] Paquete Descartado. Size 0");                         
                }

                }
            }
            catch (SocketTimeoutException ste) {
                
                doLog( LOG_INFO, "[ISO READER] Time Out Conexión.");                         
                
                hResult = 1;
            }
            catch (Exception ex) {
                
                doLogException(ex, this.getClass().getName(), "execute( HashMap aContext, boolean errorFree )");                
                
                hResult = 1;                
            }
            finally {
                // The field may still hold a socket from an earlier call if this call failed
                // before storing a new one, so the logged address can belong to that earlier
                // socket.
                if (this.getServiceSocket() != null) {
                    
                    doLog( LOG_INFO, "[ISO READER] Remote Connection From -> " + this.getServiceSocket().getRemoteSocketAddress());
                }
            }
                        
            
        } 
        
        // The end time is recorded on every path, including when errorFree is false.
        this.setEndTime(System.currentTimeMillis());
        
        return hResult;
    }
}
