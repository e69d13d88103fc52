/*
 * Reads one text message from an SSL socket found in the shared context and stores its header and
 * body into the TxtMessage held in that context. execute first lets the header info map override
 * the message's header length and the position and size of its length field. It then picks a way
 * to read: fixed lengths, start and stop delimiters, or a body length parsed out of the header.
 * The three readFromSocket overloads do the character reading, each bounded by a deadline of the
 * read timeout counted from the call. Afterwards the computed lengths and text are written back to
 * the message, and the socket is closed only when configured to close at end.
 */
package ar.com.cyrirel.daemon.common.process.reader;

import ar.com.cyrirel.common.service.message.TxtMessage;
import ar.com.cyrirel.common.service.process.reader.SocketReader;
import ar.com.cyrirel.daemon.common.Constants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLSocket;

import org.jdom.Element;

public class TxtSSLSocketReader extends SocketReader 
{
	public TxtSSLSocketReader() 
	{
		super();
	}//Constructor
	
	/**
	 * Unlike the other readers, a configuration failure is not thrown: the reader is marked
	 * unconfigured, and the error is logged and printed.
	 */
	public void configure(Element processElement) 
	{
		try
		{
			super.configure(processElement);
		}
		catch ( Exception ex )
		{
			setConfigured(false);
			doLogException(ex, this.getClass().getName(), "configure( Element processElement )");
			ex.printStackTrace();
		}
	}//configure

	/**
	 * Reads characters until end of stream or until the read timeout has passed since the call,
	 * with no length or delimiter limit.
	 */
	private StringBuffer readFromSocket(BufferedReader reader) throws IOException 
	{
		try
		{
			StringBuffer buffer= new StringBuffer("");

			// The deadline is only checked between reads; a single blocking read is bounded
			// instead by the socket timeout set in execute, which raises SocketTimeoutException,
			// an IOException.
			long endTime = System.currentTimeMillis() + getReadTimeout();

			int aChar = 0;
			while ((( aChar = reader.read() ) != -1 ) && ( endTime > System.currentTimeMillis() ) )
				buffer.append( (char) aChar );

			doLog(LOG_FINER,"Mensaje leido desde el socket: '" + buffer.toString() + "'");
			doLog(LOG_FINEST,"Longitud real del mensaje: " + buffer.length() + " caracteres" );

			return buffer;
		}
		catch ( IOException ioex )
		{
			doLogException( ioex , this.getClass().getName(), "readFromSocket( BufferedReader reader )");
			throw ioex;
		}
	}//readFromSocket

	/**
	 * Reads up to qty characters, stopping early at end of stream or when the deadline passes, so
	 * the returned text can be shorter than qty and is used as read.
	 */
	private StringBuffer readFromSocket(BufferedReader reader, int qty) throws IOException 
	{
		try
		{
			StringBuffer buffer=new StringBuffer("");

			long endTime = System.currentTimeMillis() + getReadTimeout();

			while ( ( buffer.length() < qty ) && ( endTime > System.currentTimeMillis() ) )
			{
				int aChar = reader.read();
				if (aChar==-1) break;
				buffer.append((char)aChar);
			}

			doLog(LOG_FINER,"Mensaje leido desde el socket: '" + buffer.toString() + "'");
			doLog(LOG_FINEST,"Longitud real del mensaje: " + buffer.length() + " caracteres" );

			return buffer;
		}
		catch ( IOException ioex )
		{
			doLogException( ioex , this.getClass().getName(), "readFromSocket( BufferedReader reader, int qty )");
			throw ioex;
		}
	}//readFromSocket

	/**
	 * Expects the exact startChars first, then collects characters until the buffer ends with
	 * stopChars; neither delimiter is part of the returned text.
	 */
	private StringBuffer readFromSocket(BufferedReader reader, String startChars, String stopChars) throws IOException 
	{
		try
		{
			StringBuffer buffer=new StringBuffer("");
			boolean valid=true;

			long endTime = System.currentTimeMillis() + getReadTimeout();

			for (int i=0;i<startChars.length();i++)
			{
				int aChar = reader.read();
				if (startChars.charAt(i)!=(char)aChar)
				{
					valid=false;
					break;
				}
			}//for

			if (valid)
			{
				// The suffix test runs on a new String after every character; with stopChars
				// "\r\n" the loop ends once the last two characters read are CR and LF.
				while ((!buffer.toString().endsWith(stopChars)) && ( endTime > System.currentTimeMillis() ))
				{
					int aChar = reader.read();
					if (aChar==-1) break;
					buffer.append((char)aChar);
				}
				
				// Stop characters are stripped only when they were actually found; if the deadline
				// or end of stream came first, the partial text is returned unchanged. Example:
				// "ABC\r\n" becomes "ABC".
				if (buffer.toString().endsWith(stopChars))
				for (int i=0;i<stopChars.length();i++)
					buffer.deleteCharAt(buffer.length()-1);
			}

			doLog(LOG_FINER,"Mensaje leido desde el socket: '" + buffer.toString() + "'");
			doLog(LOG_FINEST,"Longitud real del mensaje: " + buffer.length() + " caracteres" );

			return buffer;
		}
		catch ( IOException ioex )
		{
			doLogException( ioex , this.getClass().getName(), "readFromSocket( BufferedReader reader, String startChars, String stopChars )");
			throw ioex;
		}
	}//readFromSocket

