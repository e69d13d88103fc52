/*
 * Decides whether a reversal sent to the server was resolved, by reading a flag field out of the
 * server's response. execute takes the response message under the second configured key, the
 * pending recovery file and a header layout map from the shared context. When the flag reads "1"
 * it deletes the recovery file and returns 0; with no recovery file it also returns 0.
 */
package ar.com.cyrirel.daemon.common.process;

import ar.com.cyrirel.common.service.message.TxtMessage;
import ar.com.cyrirel.common.utils.JDOMUtilities;
import ar.com.cyrirel.daemon.common.Constants;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

/**
 * Proceso para evaluar la respuesta a un reverso
 * 
 * 
 * 
 */

public class RecoveryEvaluatorProcess extends ar.com.cyrirel.common.service.process.Process {
	private String recoveryRequestKey;
	private String recoveryResponseKey;
	private String recoverySuccessfullyKey;

	@Override
	public void configure(Element element) throws Exception {
		try {
			super.configure(element);

			// Parameters are taken by order, not by name: fewer than three children make get throw
			// IndexOutOfBoundsException, and a missing parameters element gives
			// NullPointerException; both are rethrown.
			List parametersList = element.getChild("parameters").getChildren("parameter");
			Element e;

			e = (Element) parametersList.get(0);
			setRecoveryRequestKey(JDOMUtilities.getAttribute(e, "value"));

			e = (Element) parametersList.get(1);
			setRecoveryResponseKey(JDOMUtilities.getAttribute(e, "value"));

			e = (Element) parametersList.get(2);
			setRecoverySuccessfullyKey(JDOMUtilities.getAttribute(e, "value"));

		} catch (Exception e) {
			throw e;
		}

	}

	public int execute(HashMap aContext, boolean errorFree) {
		int hResult = 1;

		// The incoming errorFree flag is overwritten, so this process runs even after earlier
		// processes failed.
		errorFree = true;
		if ((errorFree)) {
			doLog(LOG_FINER, "Iniciando " + getClass().getName());

			try {
				TxtMessage responseMessage = (TxtMessage) aContext.get(getRecoveryResponseKey());
				File recoveryFile = (File) aContext.get(Constants.DAEMON_RECOVERY_FILE);

				// No recovery file in the context means there is nothing to reverse, so the step
				// succeeds.
				if (recoveryFile != null) {

					Map headerInfoMap = (Map) aContext.get(Constants.DAEMON_HEADER_INFO_MAP);

					List headerPrameterList = (List) headerInfoMap.get(Constants.DAEMON_HEADER__RECOVERY_FLAG);

					// The layout list holds each field's start and size as strings; for example
					// start 10 and size 1 selects the single character at index 10 of the response
					// value.
					int initPosition = Integer.parseInt((String) headerPrameterList.get(Constants.DAEMON_HEADER_INFO__INIT_POSITION__POSITION));
					int size = Integer.parseInt((String) headerPrameterList.get(Constants.DAEMON_HEADER_INFO__SIZE__POSITION));

					// A response shorter than initPosition + size throws
					// StringIndexOutOfBoundsException, caught below, leaving the result 1.
					if (responseMessage.getValue().substring(initPosition, initPosition + size).equals("1")) {
						doLog(LOG_FINER, getClass().getName() + " Ha podido procesar de forma exitosa el reverso");
						// A failed delete is only logged; the result is still 0 because the server
						// confirmed the reversal.
						if (!recoveryFile.delete()) {
							doLog(LOG_FINER, getClass().getName() + " No ha podido borrar el archivo de reverso");
						}
						hResult = 0;
					} else {
						doLog(LOG_FINER, getClass().getName()
								+ " NO ha podido procesar de forma exitosa el reverso, la marca no indica resolucion del mismo en el servidor");
					}
				} else {
					hResult = 0;
				}

				doLog(LOG_FINER, getClass().getName() + " Terminado");

			} catch (Exception exc) {
				doLogException(exc, getClass().getName(), "execute( HashMap aContext, boolean errorFree )");
			}
		} else {
			doLog(LOG_INFO, "No se ha ejecutado el proceso " + getClass().getName()
					+ " debido a errores en procesos anteriores.");
		}
		return hResult;
	}

	private void setRecoveryRequestKey(String messageKey) {
		this.recoveryRequestKey = messageKey;
	}

	private String getRecoveryRequestKey() {
		return recoveryRequestKey;
	}

	private void setRecoveryResponseKey(String responseRequestKey) {
		this.recoveryResponseKey = responseRequestKey;
	}

	private String getRecoveryResponseKey() {
		return recoveryResponseKey;
	}

	private void setRecoverySuccessfullyKey(String recoverySuccessfullyKey) {
		this.recoverySuccessfullyKey = recoverySuccessfullyKey;
	}

	private String getRecoverySuccessfullyKey() {
		return recoverySuccessfullyKey;
	}
}
