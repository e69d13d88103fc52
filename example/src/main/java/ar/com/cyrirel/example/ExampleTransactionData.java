/*
 * Fills the header data of a transaction from its XML message: build reads the terminal, tipo,
 * prestador and afiliado children of the root, sets the channel to "SOCKET" and the time to now,
 * then gives the message text to the additional-data object. The transaction number is written
 * back into the message afterwards.
 */
package ar.com.cyrirel.example;

import ar.com.cyrirel.common.transaction.register.XMLTransactionData;

import java.util.Date;

import org.jdom.Element;

/**
 * Ejemplo: datos de cabecera de una transaccion cuyo mensaje es XML, por ejemplo
 * &lt;trx&gt;&lt;terminal&gt;T1&lt;/terminal&gt;&lt;tipo&gt;CMED&lt;/tipo&gt;&lt;prestador&gt;P1&lt;/prestador&gt;&lt;afiliado&gt;A1&lt;/afiliado&gt;&lt;observacion&gt;nota&lt;/observacion&gt;&lt;/trx&gt;.
 * El numero de transaccion se agrega al mensaje en &lt;numeroTransaccion&gt;.
 */
public class ExampleTransactionData extends XMLTransactionData {

    /**
     * This same instance is registered in the constructor and later filled in build.
     */
    private ExampleTransactionAditionalData aditional = new ExampleTransactionAditionalData();

    public ExampleTransactionData() {
        setAditionalData(aditional);
    }

    protected void build() throws Exception {
        Element root = getXmlDoc().getRootElement();
        setCanal("SOCKET");
        setCodigoTerminal(root.getChildText("terminal"));
        setTipoTransaccion(root.getChildText("tipo"));
        setCodigoPrestador(root.getChildText("prestador"));
        setCodigoAfiliado(root.getChildText("afiliado"));
        setFechaHora(new Date());
        aditional.buildFromString(getMessageAsString());
    }

    public void setNumeroTransaccionToMessage(int nroTrx) throws Exception {
        Element root = getXmlDoc().getRootElement();
        // Removing first keeps at most one number in the message; setting 5 and then 6 leaves only
        // <numeroTransaccion>6</numeroTransaccion>.
        root.removeChild("numeroTransaccion");
        root.addContent(new Element("numeroTransaccion").setText(String.valueOf(nroTrx)));
    }
}
