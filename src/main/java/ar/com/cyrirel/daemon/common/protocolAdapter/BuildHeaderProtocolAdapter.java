/*
 * Builds a fixed-width text header from configured fields and puts it in front of the body of a
 * message held in the shared context map. configure reads each parameter element's name, start
 * position, size and optional value into a list. It indexes that list both by start position, in
 * sorted order, and by name, and records the total header size. execute walks the fields in
 * ascending start position and fills each one from file contents, file names or fixed values taken
 * from the context. It then stores the header and the by-name map back into the context for later
 * adapters, so configure must run before execute.
 */
package ar.com.cyrirel.daemon.common.protocolAdapter;

import ar.com.cyrirel.common.service.message.TxtMessage;
import ar.com.cyrirel.common.service.protocolAdapter.ProtocolAdapter;
import ar.com.cyrirel.common.utils.JDOMUtilities;
import ar.com.cyrirel.daemon.common.Constants;
import ar.com.cyrirel.daemon.common.config.ConfigParameter;
import ar.com.cyrirel.util.StringUtility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

import org.jdom.Element;

public class BuildHeaderProtocolAdapter extends ProtocolAdapter {

	public BuildHeaderProtocolAdapter() {}
	
	/**
	 * Field lists keyed by Integer start position, so execute emits fields in ascending position
	 * order; a second field with the same start position replaces the first.
	 */
	TreeMap headerMap = new TreeMap();
	/**
	 * The same field lists keyed by field name, plus the total header size as a String; it is
	 * published to the context so later adapters can look up a field's position and size.
	 */
	HashMap headerParameterNameMap = new HashMap();
	private String messageContextKey;
	
	public void configure(Element anElement) throws Exception {
		super.configure(anElement);
		setMessageContextKey(JDOMUtilities.getAttribute(anElement, "messageContextKey"));		
		Element element = anElement.getChild("parameters");
		Iterator paramterIterator = element.getChildren("parameter").iterator();
		while (paramterIterator.hasNext()) {
			element = (Element) paramterIterator.next();
			ArrayList parameterValues = new ArrayList();
			parameterValues.add(element.getAttribute("name").getValue());
			parameterValues.add(element.getAttribute("initPosition").getValue());
			parameterValues.add(element.getAttribute("size").getValue());			
			// The value is read only when the element has exactly four attributes; otherwise the
			// list holds just name, position and size.
			if (element.getAttributes().size() == 4) {
				parameterValues.add(element.getAttribute("value").getValue());
			}
			// A non-numeric initPosition throws NumberFormatException out of configure.
			headerMap.put(new Integer((String) parameterValues.get(Constants.DAEMON_HEADER_INFO__INIT_POSITION__POSITION)),parameterValues);
			headerParameterNameMap.put((String) parameterValues.get(Constants.DAEMON_HEADER_INFO__NAME__POSITION),parameterValues);
		}
		// total header size = start position of the last field plus its size
		Integer key = (Integer) headerMap.lastKey();
		int size = Integer.parseInt( (String) ((List) headerMap.get(key)).get(Constants.DAEMON_HEADER_INFO__SIZE__POSITION));
		int initPosition = key.intValue();
		// For example, a last field at position 40 with size 12 stores "52". With no parameter
		// elements, lastKey throws NoSuchElementException.
		headerParameterNameMap.put(Constants.DAEMON_HEADER__HEADER_SIZE,Integer.toString(initPosition + size));
	}
	
