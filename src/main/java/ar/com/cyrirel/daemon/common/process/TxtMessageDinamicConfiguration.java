package ar.com.cyrirel.daemon.common.process;

import ar.com.cyrirel.common.service.message.TxtMessage;
import ar.com.cyrirel.daemon.common.Constants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

/**
 * Parametros :
 * 
 * <code>
 * <parameters>
 * 	<parameter value="PLSMessage"/><br/>
 * </parameters>
 * </code>
 */
public class TxtMessageDinamicConfiguration extends ar.com.cyrirel.common.service.process.Process {

	/**
	 * Context keys in configuration order. Each must name a TxtMessage held in the context when
	 * execute runs.
	 */
	private ArrayList messageKeyList = new ArrayList();
	  
	/**
	 * Permite realizar la configuracion desde un objeto <code>Element</code>.
	 * 
	 * @param processElement El <code>Element</code> donde estan los parametros
	 *        para configurar el proceso.
	 * @throws Exception Si no puede obtener el valor de alguno de los parametros, o
	 *         fallo algo en la configuracion
	 */
	@Override
	public void configure(Element processElement) throws Exception {
		try {   
			super.configure(processElement);   
			Iterator messageKeys = processElement.getChild("parameters").getChildren("parameter").iterator();

			Element keyValue = null;
			while ( messageKeys.hasNext() ) {
				keyValue = (Element) messageKeys.next();
				// A parameter without a value attribute throws NullPointerException, which
				// configure rethrows.
				messageKeyList.add(keyValue.getAttribute("value").getValue());
			}
			
		} catch (Exception ex) {
			throw ex;
		}    
	}

	/**
	 * Ejecuta el proceso. En el caso de no haber cargado al context la configuracion con todos los parametros dinamicos,
	 * se utilizaran los parametros por defecto.
	 */
	public int execute(HashMap aContext, boolean errorFree) {
		// Stays 1 when errorFree is false or any step below throws. The exception is discarded.
		int hResult = 1;  
		try {
			if ( errorFree ) {  
				Map headerInfoMap = (Map) aContext.get(Constants.DAEMON_HEADER_INFO_MAP);
				if ( headerInfoMap != null ) { 
					// Carga en la configuracion el tamaño del header
					String headerSize = (String) headerInfoMap.get(Constants.DAEMON_HEADER__HEADER_SIZE);
					// Carga los parametros para obtener la longitud total del mensaje.
					List messageLengthParameterList = (List) headerInfoMap.get(Constants.DAEMON_HEADER__MESSAGE_LENGTH);
			  
					// A key with no TxtMessage, or a non-numeric value, aborts the loop. Messages
					// already updated keep their new header values.
					for ( int keyIndex = 0; keyIndex < messageKeyList.size(); keyIndex++) {
						if ( headerSize != null ) {
							((TxtMessage) aContext.get(messageKeyList.get(keyIndex))).getHeader().setLength(Integer.parseInt(headerSize));	
						}
						// Positions 1 and 2 of the list hold the offset and length. Position 0 is
						// not read here.
						if ( messageLengthParameterList != null ) { 
							((TxtMessage) aContext.get(messageKeyList.get(keyIndex))).getHeader().setMsgLengthPos( Integer.parseInt( (String) messageLengthParameterList.get(Constants.DAEMON_HEADER_INFO__INIT_POSITION__POSITION)));
							((TxtMessage) aContext.get(messageKeyList.get(keyIndex))).getHeader().setMsgLengthLen( Integer.parseInt( (String) messageLengthParameterList.get(Constants.DAEMON_HEADER_INFO__SIZE__POSITION)));
						}
					} 
				}
				// A missing header map still counts as success, and the messages keep their
				// current header settings.
				hResult = 0;
			}
		} catch (Exception ex) {
			doLogException(ex, this.getClass().getName(), "execute(HashMap aContext, boolean errorFree)");
		}
		return hResult;
	}
}
