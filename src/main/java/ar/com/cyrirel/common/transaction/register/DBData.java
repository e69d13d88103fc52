package ar.com.cyrirel.common.transaction.register;

import ar.com.cyrirel.common.sql.ConnectionWrapper;

/**
 * @brief Clase abstracta para la obtencion de metadatos
 */
public abstract class DBData {

    /**
     * Negative means not yet detected. Callers test getDbms() < 0 and run loadDBMS only then, so
     * detection happens once per object.
     */
    private int dbms = -1; // DBMS aun no determinado

    protected int getDbms() {
        return dbms;
    }

    protected void setDbms(int dbms) {
        this.dbms = dbms;
    }

    /**
     * @brief Carga el DBMSProductName y lo guarda en una variable
     * para poder determinarlo en cualquier momento a futuro
     * @param conn Conection Wrapper
     */
    protected void loadDBMS(ConnectionWrapper conn) {
        try {
            // Matching is by substring on the upper-cased product name. If nothing matches or
            // reading the metadata fails, dbms keeps -1 and detection is tried again on the next
            // call.
            String dbmsName = conn.getMetaData().getDatabaseProductName().toUpperCase();
            if (dbmsName.indexOf("POSTGRE") >= 0) {
                dbms = TrxRegisteringConstants.DBMS_POSTGRESQL;
            }
            else if (dbmsName.indexOf("ORACLE") >= 0) {
                // Oracle se maneja con las mismas sentencias que PostgreSQL
                dbms = TrxRegisteringConstants.DBMS_POSTGRESQL;
            }
            else if (dbmsName.indexOf("MICROSOFT") >= 0
                     || dbmsName.indexOf("SQLSERVER") >= 0
                     || dbmsName.indexOf("SQL SERVER") >= 0) {
                dbms = TrxRegisteringConstants.DBMS_SQLSERVER;
            }
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }
}
