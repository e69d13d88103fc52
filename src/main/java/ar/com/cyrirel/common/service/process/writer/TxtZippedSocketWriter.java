package ar.com.cyrirel.common.service.process.writer;

import ar.com.cyrirel.common.service.message.TxtMessage;
import ar.com.cyrirel.common.utils.StringUtilities;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.HashMap;
import java.util.zip.Deflater;

import org.jdom.Element;

/**
 * Clase que implementa la escritura de un mensaje de texto en un socket
 * El mensaje enviado es primero comprimido usando Deflater. Ademas tambien se envia la
 * longitud previa al mensaje para que el tamanio del mensaje pueda ser conocido en la
 * recepcion.
 */
public class TxtZippedSocketWriter extends SocketWriter
{
	/**
	 * A single Deflater is reused for every message; zipMessage resets it before each use.
	 */
	Deflater compressor;
	
	
	public TxtZippedSocketWriter()
	{
		super();
	}

	/**
	 * Configura el socketWriter y el compresor
	 */
	public void configure( Element processElement ) throws Exception
	{
		try
		{
			super.configure( processElement );

			// Create the compressor with highest level of compression
			compressor = new Deflater();
			compressor.setLevel( Deflater.BEST_COMPRESSION );
		}
		catch( Exception ex )
		{
			doLogException( ex, this.getClass().getName(), "configure( Element processElement )" );
			// Unlike the plain text writers, a configuration error is rethrown after logging.
			throw ex;
		}
	}

	
	/**
	 * Obtiene un mensaje y lo comprime.
	 * @param message es el mensaje a comprimir
	 * @return los bytes comprimidos del mensaje
	 */
	private byte[] zipMessage( String message ) throws Exception
	{
		byte[] result = new byte[0];
		
		// Encode a String into bytes
        compressor.reset();
        // Compresses the UTF-8 bytes; Deflater's default output is zlib format, so the receiver
        // must inflate with matching settings.
        byte[] input = message.getBytes( "UTF-8" );
        compressor.setInput( input );
        compressor.finish();

        // Compress the data
        ByteArrayOutputStream bos = new ByteArrayOutputStream( input.length );
        // After finish(), deflate returns the rest of the output in chunks of up to 1024 bytes
        // until finished() is true. The stream's initial capacity is only a hint and grows as
        // needed.
        byte[] buf = new byte[1024];
        while( !compressor.finished() )
        {
            int count = compressor.deflate( buf );
            bos.write( buf, 0, count );
        }
        
        try
        {
            bos.close();
        }
        catch( IOException e ){}
        
        result = bos.toByteArray();
                
        return result;
	}
	
	
	/**
	 * Escribe un mensaje en un socket
	 */
	public int execute( HashMap aContext, boolean errorFree )
	{
		byte[] outBytes  = new byte[0];
		int execResult  = 0;
		String auxLog    = "";

        long writeInit = 0;
        long writeEnd = 0;
		
		if( errorFree )
		{
			try
			{
				TxtMessage message   = (TxtMessage)aContext.get( this.getMessageContextKey() );
				
				Socket skt = (Socket)aContext.get( this.getSocketContextKey() );
				// A closed socket left in the context is replaced by a new one, and the context is
				// updated with it.
				if( skt != null && !skt.isClosed() )
				{
					this.setSocketToWrite( skt );
				}
				else
				{
					this.setSocketToWrite( new Socket( this.getIp(), this.getPort() ) );
					aContext.put( this.getSocketContextKey(), this.getSocketToWrite() );
				}
				
				DataOutputStream os = new DataOutputStream( this.getSocketToWrite().getOutputStream() );
				
				String strMessage = message.getValue();
				try
				{
					// Logs at most the first 50 characters. A null message throws here, but the
					// exception is swallowed so only the log line is lost.
					doLog( LOG_FINEST, "Mensaje: '" + strMessage.substring( 0, Math.min( 50, strMessage.length() ) ) + "...' - Longitud: " + strMessage.length() + " caracteres" );
				}
				catch( Exception e ){};
				
				// se comprime el mensaje
				if( strMessage != null && !"".equals( strMessage ) )
				{
					// A null or empty message is not compressed, so only the header "000000" is
					// sent with no body.
					outBytes = zipMessage( strMessage );
					doLog( LOG_FINEST,"MENSAJE COMPRIMIDO..." );
				}

				
                // Se obtiene la longitud en formato string y se formatea para que tenga 6 digitos
                String strLen = String.valueOf( outBytes.length );
                // Example: 1234 compressed bytes gives the header "001234", sent as 6 bytes before
                // the 1234 data bytes so the receiver knows how much to read.
                strLen        = StringUtilities.toRightAlignedFormat( strLen, 6, '0' ).toString();				
				
				
                // The timing covers only the write and flush, not compression or connecting.
                writeInit = System.currentTimeMillis();
    			os.write( strLen.getBytes( "UTF-8" ) );
    			os.write( outBytes );
    			os.flush();
                writeEnd = System.currentTimeMillis();
                doLog( LOG_FINEST, "MENSAJE ESCRITO. Tiempo de escritura del socket = " + ( writeEnd - writeInit ) + " milisegundos" );
				
				if( this.isCloseAtEnd() && !this.getSocketToWrite().isClosed() )
				{
					try
					{
						Thread.sleep( this.getCloseDelay() );
						os.close();
						this.getSocketToWrite().close();
					}
					catch( IOException ex )
					{
					}
				}				
			}
			catch( Exception ex )
			{
				doLogException( ex, this.getClass().getName(), "execute( HashMap aContext, boolean errorFree )" );
				execResult = 1;
				// A socket that failed is closed, so the next call opens a new one
				try
				{
					if( this.getSocketToWrite() != null )
						this.getSocketToWrite().close();
				}
				catch( IOException ioex )
				{
				}
			}
		}
		else
		{
			// errorFree is false in this branch, so this always yields 1.
			execResult = ( errorFree ? 0 : 1 );
		}

		return execResult;
	}
}
