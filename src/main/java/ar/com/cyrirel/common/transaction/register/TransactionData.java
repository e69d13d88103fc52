package ar.com.cyrirel.common.transaction.register;

import ar.com.cyrirel.common.sql.ConnectionWrapper;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;

/**
 * @brief Clase abstracta para administracion de transacciones y el acceso a la BD
 */
public abstract class TransactionData extends DBData {

    /**
     * The column order fixes parameter indexes 1 to 11 in insert(). Reordering columns here means
     * changing those set calls too.
     */
    public static final String POSTGRESQL_INSERT
                = "INSERT INTO transaccion("
                + " id, id_control_mensaje, fecha_hora, canal,"
                + " codigo_terminal, tipo_transaccion, codigo_prestador,"
                + " codigo_afiliado, numero_transaccion, estado, fecha_hora_creacion)"
                + " VALUES(?,?,?,?,?,?,?,?,?,?,?)";
    
    public static final String POSTGRESQL_NEXT_ID
                = "select nextval('id_transaccion_seq')";
    
    /**
     * Oracle reuses the PostgreSQL statement text.
     */
    public static final String ORACLE_INSERT = POSTGRESQL_INSERT;
    
    public static final String ORACLE_NEXT_ID = POSTGRESQL_NEXT_ID;
    
    /**
     * Same text as POSTGRESQL_INSERT, so the parameter indexes in insert() hold for both.
     */
    public static final String SQLSERVER_INSERT
                = "INSERT INTO transaccion("
                + " id, id_control_mensaje, fecha_hora, canal,"
                + " codigo_terminal, tipo_transaccion, codigo_prestador,"
                + " codigo_afiliado, numero_transaccion, estado, fecha_hora_creacion)"
                + " VALUES(?,?,?,?,?,?,?,?,?,?,?)";
    
    /**
     * JDBC call escape syntax. The single ? is an OUT parameter, read as INTEGER in
     * setNextIdSQLServer.
     */
    public static final String SQLSERVER_NEXT_ID
                = "{CALL get_next_id_transaccion(?)}";
    
    /**
     * Stays 0 until setNextId assigns a value. insert() writes whatever id holds and passes it on
     * to the additional data.
     */
    private int id = 0;
    private String idControlMensaje;
    private Date fechaHora;
    private String canal;
    private String codigoTerminal;
    private String tipoTransaccion;
    private String codigoPrestador;
    private String codigoAfiliado;
    private int numeroTransaccion;
    private int estado;
    private TransactionAditionalData aditionalData;

    public String getCanal() {
        return canal;
    }

    public void setCanal(String canal) {
        this.canal = canal;
    }

    public String getCodigoAfiliado() {
        return codigoAfiliado;
    }

    public void setCodigoAfiliado(String codigoAfiliado) {
        this.codigoAfiliado = codigoAfiliado;
    }

    public String getCodigoPrestador() {
        return codigoPrestador;
    }

    public void setCodigoPrestador(String codigoPrestador) {
        this.codigoPrestador = codigoPrestador;
    }

    public String getCodigoTerminal() {
        return codigoTerminal;
    }

    public void setCodigoTerminal(String codigoTerminal) {
        this.codigoTerminal = codigoTerminal;
    }

    public int getEstado() {
        return estado;
    }

    public void setEstado(int estado) {
        this.estado = estado;
    }

    public Date getFechaHora() {
        return fechaHora;
    }

