/*
 * Holds four string attributes of a transaction-info record and converts them to and from a JDOM
 * trx_info element. setFromXML reads a trx_info child of the element it is given, while
 * getAsXMLElement returns a bare trx_info element, so the output must be wrapped in a parent
 * before it can be read back.
 */
package ar.com.cyrirel.common.service.message;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

public class TrxInfoMessage {

    /**
     * Names both the element built by getAsXMLElement and the child that setFromXML looks up.
     */
    private final static String MESSAGE_ROOT_ELEMENT = "trx_info";

    private String serviceName;
    private String trxType;
    private String stateCode;
    private String errorCode;

    public TrxInfoMessage() {
    }

    /**
     * Pass the parent of the trx_info element, not the trx_info element itself.
     */
    public TrxInfoMessage(Element messageElement) {
	setFromXML(messageElement);
    }

    public String getErrorCode() {
	return errorCode;
    }

    public void setErrorCode(String errorCode) {
	this.errorCode = errorCode;
    }

    public String getServiceName() {
	return serviceName;
    }

    public void setServiceName(String serviceName) {
	this.serviceName = serviceName;
    }

    public String getStateCode() {
	return stateCode;
    }

    public void setStateCode(String stateCode) {
	this.stateCode = stateCode;
    }

    public String getTrxType() {
	return trxType;
    }

    public void setTrxType(String trxType) {
	this.trxType = trxType;
    }

    /**
     * If there is no trx_info child, getChild returns null and the next line throws
     * NullPointerException. Any missing attribute sets its field to null.
     */
    public void setFromXML(Element messageElement) {
	Element infoElement = messageElement.getChild(MESSAGE_ROOT_ELEMENT);

	this.setServiceName(infoElement.getAttributeValue("serviceName"));
	this.setTrxType(infoElement.getAttributeValue("trxType"));
	this.setStateCode(infoElement.getAttributeValue("stateCode"));
	this.setErrorCode(infoElement.getAttributeValue("errorCode"));
    }

    public Element getAsXMLElement() {
	Element messageElement = new Element(MESSAGE_ROOT_ELEMENT);

	// Null fields are left out, so a field that was null stays null after a round trip.
	if (this.getServiceName() != null) {
	    messageElement.setAttribute("serviceName", this.getServiceName());
	}
	if (this.getTrxType() != null) {
	    messageElement.setAttribute("trxType", this.getTrxType());
	}
	if (this.getStateCode() != null) {
	    messageElement.setAttribute("stateCode", this.getStateCode());
	}
	if (this.getErrorCode() != null) {
	    messageElement.setAttribute("errorCode", this.getErrorCode());
	}

	return messageElement;
    }

    public Document getAsXMLDocument() {
	return new Document(this.getAsXMLElement());
    }

    /**
     * Serializes the wrapping Document with XMLOutputter's default format, which puts an XML
     * declaration before the element.
     */
    public String getAsXMLString() {
	return new XMLOutputter().outputString(this.getAsXMLDocument());
    }

}