	/**
	 * Returns 0 on success, and 1 when earlier processes failed, when the message cannot be
	 * located or when any step throws; exceptions are logged, not rethrown.
	 */
	public int execute(HashMap aContext, boolean errorFree) 
	{
		int result = 0;

		if (errorFree)
		{
			int msgLen, hdrLen, bodyLen, lenPos, lenLen;
			boolean includesHeader;
			String hdrStartChars, hdrStopChars, bodyStartChars, bodyStopChars;
			StringBuffer sbBody = new StringBuffer(), sbHeader = new StringBuffer();

			try
			{
				TxtMessage message = (TxtMessage) aContext.get( getMessageContextKey().trim() );
				Map headerMap = (Map)aContext.get(Constants.DAEMON_HEADER_INFO_MAP);
				// Values in the header info map, when present, replace the header length and the
				// length-field position and size configured on the message.
				if(headerMap!=null)
				{
					String headerSize = (String)headerMap.get(Constants.DAEMON_HEADER__HEADER_SIZE);
					if(headerSize!=null)
						message.getHeader().setLength(Integer.parseInt(headerSize));
					
					List messageLengthParameterList = (List)headerMap.get(Constants.DAEMON_HEADER__MESSAGE_LENGTH);
					if(messageLengthParameterList!=null)
					{
						message.getHeader().setMsgLengthPos(Integer.parseInt((String)messageLengthParameterList.get(Constants.DAEMON_HEADER_INFO__INIT_POSITION__POSITION)));
						message.getHeader().setMsgLengthLen(Integer.parseInt((String)messageLengthParameterList.get(Constants.DAEMON_HEADER_INFO__SIZE__POSITION)));
					}
				}

				msgLen = message.getLength();
				doLog(LOG_FINEST, "Longitud del mensaje a leer: " + String.valueOf( msgLen ) );

				hdrLen = message.getHeader().getLength();
				doLog(LOG_FINEST, "Longitud del header del mensaje a leer: " + String.valueOf( hdrLen ) );

				bodyLen = message.getBody().getLength();
				doLog(LOG_FINEST, "Longitud del body del mensaje a leer: " + String.valueOf( bodyLen ) );

				includesHeader = message.getHeader().getLengthIncludesHeader();
				doLog(LOG_FINEST, "La longitud que se leera del header incluye al mismo: " + String.valueOf( includesHeader ) );

				lenPos = message.getHeader().getMsgLengthPos();
				doLog(LOG_FINEST, "Posicion del header desde donde se lee la longitud del mensaje: " + String.valueOf( lenPos ) );

				lenLen = message.getHeader().getMsgLengthLen();
				doLog(LOG_FINEST, "Cantidad de caracteres del header que indican la longitud del mensaje: " + String.valueOf( lenLen ) );

				hdrStartChars = message.getHeader().getStartChars();
				doLog(LOG_FINEST, "Caracteres de inicio para el reconocimiendo del header(no incluidos en el mismo): '" + String.valueOf( hdrStartChars) + "'" );

				hdrStopChars = message.getHeader().getStopChars();
				doLog(LOG_FINEST, "Caracteres de parada para el reconocimiendo del header(no incluidos en el mismo): '" + String.valueOf( hdrStopChars) + "'" );

				bodyStartChars = message.getBody().getStartChars();
				doLog(LOG_FINEST, "Caracteres de inicio para el reconocimiendo del body(no incluidos en el mismo): '" + String.valueOf( bodyStartChars) + "'" );

				bodyStopChars = message.getBody().getStopChars();
				doLog(LOG_FINEST, "Caracteres de parada para el reconocimiendo del body(no incluidos en el mismo): '" + String.valueOf( bodyStopChars) + "'" );

				// The context entry is cast to SSLSocket, so a plain socket stored there fails the
				// cast and the process returns 1.
				if ( aContext.get( getSocketContextKey() ) != null )
					setServiceSocket( (SSLSocket)aContext.get( getSocketContextKey() ) );
				else
					throw new Exception("No se ha configurado el socket de lectura");

				// The same read timeout, in milliseconds, also bounds each blocking read.
				getServiceSocket().setSoTimeout(getReadTimeout());

				// Decoding uses the platform default charset, so every length here counts
				// characters, not bytes.
				BufferedReader reader = new BufferedReader( new InputStreamReader( getServiceSocket().getInputStream() ) );

				// Fixed-length message: header and body are read by their configured lengths. A
				// part whose length is 0 is not read and stays empty.
				if (msgLen>0)
				{
					if (hdrLen>0)
						sbHeader=readFromSocket(reader, hdrLen);
					if (bodyLen>0)
						sbBody=readFromSocket(reader, bodyLen);
				}
				else
				{
					// Variable-length message: the header is read by its length if one is set,
					// otherwise by its delimiters, otherwise it is left empty.
					if (hdrLen>0)
					{
						sbHeader = readFromSocket(reader, hdrLen);
					}
					else
					{
						// A stop string that is empty or only whitespace counts as no delimiter.
						if (!"".equals(hdrStopChars.trim()))
						{
							sbHeader = readFromSocket( reader,
									hdrStartChars,
									hdrStopChars 
							);
							// Recomputes the header length as it was on the wire, delimiters
							// included: start "<", text "0012" and stop ">" give 6.
							hdrLen = hdrStartChars.length()+sbHeader.length()+hdrStopChars.length();
						}
						else
						{
							sbHeader = new StringBuffer();
							hdrLen = 0;
							doLog(LOG_FINEST,"NO se ha leido HEADER para el mensaje");
						}
					}
					if (bodyLen>0)
						sbBody=readFromSocket(reader, bodyLen);
					else
					{
						// The body falls back the same way: its length, then its delimiters, then
						// a length taken from the header.
						if (!"".equals(bodyStopChars.trim()))
						{
							sbBody = readFromSocket( reader,
									bodyStartChars,
									bodyStopChars 
							);
							bodyLen = bodyStartChars.length()+sbBody.length()+bodyStopChars.length();
						}
						else
						{
							if ((lenPos>=0) && (lenLen>0) && (sbHeader!=null))
							{
								try
								{
									// Example: lenPos 2, lenLen 4 and header "AB0030XY" give
									// "0030", so bodyLen is 30; when the length includes the
									// header and hdrLen is 8, 22 characters are read.
									String strBodyLen = sbHeader.substring( lenPos, lenPos+lenLen ).trim();
									bodyLen = Integer.parseInt( strBodyLen );
									if (includesHeader)
										bodyLen -= hdrLen;
								}
								catch ( Exception ex )
								{
									// The parse failure reaches the outer catch, so the process
									// returns 1.
									doLog(LOG_WARNING, "No se pudo interpretar la longitud del mensaje a partir de los datos del header. Revise la configuración del mensaje");
									throw ex;
								}
								sbBody=readFromSocket(reader, bodyLen);
							}
							else
							{
								// With no way to find the body it stays empty and the result is 1,
								// yet the message is still updated below.
								doLog(LOG_WARNING,"No se pudo realizar la lectura del mensaje. Revise la configuración del mismo");
								result=1;
							}
						}
					}
				}

				// Lengths are written back so the message holds the values computed for this read,
				// delimiter lengths included.
				message.getHeader().setLength(hdrLen);
				message.getBody().setLength(bodyLen);
				message.getHeader().setValue(sbHeader.toString());
				message.getBody().setValue(sbBody.toString());
				
				// The socket is closed only when close-at-end is set; otherwise it stays open and
				// remains in the context for a later process.
				if ((this.isCloseAtEnd()) && (!getServiceSocket().isClosed()))
				{
					try
					{
						reader.close();
						getServiceSocket().close();
						doLog(LOG_FINEST,"El socket de lectura ha sido cerrado");
					}
					catch ( IOException ioex )
					{
						// A failure to close is only logged and does not change the result.
						doLog(LOG_INFO,"No se pudo cerrar el socket de lectura");
					}
				}
				else
				{
					doLog(LOG_FINEST,"El socket de permanecera abierto para su utilizacion");
				}

			}
			catch ( Exception ex )
			{
				doLogException(ex, this.getClass().getName(), "execute( HashMap aContext, boolean errorFree )");
				result = 1;
			}
		}
		else
		{
			doLog(LOG_WARNING, "No se pudo ejecutar el proceso " + this.getClass().getName() + " debido a errores anteriores");
			result=1;
		}

		return result;
	}//execute
}//TxtSSLSocketReader
