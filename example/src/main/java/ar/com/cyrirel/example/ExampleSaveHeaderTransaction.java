package ar.com.cyrirel.example;

import ar.com.cyrirel.common.transaction.register.TransactionData;
import ar.com.cyrirel.common.transaction.register.processor.SaveHeaderTransaction;

/**
 * Ejemplo: registra la cabecera de una transaccion con ExampleTransactionData. El numero de
 * transaccion es un contador propio del proceso.
 */
public class ExampleSaveHeaderTransaction extends SaveHeaderTransaction {

    private static int lastNumber = 0;

    protected synchronized int getTransactionNumber() throws Exception {
        return ++lastNumber;
    }

    protected TransactionData getEspecializedTransactionData() {
        return new ExampleTransactionData();
    }
}
