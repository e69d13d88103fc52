/*
 * Sends the transaction text over a TLS socket to the server named in the ConfigParameter held in
 * the context. configure stores the message key and points the key store and trust store system
 * properties at a "keystore" file under the global confPath, for the default SSLSocketFactory used
 * in execute. execute reuses a socket left under "socket" in the context or opens and stores one,
 * so later processes share the connection, and records the sent text under "transactionMessage".
 */
package ar.com.cyrirel.daemon.common.process;

import ar.com.cyrirel.common.global.GlobalContext;
import ar.com.cyrirel.common.utils.JDOMUtilities;
import ar.com.cyrirel.daemon.common.Constants;
import ar.com.cyrirel.daemon.common.config.ConfigParameter;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.util.HashMap;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.jdom.Element;

/**
 * Proceso para enviar mensaje por socket seguro
 * 
 * 
 * 
 */

public class SSLSocketSenderProcessor extends ar.com.cyrirel.common.service.process.Process {
	private String messageKey;

	@Override
	public void configure(Element element) throws Exception {
		try {
			super.configure(element);

			setMessageKey(JDOMUtilities.getParameter(element, "messageKey"));
			
			// These are system properties, so they are shared by the whole JVM rather than held
			// per process instance.
			String certificatesPath = (String) GlobalContext.get("confPath") + File.separator + "keystore";
			System.setProperty("javax.net.ssl.keyStore", certificatesPath);
		    System.setProperty("javax.net.ssl.keyStorePassword","KEYSTORE_PASSWORD");
		    System.setProperty("javax.net.ssl.trustStore", certificatesPath);
		    System.setProperty("javax.net.ssl.trustStorePassword","KEYSTORE_PASSWORD");		    
		    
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
					
					// The cast requires any socket already under "socket" to be an SSLSocket; a
					// plain Socket there raises ClassCastException, caught below with result 1.
					SSLSocket socket = (SSLSocket) aContext.get("socket");
					DataOutputStream writer = null;
	
					if (socket == null) {
						SSLSocketFactory socketFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
						socket = (SSLSocket) socketFactory.createSocket(configParameter.getServerIP(), Integer.parseInt(configParameter.getServerPort()));
						// The value is in milliseconds and bounds each blocking read on the
						// socket.
						socket.setSoTimeout(Integer.parseInt( configParameter.getServerTimeout() ));
						aContext.put("socket", socket);
					} 
							
					writer = new DataOutputStream(socket.getOutputStream());
					
				    // getBytes uses the platform default charset; the stream is left open so the
				    // stored socket stays usable.
				    writer.write(message.getBytes());	
					writer.flush();
					
					aContext.put("transactionMessage", message );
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
	
	/**
	 * Builds the text to send: the stored recovery message for the "recoveryMessage" key,
	 * otherwise header, file content and, unless the configuration is single-file, the detail
	 * content. A null messageKey throws NullPointerException, which execute catches as result 1.
	 */
	private String getMessage( HashMap context ){
		StringBuffer msg = new StringBuffer();
		
		
		if ( getMessageKey().equals( "recoveryMessage" ) ){
			msg.append( (String)context.get( Constants.DAEMON_RECOVERY_MESSAGE ) );
		}else{

			// BuildHeaderProtocolAdapter leaves the header as a String under this key.
			String header = (String)context.get(Constants.DAEMON_HEADER_MESSAGE);
			if ( header != null && header.length() > 0 ) {
				msg.append( header );
			}
			
			// StringBuffer.append of a null object appends the text "null", so a missing content
			// entry still yields a non-empty message.
			msg.append( context.get(Constants.DAEMON_FILE_CONTENT) );
			ConfigParameter configParameter = (ConfigParameter) context.get(Constants.DAEMON_CONFIG_PARAMTERS);
			if ( ! configParameter.isSingleFile() ) {
				msg.append( context.get(Constants.DAEMON_FILE_DETAIL_CONTENT) );
			}
		}
		return msg.toString();
	}

}
