/*
 * Sends a text message's value over an SSL socket, either reusing a socket already stored in the
 * shared context map under the socket key or opening a new one to the configured IP and port.
 * configure must run first, because it points the JVM-wide key store and trust store properties at
 * a file named keystore in the confPath directory, and the default SSL socket factory reads them.
 * execute returns 0 on success, and 1 when earlier processes failed or any step throws.
 */
package ar.com.cyrirel.common.service.process.writer;

import ar.com.cyrirel.common.global.GlobalContext;
import ar.com.cyrirel.common.service.message.TxtMessage;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.HashMap;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.jdom.Element;

/**
 * Clase que implementa la escritura de un mensaje de texto en un socket con el protocolo SSL
 */
public class TxtSSLSocketWriter extends SocketWriter
{
	public TxtSSLSocketWriter()
	{
		super();
	}

	/**
	 * Configura el socketWriter y el keystore usado para SSL
	 */
	public void configure( Element processElement ) throws Exception
	{
		try
		{
			super.configure( processElement );

			// Keystore para SSL
			String filePath    = (String)GlobalContext.get( "confPath" ) + File.separator + "keystore";
			// These properties apply to the whole JVM, so every default SSL socket in the process
			// uses this same file as both key store and trust store. They take effect only if they
			// are set before SSLSocketFactory.getDefault is first used.
			System.setProperty( "javax.net.ssl.keyStore", filePath );
			System.setProperty( "javax.net.ssl.keyStorePassword", "KEYSTORE_PASSWORD" );
			System.setProperty( "javax.net.ssl.trustStore", filePath );
			System.setProperty( "javax.net.ssl.trustStorePassword", "KEYSTORE_PASSWORD" );
		}
		catch( Exception ex )
		{
			// Exceptions are logged and swallowed here, so callers never see a configuration
			// failure.
			doLogException( ex, this.getClass().getName(), "configure( Element processElement )" );
		}
	}

	/**
	 * Escribe un mensaje en un socket
	 */
	public int execute( HashMap aContext, boolean errorFree )
	{
		int result = 0;

		// When errorFree is false, nothing is sent and 1 is returned.
		if( errorFree )
		{
			try
			{
				TxtMessage message = (TxtMessage)aContext.get( this.getMessageContextKey() );
				

				// The header and body start and stop chars are only logged; the bytes sent come
				// from message.getValue() alone.
				String hdrStartChars = message.getHeader().getStartChars();
				doLog( LOG_FINEST, "Caracteres de inicio para el reconocimiendo del header(no incluidos en el mismo): '" + hdrStartChars + "'" );

				String hdrStopChars = message.getHeader().getStopChars();
				doLog( LOG_FINEST, "Caracteres de parada para el reconocimiendo del header(no incluidos en el mismo): '" + hdrStopChars + "'" );

				String bodyStartChars = message.getBody().getStartChars();
				doLog( LOG_FINEST, "Caracteres de inicio para el reconocimiendo del body(no incluidos en el mismo): '" + bodyStartChars + "'" );

				String bodyStopChars = message.getBody().getStopChars();
				doLog( LOG_FINEST, "Caracteres de parada para el reconocimiendo del body(no incluidos en el mismo): '" + bodyStopChars + "'" );

				String outputMessage = message.getValue();

				// Si no existe un socket asociado al contexto del mensaje para la transaccion se lo crea
				if( aContext.get( this.getSocketContextKey() ) != null )
				{
					// The stored socket is cast to SSLSocket, so a plain Socket put under the same
					// key by another writer throws ClassCastException, and execute then returns 1.
					this.setSocketToWrite( (SSLSocket)aContext.get( this.getSocketContextKey() ) );
				}
				else
				{
			    	SSLSocketFactory sslsocketfactory = (SSLSocketFactory)SSLSocketFactory.getDefault();
			    	// The new socket goes into the context only when a socket key is set. With a
			    	// null key, it lives only in this writer's field and is reopened on each call.
			    	this.setSocketToWrite( sslsocketfactory.createSocket( this.getIp(), this.getPort() ) );

			    	// Se guarda el socket creado en el contexto
			    	if( this.getSocketContextKey() != null )
			    		aContext.put( this.getSocketContextKey(), this.getSocketToWrite() );
				}


				// OutputStreamWriter encodes with the platform default charset, so the bytes on
				// the wire depend on the JVM's settings.
				BufferedWriter writer     = new BufferedWriter( new OutputStreamWriter( this.getSocketToWrite().getOutputStream() ) );
				writer.write( outputMessage );
				writer.flush();
				doLog( LOG_FINER, "Mensaje Escrito: '" + outputMessage + "'" );

				// An InterruptedException from the sleep is not caught by the inner handler. It
				// reaches the outer catch, which makes the result 1 even though the message was
				// already written.
				if( this.isCloseAtEnd() && !this.getSocketToWrite().isClosed() )
				{
					try
					{
						Thread.sleep( this.getCloseDelay() );
						writer.close();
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
				// On failure, the socket is closed only when it was not stored in the context, so
				// a shared socket stays open for later processes.
				result = 1;
				// Un socket que no se guardo en el contexto se cierra
				if( this.getSocketContextKey() == null && this.getSocketToWrite() != null )
				{
					try
					{
						this.getSocketToWrite().close();
					}
					catch( IOException ioex )
					{
					}
				}
			}
		}
		else
		{
			result = 1;
		}

		return result;
	}
}
