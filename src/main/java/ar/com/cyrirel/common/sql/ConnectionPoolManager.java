package ar.com.cyrirel.common.sql;

import ar.com.cyrirel.common.utils.JDOMUtilities;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.commons.pool.BasePoolableObjectFactory;
import org.apache.commons.pool.impl.GenericObjectPool;
import org.jdom.Element;

/**
 * Pools de conexiones JDBC, uno por clave. Se construye desde el archivo de acceso a BD:
 * <pre>
 * &lt;dbAccess&gt;
 *   &lt;pool name="clave"&gt;
 *     &lt;driver&gt;org.postgresql.Driver&lt;/driver&gt;
 *     &lt;url&gt;jdbc:postgresql://127.0.0.1:5432/test&lt;/url&gt;
 *     &lt;user&gt;postgres&lt;/user&gt;
 *     &lt;password&gt;&lt;/password&gt;
 *     &lt;maxActive&gt;5&lt;/maxActive&gt;
 *   &lt;/pool&gt;
 * &lt;/dbAccess&gt;
 * </pre>
 */
public class ConnectionPoolManager
{
    private HashMap pools = new HashMap();

    public ConnectionPoolManager( Element dbAccessElement ) throws Exception
    {
        addConnections( dbAccessElement );
    }

    /**
     * Agrega un pool por cada elemento 'pool'; una clave ya existente se reemplaza.
     */
    public synchronized void addConnections( Element dbAccessElement ) throws Exception
    {
        Iterator it = dbAccessElement.getChildren( "pool" ).iterator();
        while ( it.hasNext() )
        {
            Element poolElement = ( Element )it.next();
            String driver = JDOMUtilities.getParameter( poolElement, "driver" );
            if ( !"".equals( driver ) )
                Class.forName( driver );

            GenericObjectPool pool = new GenericObjectPool( new ConnectionFactory(
                    JDOMUtilities.getParameter( poolElement, "url" ),
                    JDOMUtilities.getParameter( poolElement, "user" ),
                    JDOMUtilities.getParameter( poolElement, "password" ) ) );
            pool.setMaxActive( JDOMUtilities.getParameterAsInt( poolElement, "maxActive" ) );
            pool.setTestOnBorrow( true );
            pools.put( JDOMUtilities.getAttribute( poolElement, "name" ), pool );
        }
    }

    /**
     * Devuelve el pool de la clave, o null si no existe.
     */
    public synchronized GenericObjectPool getPool( String poolKey )
    {
        return ( GenericObjectPool )pools.get( poolKey );
    }

    /**
     * Crea, valida y cierra las conexiones de un pool.
     */
    private static class ConnectionFactory extends BasePoolableObjectFactory
    {
        private String url;
        private String user;
        private String password;

        ConnectionFactory( String url, String user, String password )
        {
            this.url = url;
            this.user = user;
            this.password = password;
        }

        public Object makeObject() throws Exception
        {
            return DriverManager.getConnection( url, user, password );
        }

        public boolean validateObject( Object obj )
        {
            try
            {
                return !( ( Connection )obj ).isClosed();
            }
            catch ( Exception ex )
            {
                return false;
            }
        }

        public void destroyObject( Object obj ) throws Exception
        {
            ( ( Connection )obj ).close();
        }
    }
}
