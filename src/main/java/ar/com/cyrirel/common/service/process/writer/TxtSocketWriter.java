/*
 * Sends a text message's value over a plain TCP socket, reusing the socket stored in the context
 * under the socket key or opening one to the configured IP and port and storing it. Connecting and
 * writing are guarded separately: a failure in either is logged as a warning and gives 1, and the
 * write is skipped when the connection failed. configure only delegates to the superclass and logs
 * any failure without rethrowing.
 */
package ar.com.cyrirel.common.service.process.writer;

import ar.com.cyrirel.common.service.message.TxtMessage;

import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.util.HashMap;

import org.jdom.Element;

/**
 * Clase que implementa la escritura de un mensaje de texto en un socket
 */
public class TxtSocketWriter extends SocketWriter
{
	public TxtSocketWriter()
	{
		super();
	}

	/**
	 * Configura el socketWriter
	 */
	public void configure( Element processElement ) throws Exception
	{
		try
		{
			super.configure( processElement );
		}
		catch( Exception ex )
		{
			doLogException( ex, this.getClass().getName(), "configure( Element processElement )" );
		}
	}

	/**
	 * Escribe un mensaje en un socket
	 */
	public int execute( HashMap aContext, boolean errorFree )
	{
		int result = 0;
		
		if( errorFree )
		{
			try
			{
				String outputMessage = "";
				TxtMessage message   = (TxtMessage)aContext.get( this.getMessageContextKey() );
				
				String hdrStartChars = message.getHeader().getStartChars();
				doLog( LOG_FINEST, "Caracteres de inicio para el reconocimiendo del header(no incluidos en el mismo): '" + hdrStartChars + "'" );
				
				String hdrStopChars = message.getHeader().getStopChars();
				doLog( LOG_FINEST, "Caracteres de parada para el reconocimiendo del header(no incluidos en el mismo): '" + hdrStopChars + "'" );
				
				String bodyStartChars = message.getBody().getStartChars();
				doLog( LOG_FINEST, "Caracteres de inicio para el reconocimiendo del body(no incluidos en el mismo): '" + bodyStartChars + "'" );
				
				String bodyStopChars = message.getBody().getStopChars();
				doLog( LOG_FINEST, "Caracteres de parada para el reconocimiendo del body(no incluidos en el mismo): '" + bodyStopChars + "'" );
				
				// A stored socket is used as is, without checking isClosed, so a socket already
				// closed by an earlier call makes the write fail and return 1.
				try
				{
					// Si no existe un socket asociado al contexto del mensaje para la transaccion se lo crea
					if( aContext.get( this.getSocketContextKey() ) != null )
					{
						// The cast is to Socket, so an SSLSocket stored by the SSL writer is
						// accepted here too.
						this.setSocketToWrite( (Socket)aContext.get( this.getSocketContextKey() ) );
					}
					else
					{
						this.setSocketToWrite( new Socket( this.getIp(), this.getPort() ) );
	  
				    	// Se guarda el socket creado en el contexto
				    	if( this.getSocketContextKey() != null )
				    		aContext.put( this.getSocketContextKey(), this.getSocketToWrite() );
					}
				}
				catch( Exception ex )
				{
					doLog( LOG_WARNING, "Ha ocurrido una EXCEPCION al intentar conectarse con el socket destino: " + ex.getMessage() );
					// A connection failure sets result 1, and nothing is written.
					result = 1;
				}
				
				// result is still 0 only if the connection step succeeded.
				if( result == 0 )
				try
				{
					BufferedWriter writer = new BufferedWriter( new OutputStreamWriter( this.getSocketToWrite().getOutputStream() ) );
					outputMessage         = message.getValue();
					writer.write( outputMessage );
					writer.flush();
					doLog( LOG_FINER, "Mensaje Escrito: '" + outputMessage + "'" );
					// Closing after the write is left to checkSocketClosing, which is handed the
					// writer so it can close the stream as well as the socket.
					this.checkSocketClosing( writer );
				}
				catch( Exception ex )
				{
					doLog( LOG_WARNING, "Ha ocurrido una EXCEPCION al intentar escribir el mensaje: " + ex.getMessage() );
					result = 1;
				}
			}
			catch( Exception ex )
			{
				// This catches failures before connecting, for example a null message from the
				// context, which throws NullPointerException at getHeader. Unlike the SSL writer,
				// no socket is closed on this path.
				doLogException( ex, this.getClass().getName(), "execute( HashMap aContext, boolean errorFree )" );
				result = 1;
			}
		}
		else
		{
			result = 1;
		}

		return result;
	}
}
