/*
 * Marks a message as a recovery request by overwriting a flag span in the file content with "1".
 * configure reads the context key of the target message, the flag's start position and,
 * optionally, its size. execute copies the content buffer and replaces the span. It stores the
 * result as a String back under the file-content key and also sets it as the body of the
 * TxtMessage under the configured key. Empty content leaves the context unchanged.
 */
package ar.com.cyrirel.daemon.common.protocolAdapter;

import ar.com.cyrirel.common.service.message.TxtMessage;
import ar.com.cyrirel.common.service.protocolAdapter.ProtocolAdapter;
import ar.com.cyrirel.common.utils.JDOMUtilities;
import ar.com.cyrirel.daemon.common.Constants;

import java.util.HashMap;

import org.jdom.Element;

public class RecoveryRequestMessageProtocolAdapter extends ProtocolAdapter {

	private String recoveryRequestKey;
	private int recoveryFlagInitPosition = 0;
	/**
	 * Stays 1 unless recoveryFlagSize is configured and readable.
	 */
	private int recoveryFlagSize = 1;
	
	public RecoveryRequestMessageProtocolAdapter() {
		super();
	}
	
	public void configure(Element anElement) throws Exception {
		super.configure(anElement);
		setRecoveryRequestKey(JDOMUtilities.getAttribute(anElement, "recoveryRequestKey"));
		setRecoveryFlagInitPosition(JDOMUtilities.getParameterAsInt(anElement,"recoveryFlagInitPosition"));
		// Any failure reading recoveryFlagSize is ignored, so the default size of 1 is kept.
		try {
			setRecoveryFlagSize(JDOMUtilities.getParameterAsInt(anElement,"recoveryFlagSize"));
		} catch (Exception ex) {}
	}

	public int execute(HashMap aContext, boolean errorFree) {			
		int execResult = 1;
		if (errorFree) {
			doLog(LOG_FINER,"Se ha iniciado el " + this.getClass().getName());			
			StringBuffer recoveryMessage = (StringBuffer) aContext.get(Constants.DAEMON_FILE_CONTENT);
			if (recoveryMessage.length() != 0) {
				// The copy leaves the original buffer unchanged. Afterwards the file-content entry
				// holds a String, not a StringBuffer.
				StringBuffer newMessage = new StringBuffer(recoveryMessage);
				// The whole span becomes one "1": position 10 with size 1 replaces the character
				// at index 10, while size 3 replaces three characters and shortens the content by
				// two.
				aContext.put(Constants.DAEMON_FILE_CONTENT,newMessage.replace(getRecoveryFlagInitPosition(),getRecoveryFlagInitPosition() + getRecoveryFlagSize(),"1").toString());
				((TxtMessage) aContext.get(getRecoveryRequestKey())).getBody().setValue((String) aContext.get(Constants.DAEMON_FILE_CONTENT));
			}	
			execResult = 0;
			doLog(LOG_FINER,"Se ha ejecutado el " + this.getClass().getName() + " en forma correcta.");
		} else {
			execResult = 1;
			doLog(LOG_INFO,"No se ha ejecutado el proceso " + this.getClass().getName() + " debido a errores en procesos anteriores.");
		}
		return execResult;
	}

	private int getRecoveryFlagInitPosition() {
		return recoveryFlagInitPosition;
	}

	private void setRecoveryFlagInitPosition(int recoveryFlagInitPosition) {
		this.recoveryFlagInitPosition = recoveryFlagInitPosition;
	}

	private int getRecoveryFlagSize() {
		return recoveryFlagSize;
	}

	private void setRecoveryFlagSize(int recoveryFlagSize) {
		this.recoveryFlagSize = recoveryFlagSize;
	}

	private String getRecoveryRequestKey() {
		return recoveryRequestKey;
	}

	private void setRecoveryRequestKey(String recoveryRequestKey) {
		this.recoveryRequestKey = recoveryRequestKey;
	}
}
