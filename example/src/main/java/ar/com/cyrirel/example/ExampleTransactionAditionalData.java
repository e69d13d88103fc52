package ar.com.cyrirel.example;

import ar.com.cyrirel.common.sql.ConnectionWrapper;
import ar.com.cyrirel.common.transaction.register.XMLTransactionAditionalData;

import java.sql.PreparedStatement;

import org.jdom.Document;

/**
 * Ejemplo: informacion adicional de la transaccion, la &lt;observacion&gt; del mensaje, registrada en
 * transaccion_adicional con el mismo id que la cabecera.
 */
public class ExampleTransactionAditionalData extends XMLTransactionAditionalData {

    private String observacion;

    protected void buildFromString(String message) throws Exception {
        super.buildFromString(message);
    }

    protected void buildFromDocument(Document doc) {
        observacion = doc.getRootElement().getChildText("observacion");
    }

    public boolean insert(ConnectionWrapper conn) throws Exception {
        PreparedStatement stm = conn.prepareStatement("INSERT INTO transaccion_adicional (id, observacion) VALUES (?, ?)");
        stm.setInt(1, getId());
        stm.setString(2, observacion);
        return stm.executeUpdate() == 1;
    }
}
