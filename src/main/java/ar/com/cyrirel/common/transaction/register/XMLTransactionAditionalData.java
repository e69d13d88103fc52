package ar.com.cyrirel.common.transaction.register;

import java.io.StringReader;

import org.jdom.Document;
import org.jdom.input.SAXBuilder;

/**
 * @brief Clase especializada para la informacion adicional cuyo mensaje
 * tenga formato en XML
 */
public abstract class XMLTransactionAditionalData extends TransactionAditionalData {

    /**
     * @brief Se obtiene desde un documento XML y se setean los datos propios de la clase
     * @throws java.lang.Exception
     */
    @Override
    protected void buildFromString(String message) throws Exception {
        
        // Se obtiene el documento desde el String
        SAXBuilder builder = new SAXBuilder();
        // No se resuelven entidades ni DTD externas
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        // The features have to be set before this call to take effect. Malformed XML throws here,
        // and then buildFromDocument is never reached.
        Document doc = builder.build(new StringReader(message));

        // The subclass reads its own fields from the parsed document.
        buildFromDocument(doc);
    }

    /**
     * @brief Se obtiene desde un documento XML y se setean los datos propios de la clase
     * @param doc Documento XML
     */
    protected abstract void buildFromDocument(Document doc);
}
