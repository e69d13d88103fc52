package ar.com.cyrirel.example;

import ar.com.cyrirel.common.service.TransactionTypeMapper;
import ar.com.cyrirel.common.service.message.TxtMessage;

/**
 * Ejemplo: un mensaje de texto que conoce su tipo de transaccion, los 4 primeros caracteres del
 * body (por ejemplo "CMED", "ANUL").
 */
public class TypedTxtMessage extends TxtMessage implements TransactionTypeMapper {

    public String getTransactionType() throws Exception {
        return getBody().getValue().substring(0, Math.min(4, getBody().getValue().length()));
    }
}