	/**
	 * Returns 0 after building the header, or 1 without touching the context when an earlier step
	 * failed.
	 */
	public int execute(HashMap aContext, boolean errorFree) {
		int execResult = 0;
		ConfigParameter configParameter = (ConfigParameter) aContext.get(Constants.DAEMON_CONFIG_PARAMTERS);
		if (errorFree) {
			doLog(LOG_FINER,"Se ha iniciado el " + this.getClass().getName());
			StringBuffer fileContent	   = (StringBuffer) aContext.get(Constants.DAEMON_FILE_CONTENT);
			String fileName			   = (String) aContext.get(Constants.DAEMON_FILE_NAME);
			StringBuffer detailFileContent = (StringBuffer) aContext.get(Constants.DAEMON_FILE_DETAIL_CONTENT);
			String fileDetailName 	   = (String) aContext.get(Constants.DAEMON_FILE_DETAIL_NAME);
			StringBuffer headerStringBuffer = new StringBuffer();
			String headerName = "";
			int headerSize = 0;
			Integer headerkey = null;
			List headerList = null;
			Iterator headerkeys = headerMap.keySet().iterator();
			while (headerkeys.hasNext()) {
				headerkey = (Integer) headerkeys.next();
				headerList = (List) headerMap.get(headerkey);
				headerName = (String) headerList.get(Constants.DAEMON_HEADER_INFO__NAME__POSITION);
				headerSize = Integer.parseInt((String) headerList.get(Constants.DAEMON_HEADER_INFO__SIZE__POSITION));
				// The configured literal value is appended as is, with no padding to the field
				// size.
				if (headerName.equals(Constants.DAEMON_HEADER__PROTOCOL)) {
					headerStringBuffer.append((String) headerList.get(Constants.DAEMON_HEADER_INFO__VALUE__POSITION));
				} else if (headerName.equals(Constants.DAEMON_HEADER__MESSAGE_LENGTH)) {
					// In single-file mode the length counts only the main content; otherwise both
					// contents are added, so 120 and 80 characters give "200" before left padding
					// with '0' to the field size.
					if (configParameter.isSingleFile()) {
						headerStringBuffer.append(StringUtility.padLeft(Integer.toString(fileContent.length()),headerSize,'0'));
					} else {
						headerStringBuffer.append(StringUtility.padLeft(Integer.toString(fileContent.length() + detailFileContent.length()),headerSize,'0'));
					}
				} else if (headerName.equals(Constants.DAEMON_HEADER__FILE_CONTENT_LENGTH)) {
					headerStringBuffer.append(StringUtility.padLeft(Integer.toString(fileContent.length()),headerSize,'0'));
				} else if (headerName.equals(Constants.DAEMON_HEADER__FILE_DETAIL_CONTENT_LENGTH)) {
					headerStringBuffer.append(StringUtility.padLeft(Integer.toString(detailFileContent.length()),headerSize,'0'));
				} else if (headerName.equals(Constants.DAEMON_HEADER__FILE_NAME)) {
					// Names are padded on the right with spaces, while lengths are padded on the
					// left with zeros.
					headerStringBuffer.append(StringUtility.padRigth(fileName,headerSize,' '));
				} else if (headerName.equals(Constants.DAEMON_HEADER__FILE_DETAIL_NAME)) {
					headerStringBuffer.append(StringUtility.padRigth(fileDetailName,headerSize,' '));
				} else if (headerName.equals(Constants.DAEMON_HEADER__RECOVERY_FLAG)) {
					// The recovery flag is always written as a single "0"; recovery adapters later
					// overwrite this position with "1" using the size recorded in the by-name map.
					headerStringBuffer.append("0");
				} else if (headerName.equals("systemTrace")) {
					String tempFileName = "";
					try {
						// The split is on a literal dot. A name made only of dots yields an empty
						// array, so [0] throws and the whole name is used instead.
						tempFileName = fileName.split("\\.")[0];
					} catch (Exception ex) {
						tempFileName = fileName;
					}
					// Takes the last 12 characters of the name before its first dot. For example,
					// "AB000000000123.txt" gives "000000000123". A shorter name is taken whole.
					headerStringBuffer.append(StringUtility.padLeft(tempFileName.substring(Math.max(0, tempFileName.length() - 12),tempFileName.length()),headerSize,'0'));
				}
			}
			// The context must hold a TxtMessage under messageContextKey; its current body follows
			// the header.
			String messageBody = headerStringBuffer.toString() + ((TxtMessage) aContext.get(getMessageContextKey())).getBody().getValue();
			((TxtMessage) aContext.get(getMessageContextKey())).getBody().setValue(messageBody);
			// The header alone is also kept so later steps can log or reuse it without parsing the
			// body.
			aContext.put(Constants.DAEMON_HEADER_MESSAGE,headerStringBuffer.toString());
			doLog(LOG_INFO,"Cabecera generada ->" + ((String) aContext.get(Constants.DAEMON_HEADER_MESSAGE)) + "<-");
			aContext.put(Constants.DAEMON_HEADER_INFO_MAP,headerParameterNameMap);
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
}
