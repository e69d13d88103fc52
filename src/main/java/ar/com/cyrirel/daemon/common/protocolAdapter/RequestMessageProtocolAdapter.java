/*
 * Either sets the recovery flag inside a recovery message or appends configured end-of-file
 * characters to the outgoing content. configure chooses the mode: recovery mode only when the
 * messageKey parameter equals "recoveryMessage". In recovery mode, the flag's position and size
 * come from the header info map under DAEMON_HEADER_INFO_MAP, which BuildHeaderProtocolAdapter
 * publishes. That adapter must therefore have run earlier on the same context. Otherwise the EOF
 * characters go to the main content in single-file mode and to the detail content in other modes.
 */
package ar.com.cyrirel.daemon.common.protocolAdapter;

import ar.com.cyrirel.common.service.protocolAdapter.ProtocolAdapter;
import ar.com.cyrirel.common.utils.JDOMUtilities;
import ar.com.cyrirel.daemon.common.Constants;
import ar.com.cyrirel.daemon.common.config.ConfigParameter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

public class RequestMessageProtocolAdapter extends ProtocolAdapter {

	public RequestMessageProtocolAdapter() {}

	boolean isRecoveryMessage = false;
	
	String eofChars = "";

	public void configure(Element anElement) throws Exception {
		super.configure(anElement);
		isRecoveryMessage(JDOMUtilities.getParameter(anElement,"messageKey"));
		setEOFChars(JDOMUtilities.getParameter(anElement,"EOFChars"));
	}

	public int execute(HashMap aContext, boolean errorFree) {
		int execResult = 1;
		ConfigParameter configParameter = (ConfigParameter) aContext.get(Constants.DAEMON_CONFIG_PARAMTERS);
		if (errorFree) {
			doLog(LOG_FINER,"Se ha iniciado el " + this.getClass().getName());			
			if (isRecoveryMessage()) {
				String recoveryMessage = (String) aContext.get(Constants.DAEMON_RECOVERY_MESSAGE);
				// An empty recovery message is left as it is.
				if (recoveryMessage.length() != 0) {
					Map headerInfoMap = (Map) aContext.get(Constants.DAEMON_HEADER_INFO_MAP);
					List headerPrameterList = (List) headerInfoMap.get(Constants.DAEMON_HEADER__RECOVERY_FLAG);
					int initPosition = Integer.parseInt((String) headerPrameterList.get(Constants.DAEMON_HEADER_INFO__INIT_POSITION__POSITION));
					int size = Integer.parseInt((String) headerPrameterList.get(Constants.DAEMON_HEADER_INFO__SIZE__POSITION));
					StringBuffer newMessage = new StringBuffer(recoveryMessage);
					// For example, position 20 and size 1 turn the "0" written at index 20 into
					// "1"; a larger size collapses the span to that one character.
					aContext.put(Constants.DAEMON_RECOVERY_MESSAGE,newMessage.replace(initPosition,initPosition + size,"1").toString());
				}					
			} else {
				// append changes the buffer already in the context, so no put is needed.
				if (configParameter.isSingleFile()) {
					((StringBuffer) aContext.get(Constants.DAEMON_FILE_CONTENT)).append(getEOFChars());
				} else {
					((StringBuffer) aContext.get(Constants.DAEMON_FILE_DETAIL_CONTENT)).append(getEOFChars());
				}
			}
			execResult = 0;
			doLog(LOG_FINER,"Se ha ejecutado el " + this.getClass().getName() + " en forma correcta.");			
		} else {
			execResult = 1;
			doLog(LOG_INFO,"No se ha ejecutado el proceso " + this.getClass().getName() + " debido a errores en procesos anteriores.");
		}
		return execResult;
	}
	
	private boolean isRecoveryMessage(String parameter) {
		isRecoveryMessage = parameter.equals("recoveryMessage");
		return isRecoveryMessage;
	}

	private boolean isRecoveryMessage() {
		return isRecoveryMessage;
	}

	private String getEOFChars() {
		return eofChars;
	}

	private void setEOFChars(String eofChars) {
		if (eofChars == null) {
			eofChars = "";
		}
		// Decodes escaped angle brackets, so "&lt;EOF&gt;" becomes "<EOF>". A missing parameter
		// appends nothing.
		this.eofChars = eofChars.replace("&lt;","<").replace("&gt;",">");
	}
}
