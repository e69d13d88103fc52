package ar.com.cyrirel.common.sql;

import ar.com.cyrirel.common.global.GlobalContext;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.pool.impl.GenericObjectPool;

/**
 * Conexion tomada del pool de la clave dada, que el Service dejo en GlobalContext ("poolManager").
 * Se toma con connect() y se devuelve al pool con close().
 */
public class ConnectionWrapper
{
    private String poolKey;
    private GenericObjectPool connectionPool;
    private Connection connAttribute;

    public ConnectionWrapper( String poolKey )
    {
        this.poolKey = poolKey;
        ConnectionPoolManager poolManager = ( ConnectionPoolManager )GlobalContext.get( "poolManager" );
        if ( poolManager != null )
            connectionPool = poolManager.getPool( poolKey );
    }

    public String getPoolKey()
    {
        return poolKey;
    }

    public GenericObjectPool getConnectionPool()
    {
        return connectionPool;
    }

    public Connection getConnAttribute()
    {
        return connAttribute;
    }

    /**
     * Toma una conexion del pool; si no se pudo, la conexion queda en null.
     */
    public void connect()
    {
        try
        {
            connAttribute = ( Connection )connectionPool.borrowObject();
        }
        catch ( Exception ex )
        {
            connAttribute = null;
        }
    }

    /**
     * Devuelve la conexion al pool.
     */
    public void close() throws Exception
    {
        if ( connAttribute != null )
        {
            connectionPool.returnObject( connAttribute );
            connAttribute = null;
        }
    }

    public DatabaseMetaData getMetaData() throws SQLException
    {
        return connAttribute.getMetaData();
    }

    public Statement createStatement() throws SQLException
    {
        return connAttribute.createStatement();
    }

    public PreparedStatement prepareStatement( String sql ) throws SQLException
    {
        return connAttribute.prepareStatement( sql );
    }

    public CallableStatement prepareCall( String sql ) throws SQLException
    {
        return connAttribute.prepareCall( sql );
    }
}
