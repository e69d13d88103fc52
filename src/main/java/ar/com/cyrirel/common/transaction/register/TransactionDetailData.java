package ar.com.cyrirel.common.transaction.register;

import ar.com.cyrirel.common.sql.ConnectionWrapper;

import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.Date;

/**
 * @brief Clase para administracion de detalles de transacciones
 */
public class TransactionDetailData extends DBData {

    /**
     * Holds only the column list and values. insert() prepends "INSERT INTO " and the table name,
     * so tableName "t" gives "INSERT INTO t(id, fecha_hora, mensaje) VALUES(?,?,?)".
     */
    public static final String POSTGRESQL_INSERT
                = "(id, fecha_hora, mensaje) VALUES(?,?,?)";
    
    /**
     * Targets the transaccion row by id, so the detail id has to equal the transaction id.
     */
    public static final String POSTGRESQL_STATE_UPDATE
                = "UPDATE transaccion SET estado = ? WHERE id = ?";

    public static final String SQLSERVER_INSERT
                = "(id, fecha_hora, mensaje) VALUES(?,?,?)";

    public static final String SQLSERVER_STATE_UPDATE
                = "UPDATE transaccion SET estado = ? WHERE id = ?";

    /**
     * Serves both as the detail row id and as the key of the transaccion row whose estado is
     * updated.
     */
    private int id;
    private String message;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * @brief Obtiene el string del INSERT dado un DBMS
     * @return String del INSERT correspondiente
     */
    protected String getInsertSQL(ConnectionWrapper conn) {
        if (getDbms() < 0) {
            loadDBMS(conn);
        }
        switch (getDbms()) {
            case TrxRegisteringConstants.DBMS_SQLSERVER :
                return TransactionDetailData.SQLSERVER_INSERT;
            case TrxRegisteringConstants.DBMS_POSTGRESQL :
                return TransactionDetailData.POSTGRESQL_INSERT;
            // Oracle uses the PostgreSQL statement text.
            case TrxRegisteringConstants.DBMS_ORACLE :
                return TransactionDetailData.POSTGRESQL_INSERT;
            default : return null;
        }
    }

    /**
     * @brief Obtiene el string de la sentencia UPDATE de estado dado un DBMS
     * @return UPDATE SQL string
     */
    protected String getUpdateStateSQL(ConnectionWrapper conn) {
        if (getDbms() < 0) {
            loadDBMS(conn);}
        switch (getDbms()) {
            case TrxRegisteringConstants.DBMS_SQLSERVER:
                return TransactionDetailData.SQLSERVER_STATE_UPDATE;
            case TrxRegisteringConstants.DBMS_POSTGRESQL:
                return TransactionDetailData.POSTGRESQL_STATE_UPDATE;
            case TrxRegisteringConstants.DBMS_ORACLE:
                return TransactionDetailData.POSTGRESQL_STATE_UPDATE;
            default : return null;
        }
    }

    /**
     * @brief Inserta el detalle en la tabla correspondiente
     * @param conn Conection Wrapper
     * @param tableName Table name
     * @param updateState estado a asignar a la transaccion
     * @return true si pudo insertar
     * @throws java.lang.Exception
     */
    public boolean insert(ConnectionWrapper conn, String tableName, int updateState) throws Exception {
        
        PreparedStatement stm = conn.prepareStatement("INSERT INTO " + tableName + getInsertSQL(conn));
        stm.setInt(1, id);
        // fecha_hora is always the current time at insert, not a value supplied by the caller.
        stm.setTimestamp(2, new Timestamp(new Date().getTime()));
        stm.setString(3, message);
        // The state is updated only after exactly one detail row was inserted. If the update then
        // fails, false is returned but this method does not remove the detail row.
        if (stm.executeUpdate() == 1) {
            return updateEstadoTransaccion(conn, updateState);
        }
        return false;
    }
    
    /**
     * @brief Actualiza el 'estado' de la transaccion
     * @return TRUE si se actualizo, caso contrario FALSE
     */
    private boolean updateEstadoTransaccion(ConnectionWrapper conn, int state) throws Exception {
        
        PreparedStatement stm = conn.prepareStatement(getUpdateStateSQL(conn));
        stm.setInt(1, state);
        stm.setInt(2, id);
        // Zero affected rows, meaning no transaccion with this id, gives false.
        if (stm.executeUpdate() == 1) {
            return true;
        }
        return false;
    }
    
    
}
