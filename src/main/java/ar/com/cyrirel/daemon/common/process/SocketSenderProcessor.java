/*
 * Writes the transaction text over a plain TCP socket to the server in the context's
 * ConfigParameter. It reuses the socket stored under "socket", or connects a new one and stores it
 * there for later processes, and records the sent text under "transactionMessage". The text comes
 * from getMessage: either the stored recovery message or the header, file content and optional
 * detail content.
 */
package ar.com.cyrirel.daemon.common.process;

import ar.com.cyrirel.common.utils.JDOMUtilities;
import ar.com.cyrirel.daemon.common.Constants;
import ar.com.cyrirel.daemon.common.config.ConfigParameter;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.HashMap;

import org.jdom.Element;

/**
 * Proceso para enviar mensaje por socket
 * 
 * 
 * 
 */

public class SocketSenderProcessor extends ar.com.cyrirel.common.service.process.Process {
	private String messageKey;

	@Override
	public void configure(Element element) throws Exception {
		try {
			super.configure(element);

			setMessageKey(JDOMUtilities.getParameter(element, "messageKey"));

		} catch (Exception e) {
			throw e;
		}

	}

	public int execute(HashMap aContext, boolean errorFree) {
		int hResult = 1;
		ConfigParameter configParameter = (ConfigParameter) aContext.get(Constants.DAEMON_CONFIG_PARAMTERS);

		if ((errorFree)) {
			doLog(LOG_FINER, "Iniciando " + getClass().getName());

			try {
				String message = getMessage(aContext);
				
				// An empty message sends nothing yet still returns 0.
				if ( message.length() > 0 ){

					Socket socket = (Socket) aContext.get("socket");
	
					BufferedWriter writer = null;
	
					if (socket == null) {
						SocketAddress sockaddr = null;
						InetAddress addr = InetAddress.getByName( configParameter.getServerIP() );
						sockaddr = new InetSocketAddress( addr, Integer.parseInt(configParameter.getServerPort()) );
						socket = new Socket();
						
						// Only the connect wait is bounded here; unlike SocketOpenerProcessor, no
						// read timeout is set on a socket created in this step.
						socket.connect( sockaddr, Integer.parseInt(configParameter.getServerTimeout()) );
						aContext.put("socket", socket);
					} 
					
					
					// Text is encoded with the platform default charset; the writer is not closed,
					// since closing it would close the socket kept in the context.
					writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
					
					writer.write(message);
					// flush is required because BufferedWriter holds the text until its buffer
					// fills.
					writer.flush();
					
					aContext.put("transactionMessage", message);
					doLog(LOG_INFO, "Mensaje enviado \n" + message + "\n");
				}				
				
				hResult = 0;
				doLog(LOG_FINER, getClass().getName() + " Terminado");
				
			} catch(ConnectException ce ){
				doLogException(ce, getClass().getName(), "execute( HashMap aContext, boolean errorFree )");
			} catch (IOException ioe) {
				doLogException(ioe, getClass().getName(), "execute( HashMap aContext, boolean errorFree )");
			} catch (Exception exc) {
				doLogException(exc, getClass().getName(), "execute( HashMap aContext, boolean errorFree )");
			}
		} else {
			doLog(LOG_INFO, "No se ha ejecutado el proceso " + getClass().getName()
					+ " debido a errores en procesos anteriores.");
		}
		return hResult;
	}

	private void setMessageKey(String messageKey) {
		this.messageKey = messageKey;
	}

	private String getMessageKey() {
		return messageKey;
	}
	
	private String getMessage( HashMap context ){
		StringBuffer msg = new StringBuffer();
		
		
		if ( getMessageKey().equals( "recoveryMessage" ) ){
			msg.append( (String)context.get( Constants.DAEMON_RECOVERY_MESSAGE ) );
		}else{			
			String headerValue = (String)context.get(Constants.DAEMON_HEADER_MESSAGE);
			// A null header value stays null and is skipped, as is an empty one.
			StringBuffer header = headerValue != null ? new StringBuffer(headerValue) : null;
			if ( header != null && header.length() > 0 ) {
				msg.append( header );
			}
			
			msg.append( context.get(Constants.DAEMON_FILE_CONTENT) );			
			ConfigParameter configParameter = (ConfigParameter) context.get(Constants.DAEMON_CONFIG_PARAMTERS);
			// Detail content is appended only for multi-file configurations; a missing
			// ConfigParameter throws NullPointerException, caught by execute with result 1.
			if ( ! configParameter.isSingleFile() ) {
				msg.append( context.get(Constants.DAEMON_FILE_DETAIL_CONTENT) );
			}
		}
		return msg.toString();
		
		
	}

}
