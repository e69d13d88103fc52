package ar.com.cyrirel.common.transaction.register;

import ar.com.cyrirel.common.sql.ConnectionWrapper;

/**
 * @brief Clase abstracta para la informacion adicional de una transaccion,
 * registrada con el mismo id que la cabecera
 */
public abstract class TransactionAditionalData extends DBData {

    private int id;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * @brief Carga, en base al String recibido, los datos propios de la clase
     * @param message mensaje original
     * @throws java.lang.Exception
     */
    protected abstract void buildFromString(String message) throws Exception;

    /**
     * @brief Inserta la informacion adicional en la tabla correspondiente
     * @param conn Conection Wrapper
     * @return true si pudo insertar
     * @throws java.lang.Exception
     */
    public abstract boolean insert(ConnectionWrapper conn) throws Exception;
}
