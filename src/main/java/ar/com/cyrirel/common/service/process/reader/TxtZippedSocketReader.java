package ar.com.cyrirel.common.service.process.reader;

import ar.com.cyrirel.common.service.message.TxtMessage;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.HashMap;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import org.jdom.Element;

/**
 * Proceso de lectura de mensajes zipeados desde un socket. 
 * El mensaje esta compuesto de 6 bytes de longitud (sin comprimir) y el resto
 * del mensaje comprimido. Se utiliza el algoritmo ZLIB/Deflate para la compresion.
 */
public class TxtZippedSocketReader extends TxtSocketReader {

    public static final int ZIP_HEADER_LENGTH = 6;
    public static final int ZIP_HEADER_LENGTH_POS = 0;
    public static final int ZIP_HEADER_LENGTH_LEN = 6;
    
    private Inflater decompressor;

    /**
     * Configurador del proceso. Invoca al configurador del método padre.
     * @param processElement Elemento Process que contiene la configuración del proceso.
     * @exception Exception en caso de error.
     */
    public void configure ( Element processElement ) throws Exception
    {
        try
        {
            super.configure( processElement );
            this.decompressor = new Inflater(); 
        } catch ( Exception ex ) {
            this.doLogException (ex, this.getClass().getName(), "configure( Element processElement )" );
            throw ex;
        }
    }
    
    /**
     * Desecomprime un mensaje (array de bytes) utilizando el algoritmo de compresion
     * ZLIB/Deflate.
     * @param messageBytes Array de bytes con los datos a descomprimir.
     * @return String con los datos descomprimidos.
     * @exception Exception en caso de error.
     */
    private String unzipMessage (byte[] messageBytes) throws Exception 
    {
        String result = "";
           
        decompressor.reset();
        decompressor.setInput(messageBytes);
        ByteArrayOutputStream bos = new ByteArrayOutputStream(messageBytes.length);

        byte[] buf = new byte[1024];
        while (!decompressor.finished()) 
        {
            int count = decompressor.inflate(buf);
            if (count == 0 && (decompressor.needsInput() || decompressor.needsDictionary()))
            {
                throw new DataFormatException("Datos comprimidos incompletos");
            }
            bos.write(buf, 0, count);
        }
        
        try 
        {
            bos.close();
        } 
        catch (IOException e) 
        {
        }

        byte[] decompressedData = bos.toByteArray();
        result = new String (decompressedData, "UTF-8");
        
        return result;
    }

    /**
     * Ejecucion del proceso. Realiza la lectura desde el socket. Se espera que en el
     * contexto del servicio se encuentre el socket de lectura entre los objetos que lo componen.
     * @param aContext Contexto del servicio.
     * @param errorFree Todo ejecutado OK hasta el momento
     * @return int con el valor NO_ERROR en caso de ejecución exitosa o ERROR en caso de error.
     */
    public int execute( HashMap aContext, boolean errorFree ) 
    {
        String headerStr = null;
        String bodyStr = null;
        String auxLog = "";
        
        long readInit = 0;
        long readEnd = 0;

        int auxMsgLen = 0;

        if ( errorFree ) 
        {
            try 
            {
                //Parseo de la configuración del mensaje a leer
                TxtMessage message = (TxtMessage)aContext.get( getMessageContextKey().trim() );

                if ( aContext.get( getSocketContextKey() ) != null ) 
                {
                    setServiceSocket( (Socket)aContext.get( getSocketContextKey() ) );
                    getServiceSocket().setSoTimeout( getReadTimeout() );
                    DataInputStream is = new DataInputStream (getServiceSocket().getInputStream());   

                    // Recepción de mensaje comprimido. 
                    // Los primeros 6 bytes nos indican el tamaño del mensaje
                    byte[] headerBytes = new byte[6];
                    is.readFully (headerBytes);

                    // A partir de aquí calcula el tiempo de lectura (dado que el mensaje puede ser grande)
                    readInit = System.currentTimeMillis();
                    
                    headerStr = new String (headerBytes, "UTF-8");
                    int bodyLen = Integer.parseInt (headerStr);
                    byte[] bodyBytes = new byte[bodyLen];
                    is.readFully (bodyBytes);
                    
                    readEnd = System.currentTimeMillis();
                     
                    doLog (LOG_FINEST, "MENSAJE LEIDO... Tiempo de lectura del socket = " + (readEnd - readInit) + " milisegundos" );
                    
                    bodyStr = unzipMessage (bodyBytes);
                    
                    doLog (LOG_FINEST, "MENSAJE DESCOMPRIMIDO...");
                    
                    try
                    {
                        doLog (LOG_FINEST, "Mensaje: '" + bodyStr.substring(0, 50) + "...' - Longitud: " + bodyStr.length() + " caracteres" );
                    } 
                    catch (Exception e)
                    {
                    }
                    
                    message.buildFromString( bodyStr ); 
                    
                    doLog (LOG_FINEST, "OBJETO MESSAGE GENERADO...");
                    
                    if ( ( this.isCloseAtEnd() ) && ( !getServiceSocket().isClosed() ) ) {
                        try 
                        {
                            is.close();
                            getServiceSocket().close();
                        } catch ( IOException ioex ) {
                            this.doLogException (ioex, this.getClass().getName(), "execute( HashMap aContext, boolean errorFree )" );
                        }
                    }
                } else {
                    throw new Exception( "No se ha configurado el socket de lectura" );
                }
                return 0;
            } catch ( Exception ex ) {
                this.doLogException (ex, this.getClass().getName(), "execute( HashMap aContext, boolean errorFree )" );
                return 1;
            }
        }
        return 1;
    }
}
