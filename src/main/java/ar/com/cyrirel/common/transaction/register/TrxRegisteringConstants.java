package ar.com.cyrirel.common.transaction.register;

import java.util.HashMap;
import java.util.Iterator;

/**
 * @brief Constantes asociadas con el Registro de transacciones.
 */
public class TrxRegisteringConstants {
    
    // Posibles valores del estado de una transaccion.
    public static final int TRX_STATE_RECIBIDA_TERMINAL = 0;
    public static final int TRX_STATE_ENVIADA_AUTORIZADOR = 1;
    public static final int TRX_STATE_RECIBIDA_AUTORIZADOR = 2;
    public static final int TRX_STATE_ENVIADA_TERMINAL = 3;
    /**
     * Values are not contiguous. Timeout is 9, and 4 to 8 are unassigned.
     */
    public static final int TRX_STATE_TIMEOUT = 9;
    
    // Valores posibles del DBMS.
    public static final int DBMS_SQLSERVER = 1;
    /**
     * DBMS codes are positive because DBData uses -1 to mean not yet detected.
     */
    public static final int DBMS_POSTGRESQL = 2;
    public static final int DBMS_ORACLE = 3;
    
    // Claves de contexto para el id_transaccion y el timeout.
    public static final String ID_TRX_CONTEXT_KEY = "_ID_TRANSACCION";
    public static final String TIMEOUT_CONTEXT_KEY = "_TIMEOUT";
    
    /**
     * Maps state names to values. All values are distinct, so the reverse lookup in
     * getTrxStateName finds at most one name.
     */
    private static HashMap<String, Integer> trxStates = new HashMap<String, Integer>();
    static {
        trxStates.put("TRX_RECIBIDA_TERMINAL", TRX_STATE_RECIBIDA_TERMINAL);
        trxStates.put("TRX_ENVIADA_AUTORIZADOR", TRX_STATE_ENVIADA_AUTORIZADOR);
        trxStates.put("TRX_RECIBIDA_AUTORIZADOR", TRX_STATE_RECIBIDA_AUTORIZADOR);
        trxStates.put("TRX_ENVIADA_TERMINAL", TRX_STATE_ENVIADA_TERMINAL);
        trxStates.put("TRX_TIMEOUT", TRX_STATE_TIMEOUT);
    }
    
    // Obtiene el valor de un estado determinado por su nombre.
    public static synchronized int getTrxState(String stateName) {
        
        // For an unknown name, get returns null and unboxing it throws NullPointerException.
        return (trxStates.get(stateName)).intValue();
    }

    public static synchronized String getTrxStateName(int stateValue) {

        // Linear scan over the names. Returns null when no state has this value.
        Iterator iterator = trxStates.keySet().iterator();
        while (iterator.hasNext()) {
            String name = (String)iterator.next();
            if (trxStates.get(name).intValue() == stateValue) {
                return name;
            }
        }
        return null;
    }
}
