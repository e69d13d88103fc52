/*
 * Makes sure a plain TCP socket to the configured server sits in the shared context under the
 * configured socketKey, so later processes can write and read on it. An existing socket under that
 * key is reused; otherwise one is connected and stored.
 */
package ar.com.cyrirel.daemon.common.process;

import ar.com.cyrirel.common.utils.JDOMUtilities;
import ar.com.cyrirel.daemon.common.Constants;
import ar.com.cyrirel.daemon.common.config.ConfigParameter;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.HashMap;

import org.jdom.Element;

/**
 * Proceso para abrir socket
 * 
 * 
 * 
 */

public class SocketOpenerProcessor extends ar.com.cyrirel.common.service.process.Process {
	private String socketKey;

	@Override
	public void configure(Element element) throws Exception {
		try {
			super.configure(element);
			setSocketKey( JDOMUtilities.getAttribute(element, "socketKey") );
			// Marks the process configured only after socketKey has been read; a failure above
			// skips this and rethrows.
			setConfigured( true );
			
		} catch (Exception e) {
			throw e;
		}

	}

	/**
	 * Returns 0 when a socket is available and 1 on any exception or when errorFree is false.
	 */
	public int execute(HashMap aContext, boolean errorFree) {
		int hResult = 1;

		ConfigParameter configParameter =(ConfigParameter) aContext.get(Constants.DAEMON_CONFIG_PARAMTERS);
		if ((errorFree)) {
			doLog(LOG_FINER, "Iniciando " + getClass().getName());

			try {
			Socket socket = (Socket) aContext.get( getSocketKey() );

				
				//Si no hay una conexion existente crea una nueva.
				if ( socket == null ){
					
					SocketAddress sockaddr = null;
					InetAddress addr = InetAddress.getByName( configParameter.getServerIP() );
					sockaddr = new InetSocketAddress( addr, Integer.parseInt(configParameter.getServerPort()) );
					socket = new Socket();
				
					// The same millisecond value bounds both connect and each later read; for
					// example "5000" waits up to five seconds for each.
					int timeoutMili = Integer.parseInt( configParameter.getServerTimeout() );
				
					socket.connect( sockaddr, timeoutMili );
					socket.setSoTimeout( timeoutMili );
					aContext.put(getSocketKey(), socket );
				}

				// Logged on both paths, including when an existing socket was reused.
				doLog( LOG_INFO, "Socket IP=" + configParameter.getServerIP() + " port=" + configParameter.getServerPort() + " abierto "  );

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
	
	private void setSocketKey(String socketKey) {
		this.socketKey = socketKey;
	}

	private String getSocketKey() {
		return socketKey;
	}

}
