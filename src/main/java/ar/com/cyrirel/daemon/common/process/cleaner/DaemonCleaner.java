/*
 * Clears per-file state from the shared context map so the next pass of the flow starts empty.
 * configure keeps the parameter elements, and execute first removes a fixed set of known keys. It
 * then walks those elements in order and acts on the context key named by each element's value
 * attribute, according to its name attribute.
 */
package ar.com.cyrirel.daemon.common.process.cleaner;

import ar.com.cyrirel.common.service.message.TxtMessage;
import ar.com.cyrirel.common.service.process.cleaner.Cleaner;
import ar.com.cyrirel.daemon.common.Constants;

import java.net.Socket;
import java.util.HashMap;
import java.util.List;

import org.jdom.Element;

public class DaemonCleaner extends Cleaner {

	/**
	 * Raw parameter elements; the name and value attributes are only read when execute runs.
	 */
	private List keysToClean;

	/**
	 * Configura cada uno de los parameters del proceso, especificados en la configuracion
	 * 
	 */
	@Override
	public void configure(Element cleanerElement) throws Exception {
		try {
			super.configure(cleanerElement);
			 
			setKeysToClean( cleanerElement.getChild("parameters").getChildren( "parameter" ) );
		} catch ( Exception ex ) {
			throw ex;
		}
	}
	
	/**
	 * Ejecuta la limpieza de contextos
	 */
	public int execute(HashMap aContext, boolean errorFree) {
		doLog( LOG_FINER, "Iniciando " + this.getClass().getName() );
		aContext.remove( Constants.DAEMON_FILE_DETAIL_NAME );
		aContext.remove( Constants.DAEMON_HEADER_MESSAGE );
		aContext.remove( Constants.DAEMON_FILE_CONTENT );
		aContext.remove( Constants.DAEMON_FILE_DETAIL_CONTENT );
		aContext.remove( Constants.DAEMON_FILE_NAME );
		aContext.remove( Constants.DAEMON_RECOVERY_MESSAGE );
		aContext.remove( Constants.DAEMON_FILE );
		aContext.remove( Constants.DAEMON_RECOVERY_FILE );
		aContext.remove( Constants.DAEMON_DISPATCHER_FILE_NAME );
		aContext.remove( Constants.DAEMON_TERMINAL_ID );
		aContext.remove( Constants.DAEMON_FLOW__EXITS_RECOVERY  );
		aContext.remove( Constants.DAEMON_FLOW__RECOVERY_SEND_OK );
		aContext.remove( Constants.DAEMON_FLOW__FTP_OK );
		aContext.remove( Constants.DAEMON_FLOW__RECOVERY_PROCESS_OK );
		aContext.remove( Constants.DAEMON_FLOW__TRANSACTION_SEND_OK );
		
		for ( int index = 0 ; index < getKeysToClean().size() ; index++ ) {
			Element keyValue = (Element) getKeysToClean().get( index );
			String name = keyValue.getAttribute("name").getValue();
			String value = keyValue.getAttribute("value").getValue();
			
			// Names are matched exactly; an element whose name is not socket, message or delete is
			// skipped.
			if ( name.equals("socket") ) {
				Socket socket = (Socket) aContext.get( value );
				// A close failure is swallowed so that the key is still removed below.
				try {
					socket.close();
				} catch ( Exception ex ) { 
				
				}
				aContext.remove( value );			 
			} else if ( name.equals("message" ) ) {
				// The message object stays in the context for reuse; only its body and header text
				// are emptied.
				TxtMessage message = (TxtMessage) aContext.get( value );
				message.getBody().setValue("");
				message.getBody().setLength(0);
				message.getHeader().setValue("");
			} else if ( name.equals("delete") ) {
				aContext.remove( value );
			}
		}
		doLog( LOG_FINER, "Finalizado " + this.getClass().getName() );
 		// Always returns 0 and never checks errorFree, so cleanup runs even after earlier
 		// failures.
 		return 0;
	}

	private void setKeysToClean(List list) {
		keysToClean = list;
	}

	private List getKeysToClean() {
		return keysToClean;
	}

}
