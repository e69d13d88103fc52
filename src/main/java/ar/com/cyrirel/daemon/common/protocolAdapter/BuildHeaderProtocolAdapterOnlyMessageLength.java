/*
 * Sets the header of the TxtMessage stored in the context under the configured key, using only the
 * length of the file content. configure must run first, since it stores the key and the digit
 * count that execute reads. When an earlier step has failed, execute leaves the message alone and
 * returns 1.
 */
package ar.com.cyrirel.daemon.common.protocolAdapter;

import ar.com.cyrirel.common.service.message.TxtMessage;
import ar.com.cyrirel.common.service.protocolAdapter.ProtocolAdapter;
import ar.com.cyrirel.common.utils.JDOMUtilities;
import ar.com.cyrirel.daemon.common.Constants;
import ar.com.cyrirel.util.StringUtility;

import java.util.HashMap;

import org.jdom.Element;

/**
 * Writes only the file content length, zero-padded to messageLength digits, into the message
 * header. The body is left untouched. For example, 57 characters with messageLength 6 gives
 * "000057".
 */
public class BuildHeaderProtocolAdapterOnlyMessageLength extends ProtocolAdapter {

	public BuildHeaderProtocolAdapterOnlyMessageLength() {}
	
	private String messageContextKey;
	/**
	 * Digit count for the header, used as the padding width.
	 */
	private int messageLength;
	
	public void configure(Element anElement) throws Exception {
		super.configure(anElement);
		setMessageContextKey(JDOMUtilities.getAttribute(anElement, "messageContextKey"));		
		// A non-numeric messageLength fails configure with NumberFormatException.
		setMessageLength(Integer.parseInt( JDOMUtilities.getAttribute(anElement, "messageLength")));
	}
	
	/**
	 * Returns 0 after writing the header, or 1 without changes when errorFree is false.
	 */
	public int execute(HashMap aContext, boolean errorFree) {
		int execResult = 0;
		if (errorFree) {
			doLog(LOG_FINER,"Se ha iniciado el " + this.getClass().getName());
			// The entry must still be a StringBuffer. RecoveryRequestMessageProtocolAdapter stores
			// a String under this key, so running after it makes this cast fail.
			StringBuffer fileContent = (StringBuffer) aContext.get(Constants.DAEMON_FILE_CONTENT);
			// The length counts characters of the main content only, not any detail content.
			int headerSize = getMessageLength();
			((TxtMessage) aContext.get(getMessageContextKey())).getHeader().setValue(StringUtility.padLeft(Integer.toString(fileContent.length()),headerSize,'0'));
			execResult = 0;			
			doLog(LOG_FINER,"Se ha ejecutado el " + this.getClass().getName() + " en forma correcta");			
		} else {
			execResult = 1;
			doLog(LOG_INFO,"No se ha ejecutado el proceso " + this.getClass().getName() + " debido a errores en procesos anteriores.");
		}
		return execResult;
	}

	private void setMessageContextKey(String messageContextKey) {
		this.messageContextKey = messageContextKey;
	}

	private String getMessageContextKey() {
		return messageContextKey;
	}

	private void setMessageLength(int messageLength) {
		this.messageLength = messageLength;
	}

	private int getMessageLength() {
		return messageLength;
	}
}
