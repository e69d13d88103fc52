/*
 * Checks that an FTP server accepts a login, returning 0 from execute when it does and 1
 * otherwise. configure reads host, port, user and password from the process element. execute then
 * connects with Apache Commons Net, logs in and disconnects, so no connection is kept between
 * runs.
 */
package ar.com.cyrirel.daemon.common.process;

import ar.com.cyrirel.common.utils.JDOMUtilities;

import java.io.IOException;
import java.net.ConnectException;
import java.util.HashMap;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPConnectionClosedException;
import org.jdom.Element;

/**
 * Proceso para validar el acceso por FTP
 * 
 */

public class FTPValidateProcess extends ar.com.cyrirel.common.service.process.Process {
	
	private String host = "";
	/**
	 * Default FTP control port, kept when the "port" parameter is missing or empty.
	 */
	private int port = 21;
	private String user = "";
	private String password = "";
	
	@Override
	public void configure(Element element) throws Exception {
		try {
			super.configure(element);
			
			setHost( JDOMUtilities.getParameter( element, "host" ) );
			String port=JDOMUtilities.getParameter( element, "port" );
			// A non-numeric port makes Integer.parseInt throw NumberFormatException, which
			// configure rethrows.
			if ( port !=null && ! port.equals("") ){
				setPort( Integer.parseInt( port ) );
			}
			setUser( JDOMUtilities.getParameter( element, "user" ) );
			setPassword( JDOMUtilities.getParameter( element, "pass" ) );
			
		} catch (Exception e) {
			throw e;
		}

	}

	/**
	 * Returns 0 only when loginOk ends true; when errorFree is false it only logs and returns 1.
	 */
	public int execute( HashMap aContext, boolean errorFree) {
		int hResult = 1;

		if ((errorFree)) {
			doLog(LOG_FINER, "Iniciando " + getClass().getName());

			FTPClient ftpClient = new FTPClient();
			boolean loginOk = false;
			
			try {
				
				// A null host skips the connection entirely and counts as success.
				if ( getHost()!= null){
					ftpClient.connect( getHost(), getPort() );
					// login returns false on rejected credentials, leaving loginOk false and the
					// result 1.
					if(ftpClient.login( getUser(), getPassword())){
						loginOk = true;
					}
				}else{
					loginOk = true;
				}
				doLog(LOG_FINER, getClass().getName() + " Terminado");
			}catch( ConnectException ce ){
				
				doLog(LOG_WARNING, "FTP ConnectException");
				doLogException( ce, getClass().getName(), "execute( HashMap aContext, boolean errorFree )" );
				loginOk = false;
				
			}catch ( FTPConnectionClosedException e ){
				
				// Una conexion cerrada por el servidor se considera un login valido
				doLog(LOG_WARNING, "login --- ftp OK");
				
				loginOk = true;
				
			}catch (IOException e) {
				
				doLog(LOG_WARNING, "ftp IOException " + getClass().getName());
				loginOk = false;
				
			} catch (Exception exc) {
				// Any other exception leaves loginOk false, so the result is 1.
				doLogException(exc, getClass().getName(), "execute( HashMap aContext, boolean errorFree )");
			}
			// Runs after every path through the try block; errors while disconnecting are ignored
			// so they cannot change the result.
			try {
				if (ftpClient.isConnected())
					ftpClient.disconnect();
			} catch (IOException e) {
			}
			if (loginOk) {
				hResult = 0;
			}
		} else {
			doLog(LOG_INFO, "No se ha ejecutado el proceso " + getClass().getName()
					+ " debido a errores en procesos anteriores.");
		}
		return hResult;
	}

	void setHost( String iP){
		host = iP;
	}
	String getHost( ){
		return host;
	}
	
	void setPort( int port ){
		this.port = port;
	}
	int getPort(){
		return port;
	}
	
	private void setUser( String user ){
		this.user = user;
	}
	private String getUser() {
		return user;
	}
	private void setPassword( String password ){
		this.password = password;
	}
	private String getPassword(){
		return password;
	}
}
