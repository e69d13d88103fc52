package ar.com.cyrirel.common.transaction.register;

import java.io.StringReader;

import org.jdom.Document;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * @brief Clase especializada para el manejo de transacciones cuyo mensaje
 * tenga formato en XML
 */
public abstract class XMLTransactionData extends TransactionData {

    /**
     * Null until setMessageFromString or compose(int, Document) assigns it. getMessageAsString
     * serializes this document.
     */
    private Document xmlDoc; // Documento XML del mensaje

    public Document getXmlDoc() {
        return xmlDoc;
    }

    /**
     * @brief Carga, en base al String recibido, los datos del mensaje y construye el documento XML
     * @param message mensaje original
     * @throws Exception
     */
    @Override
    public void setMessageFromString(String message) throws Exception {
        // Se obtiene el documento desde el String
        SAXBuilder builder = new SAXBuilder();
        // No se resuelven entidades ni DTD externas
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        // If parsing throws, the assignment is skipped and any previous document is kept.
        xmlDoc = builder.build(new StringReader(message));
    }

    /**
     * @brief Recupera el mensaje como String
     * @return mensaje como String
     */
    @Override
    public String getMessageAsString() throws Exception {

        XMLOutputter xmlOut = new XMLOutputter();
        // Compact format trims whitespace and drops indentation, so the output text can differ
        // from the string originally parsed.
        xmlOut.setFormat(Format.getCompactFormat());
        return xmlOut.outputString(xmlDoc);
    }
    
    /**
     * @brief Arma un mensaje, respetando el formato propio
     * @param trxNumber Numero de transaccion
     * @param doc Documento XML del mensaje
     * @throws java.lang.Exception
     */
    public void compose(int trxNumber, Document doc) throws Exception {

        // Se asignan los datos propios de la clase con el documento recibido
        xmlDoc = doc;
        // Se construyen los datos faltantes de la clase
        build();
        // Se asigna el numero de transaccion forzosamente y
        // se actualiza el mensaje con este dato.
        setNumeroTransaccion(trxNumber);
    }
}