    public void setFechaHora(Date fechaHora) {
        this.fechaHora = fechaHora;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getIdControlMensaje() {
        return idControlMensaje;
    }

    public void setIdControlMensaje(String idControlMensaje) {
        this.idControlMensaje = idControlMensaje;
    }

    public int getNumeroTransaccion() {
        return numeroTransaccion;
    }

    /**
     * @brief Da valor al numero de trx y lo coloca en el mismo mensaje
     */
    public void setNumeroTransaccion(int nroTrx) throws Exception {
        // The field is assigned before the message is updated. If setNumeroTransaccionToMessage
        // throws, the field already holds the new number.
        numeroTransaccion = nroTrx;
        setNumeroTransaccionToMessage(nroTrx);
    }

    public String getTipoTransaccion() {
        return tipoTransaccion;
    }

    public void setTipoTransaccion(String tipoTransaccion) {
        this.tipoTransaccion = tipoTransaccion;
    }

    public TransactionAditionalData getAditionalData() {
        return aditionalData;
    }

    public void setAditionalData(TransactionAditionalData aditionalData) {
        this.aditionalData = aditionalData;
    }

    /**
     * @brief Determina el formato y dato del numero de trx y lo coloca en el mensaje
     * @param nroTrx nro de transaccion a colocar en el mensaje
     * @throws java.lang.Exception
     */
    public abstract void setNumeroTransaccionToMessage(int nroTrx) throws Exception;

    /**
     * @brief Recupera el mensaje como String
     * @return mensaje como String
     * @throws java.lang.Exception
     */
    public abstract String getMessageAsString() throws Exception;

    /**
     * @brief Arma un mensaje, respetando el formato propio
     * @param trxNumber Numero de transaccion
     * @param message mensaje original
     * @throws java.lang.Exception
     */
    public void compose(int trxNumber, String message) throws Exception {
        // The message is parsed first so that build() and setNumeroTransaccionToMessage have a
        // message to work on. The number is set last, so it replaces any value build() assigned
        // and ends up written into the message.
        setMessageFromString(message);
        build();
        setNumeroTransaccion(trxNumber);
    }

    /**
     * @brief Carga, en base al String recibido, los datos del mensaje
     * @param message mensaje original
     * @throws Exception
     */
    protected abstract void setMessageFromString(String message) throws Exception;

    /**
     * @brief Arma el mensaje de transaccion
     * @throws java.lang.Exception
     */
    protected abstract void build() throws Exception;

    /**
     * @brief Setea el proximo id transaccion de la tabla correspondiente
     * @param conn Conection Wrapper
     * @throws java.lang.Exception
     */
    public void setNextId(ConnectionWrapper conn) throws Exception {
        // The DBMS is detected lazily from the connection metadata on first use.
        if (getDbms() < 0) {
            loadDBMS(conn);
        }
        // An unknown DBMS falls through to default, which leaves id unchanged and raises nothing.
        // loadDBMS maps Oracle products to DBMS_POSTGRESQL, so the DBMS_ORACLE branch runs only
        // when setDbms set that value.
        switch (getDbms()) {
            case TrxRegisteringConstants.DBMS_SQLSERVER :
                setNextIdSQLServer(conn);
                break;
            case TrxRegisteringConstants.DBMS_POSTGRESQL :
                setNextIdPostgreSQL(conn);
                break;
            case TrxRegisteringConstants.DBMS_ORACLE :
                setNextIdOracle(conn);
                break;
            default :
                break;
        }
    }

    /**
     * @brief Funcion especializada para SQLServer
     * @throws java.lang.Exception
     */
    private void setNextIdSQLServer(ConnectionWrapper conn) throws Exception {

        CallableStatement call = conn.prepareCall(TransactionData.SQLSERVER_NEXT_ID);
        // The OUT parameter has to be registered before execute() for getInt(1) to read it.
        call.registerOutParameter(1, java.sql.Types.INTEGER);
        call.execute();
        id = call.getInt(1);
    }

    /**
     * @brief Funcion especializada para postgreSQL
     * @throws java.lang.Exception
     */
    private void setNextIdPostgreSQL(ConnectionWrapper conn) throws Exception {
        
        Statement stm = conn.createStatement();
        ResultSet rs = stm.executeQuery(TransactionData.POSTGRESQL_NEXT_ID);
        // Moves onto the single row the sequence query returns, so that getInt(1) reads its first
        // column.
        rs.next();
        id = rs.getInt(1);
    }
    
    /**
     * @brief Funcion especilizada para Oracle
     * @throws java.lang.Exception
     */
    private void setNextIdOracle(ConnectionWrapper conn) throws Exception {
        
        Statement stm = conn.createStatement();
        ResultSet rs = stm.executeQuery(TransactionData.ORACLE_NEXT_ID);
        rs.next();
        id = rs.getInt(1);
    }

    /**
     * @brief Inserta el mensaje en la tabla correspondiente
     * @param conn Conection Wrapper
     * @return true si pudo insertar
     * @throws java.lang.Exception
     */
    public boolean insert(ConnectionWrapper conn) throws Exception {
        
        // The indexes below follow the column order of the INSERT constants.
        PreparedStatement stm = conn.prepareStatement(getInsertSQL(conn));
        stm.setInt(1, id);
        stm.setString(2, idControlMensaje);
        // A null fechaHora is stored as SQL NULL. Otherwise the Date is converted through its
        // epoch milliseconds.
        if (fechaHora != null) {
            stm.setTimestamp(3, new Timestamp(fechaHora.getTime()));
        }
        else {
            stm.setTimestamp(3, null);
        }
        stm.setString(4, canal);
        stm.setString(5, codigoTerminal);
        stm.setString(6, tipoTransaccion);
        stm.setString(7, codigoPrestador);
        stm.setString(8, codigoAfiliado);
        // int fields never set are written as 0.
        stm.setInt(9, numeroTransaccion);
        stm.setInt(10, estado);
        // Por default, se setea el campo Fecha Creacion como la fecha/hora actual
        stm.setTimestamp(11, new Timestamp(new Date().getTime()));
        // Only exactly one affected row counts as success. If the additional data fails to insert,
        // a warning is printed and true is still returned.
        if (stm.executeUpdate() == 1) {
            // Insertando informacion adicional si la hubiera
            if (getAditionalData() != null) {
                // The additional data row is keyed by the same id, so setNextId has to run before
                // insert().
                getAditionalData().setId(id);
                if (!getAditionalData().insert(conn)) {
                    System.out.println("WARNING!!! > No se pudo insertar la info adicional");
                }
            }
            return true;
        }
        return false;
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
                return TransactionData.SQLSERVER_INSERT;
            case TrxRegisteringConstants.DBMS_POSTGRESQL :
                return TransactionData.POSTGRESQL_INSERT;
            case TrxRegisteringConstants.DBMS_ORACLE :
                return TransactionData.ORACLE_INSERT;
            // An undetected or unrecognized DBMS yields null.
            default : return null;
        }
    }
    
}
