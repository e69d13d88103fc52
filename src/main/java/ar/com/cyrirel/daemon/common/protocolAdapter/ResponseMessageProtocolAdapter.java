/*
 * Reads the header value of the TxtMessage stored in the context under the configured messageKey.
 * Returns 0 when the read completes and 1 when an earlier step failed or the read threw. A thrown
 * exception is logged before returning. A missing message counts as success.
 */
package ar.com.cyrirel.daemon.common.protocolAdapter;

import ar.com.cyrirel.common.service.message.TxtMessage;
import ar.com.cyrirel.common.service.protocolAdapter.ProtocolAdapter;
import ar.com.cyrirel.common.utils.JDOMUtilities;
import ar.com.cyrirel.daemon.common.Constants;
import ar.com.cyrirel.daemon.common.config.ConfigParameter;

import java.util.HashMap;

import org.jdom.Element;

public class ResponseMessageProtocolAdapter extends ProtocolAdapter {

	private String messageKey;
	
	public ResponseMessageProtocolAdapter() {}

	public void configure(Element anElement) throws Exception {
		// Any exception from configuration is rethrown unchanged.
		try {
			super.configure(anElement);
			setMessageKey(JDOMUtilities.getParameter(anElement,"messageKey"));
		} catch(Exception e) {
			throw e;			
		}
	}
	
	public int execute(HashMap aContext, boolean errorFree) {
		int hResult = 1;
		ConfigParameter configParameter = (ConfigParameter) aContext.get(Constants.DAEMON_CONFIG_PARAMTERS);
		if (errorFree) {
			doLog(LOG_FINER,"Iniciando " + this.getClass().getName());			
			try {
				TxtMessage message = this.getMessage(aContext);
				// A null message skips the header read and still results in 0.
				if( message != null ) {
					message.getHeader().getValue();
				}
				hResult = 0;
				doLog(LOG_FINER,this.getClass().getName() + " Terminado");
			} catch(Exception e) {
				// hResult stays at its initial 1 here, marking the step as failed.
				doLogException(e,this.getClass().getName(),"execute( HashMap aContext, boolean errorFree )");
			}
		} else {
			hResult =1;
			doLog(LOG_INFO,"No se ha ejecutado el proceso " + this.getClass().getName() + " debido a errores en procesos anteriores.");
		}
		return hResult;
	}

	private void setMessageKey(String messageKey) {
		this.messageKey = messageKey;
	}

	private String getMessageKey() {
		return messageKey;
	}

	private TxtMessage getMessage(HashMap context) {
		return(TxtMessage)context.get( getMessageKey() );
	}
}
