package ar.com.cyrirel.common.service.process;

import ar.com.cyrirel.common.log.ServicesLogManager;
import ar.com.cyrirel.common.sql.ConnectionWrapper;
import ar.com.cyrirel.common.utils.JDOMUtilities;
import ar.com.cyrirel.common.utils.StringUtilities;

import java.util.HashMap;
import java.util.logging.Level;

import org.jdom.Element;

/**
 * Esta clase representa la inteface que deberan implementar todos los Procesos, que se invoquen
 * durante la ejecucion de un Servicio que utilice el framework.</p>
 * <p><strong>NOTA IMPORTANTE: Esta clase no realiza sincronizacion alguna, por lo que no es
 * recomendado al extenderla <em>no definir métodos sincronizados</em>, ni implementar cualquier
 * tipo de sincronización manual o automática, de la infraestructura que la misma provee.</strong></p>
 */
public abstract class Process {
    
	/** Mensaje de menor nivel de representación */
    public static final int LOG_FINEST = 0;
	
	/** Mensaje de nivel de representación */
    public static final int LOG_FINER = 1;
    
	/** Mensaje de nivel de representación */
    public static final int LOG_FINE = 2;
    
	/** Mensaje de nivel de representación */
    public static final int LOG_CONFIG = 3;
	
	/** Mensaje de información general */
    public static final int LOG_INFO = 4;
    
	/** Mensaje de precaución: Un evento que amerita atención */
    public static final int LOG_WARNING = 5;
    
	/** Mensaje de error grave que debe ser notificado y atendido */
    public static final int LOG_SEVERE = 6;
	
	/** Identificador de la invocación del Controller */
    private String controllerRunId = null;
	
	/** Nombre del Servicio al cual pertenece el Proceso. Se utiliza principalmente para encontrar el Manager del Log al que
		se guardará en este el mensaje */
    private String serviceName = "";
    
	/** Nombre del Controller al cual pertenece el Proceso . */    
    private String controllerName =  "";
	
	/** ID del Proceso, el cual servirá para identificarlo en la secuencia de Procesos */
    private int id;
	
	/**Tiempo de cuando comienza a ejecutarse el proceso */
    private long initTime = 0;
	
	/**Tiempo de finalización de la ejecución del proceso	*/
    private long endTime = 0;
    
	/** Define si el Proceso ha sido configurado adecuadamente */
    private boolean configured	= false;
    
	/** Define si el Proceso es el último de una transacción */
    private boolean lastTrxProcess = false;
			
	/** Define si el Proceso es el primero de la transacción */
    private boolean firstTrxProcess	= false;
 
    /**
     * Constructor por defecto de la clase
     */	
    public Process() {
    	super();
    }
    
	/** Devuelve el identificador de la llamada al controller */
    public String getControllerRunId() {
		return controllerRunId;
	}
    
	/** Define el identificador de la llamada al controller */
    public void setControllerRunId(final String anId) {
		controllerRunId = anId;
	}
	
	/** Devuelve el nombre del Controller que ejecuta el Process */
	public String getControllerName() {
		return controllerName;
	}

	/** Define el nombre del Controller que ejecuta el Process */
	public void setControllerName(final String aName) {
		controllerName = aName;
	}
    
    /**
     * Devuelve el nombre del Servicio
     * @param aContext HashMap al cual se le extraerá el contexto del Servicio.
     * @return String conteniendo el nombre del Servicio.
     */    
    public String getServiceName(final HashMap aContext) {
    	// Expects aContext to hold a HashMap under "serviceContext" that holds a String under
    	// "serviceName". A missing "serviceContext" entry throws NullPointerException; other types
    	// throw ClassCastException.
    	return (String) ((HashMap)aContext.get("serviceContext")).get("serviceName");
    }

	/**
	 * Devuelve el HashMap conteniendo todos los valores de contexto específicos del Servicio, que están
	 * referenciados desde la HashMap pasada.
	 * @return serviceContext HashMap referenciado desde la HashMap pasada.
	 */
    public HashMap getServiceContext(final HashMap aContext) {
		// Returns null when aContext has no "serviceContext" entry.
		return ((HashMap)aContext.get("serviceContext"));
	}

    /** Retorna el nombre del servicio que ejecuta. Este se utiliza para direccionar los mensajes del
		proceso al Manager de Logs correspondiente, es decir que está fuertemente ligado a la fabrica
		ServicesLogManager. */    
    public String getServiceName() {
		return serviceName;
	}
    
	/** Define el nombre del servicio que está citando al Proceso. */
    public void setServiceName(final String serviceName) {
		this.serviceName = serviceName;
	}
    
	/** Devuelve al ID del proceso */
    public int getId() {
		return id;
	}
    
	/** Define el ID del proceso */
    public void setId(final int processId) {
		id = processId;
	}

	/** Determina si el proceso está correctamente configurado */
    public boolean isConfigured() {
		return configured;
	}

	/** Define si el proceso está correctamente configurado */
    public void setConfigured(final boolean configured) {
		this.configured = configured;
	}

	/**
	 * Devuelve si este Proceso es el último de la cadena de Procesos de una transacción determinada
	 * @return boolean											
	 */
    public boolean isLastTrxProcess() {
		return lastTrxProcess;
	}

	/**
	 * Define si el Proceso pertenece a la última etapa de la cadena de Procesos de la transacción.
	 * @param lastTrxProcess	Nuevo valor del atributo
	 */ 
    public void setLastTrxProcess(final boolean lastTrxProcess) {
		this.lastTrxProcess = lastTrxProcess;
	}
	
	/**
	 * Devuelve si este Proceso es el primero de la cadena de Procesos de una transacción determinada
	 * @return boolean											
	 */
    public boolean isFirstTrxProcess() {
		return firstTrxProcess;
	}

	/**
	 * Define si el Proceso pertenece a la primera etapa de la cadena de Procesos de la transacción.
	 * @param first	Nuevo valor del atributo
	 */ 
    public void setFirstTrxProcess(final boolean first) {
		firstTrxProcess	= first;
	}
	
	/**
	 * Devuelve el instante de tiempo de finalización de la ejecución del proceso.
	 * @return Tiempo de finalización
	 */
    public long getEndTime() {
		return endTime;
	}
	
	/**
	 * Define el instante de tiempo de finalización de la ejecución del proceso.
	 * @param endTime Tiempo de finalización
	 */
    public void setEndTime(final long endTime) {
		this.endTime = endTime;
	}
    
	/**
	 * Devuelve el instante de tiempo de inicio del proceso.
	 * @return Tiempo de inicio
	 */
    public long getInitTime() {
		return initTime;
	}
	
	/**
	 * Define el instante de tiempo de inicio del proceso.
	 * @param initTime Tiempo de inicio
	 */
    public void setInitTime(final long initTime) {
		this.initTime = initTime;
	}

	/**
	 * Devuelve una conexión correctamente configurada para la ejecución de consultas, altas, bajas y
	 * modificaciones en la base de datos, tomada del pool identificado por poolKey.
	 * @param poolKey Clave del pool del cual se tomará la conexión con la base de datos.
	 * @return ConnectionWrapper  que esta tomando del pool (puede ser <code>null</code> si no existe
	 *        el pool o no se pudo realizar correctamente la conexión). <br/> <br/>
	 *	ATENCIÓN: En caso de Éxitos se deberá cerrar la Conexion Manualmente al final de la ejecución de todas las
	 *  interacciones con la base de datos.
	 */
    public ConnectionWrapper getDBConnection(final String poolKey) throws Exception {

		// Returns null when the pool does not exist or connect() leaves no connection, logging a
		// warning in either case. A non-null result must be handed back through
		// returnDBConnection.
		ConnectionWrapper conn = new ConnectionWrapper(poolKey);
		
		//Si no se encuentra el pool, no seguimos
		if(conn.getConnectionPool() == null) {
			doLog(LOG_WARNING," *** No existe el pool para la clave '" + poolKey + "'");
			doLog(LOG_WARNING," Conexion con la base de datos " + poolKey + " -> < FAILED >");
			return null;
		}
		// Pool usage is logged at INFO on every request that finds the pool.
		doLog(LOG_INFO,"*** POOL: '"
			+ poolKey
			+ "' > Conexiones ACTIVAS: '"
			+ conn.getConnectionPool().getNumActive()
			+ "' - IDLE: '"
			+ conn.getConnectionPool().getNumIdle()
			+ "'");
		
		conn.connect();
		
		// A null connection attribute after connect() is treated as a failed connection.
		if(conn.getConnAttribute() == null) {
			doLog(LOG_WARNING," Conexion con la base de datos " + poolKey + " -> < FAILED >");

			return null;
		}

		doLog(LOG_FINE," Conexion con la base de datos " + poolKey + " -> < SUCCEED >");
			
		return conn;
	}

    /** Devuelve el control de la conexión al pool, para ser reutilizada luego. */
    public void returnDBConnection(final ConnectionWrapper conn) throws Exception {       
		// A null conn is ignored, so the result of getDBConnection can be passed back even when it
		// failed.
		if(conn != null) {
			//Configuramos la conn para reutilizacion del pool
			conn.close();
			
			doLog(LOG_FINE,
				" Conexion con la base de datos retornada al pool '" + conn.getPoolKey() + "'");
		}
    } 
	
	/**
	 * Realiza la configuración del Proceso en forma basica, en caso de fallar, se deja
	 * el Proceso como no configurado.
	 * @param anElement Objeto JDOM conteniendo la información de configuración del Proceso.
	 */
    public void configure(final Element anElement) throws Exception {
		
    	// Exceptions are caught and logged, never rethrown: on failure the process only ends up
    	// unconfigured. Subclasses must check isConfigured() after calling this.
    	try {
			//Se captura si el proceso es el primero de la transaccion
			final String first = JDOMUtilities.getAttribute(anElement,"firstProcess");

			if(first != null) {
				// Only "true" or "t" (any case, surrounding spaces ignored) set the flag. Any
				// other value, or no attribute, leaves it unchanged, false by default.
				if("true".equalsIgnoreCase(first.trim()) || "t".equalsIgnoreCase(first.trim())) {
					setFirstTrxProcess(true);
					doLog(LOG_CONFIG,
						"El proceso " + getClass().getName() + " es el primero de la transaccion");
				}
			}

			//Se captura si el proceso es el último de la transac
			final String last = JDOMUtilities.getAttribute(anElement,"lastProcess");

			if(last != null) {
				if("true".equalsIgnoreCase(last.trim()) || "t".equalsIgnoreCase(last.trim())) {
					setLastTrxProcess(true);
					doLog(LOG_CONFIG,
						"El proceso " + getClass().getName() + " es el ultimo de la transaccion");
				}
			}
			
            // Reached only when both flags were read without an exception.
            setConfigured(true);

		}
		catch(final Exception ex) {
			//Se deja no configurado al proceso
			setConfigured(false);
			
			doLogException(ex,getClass().getName(),"configure ( Element anElement )");
		}
	}	
	
	/**
	 * Implementacion por defecto de la ejecucion del Proceso, a redefinir por las subclases.
	 * @param aContext HashMap conteniendo la Información compartida entre los Procesos que conforman
	 *        al Servicio.
	 * @param errorFree boolean definiendo si durante el curso de la invocación, se ha producido algún
	 *        error.
	 * @return Entero conteniendo un Código de completitud del Proceso; esta implementacion retorna 1.
	 */
    public int execute(final HashMap aContext, final boolean errorFree) throws Exception {

		//Implementacion de este metodo por subclases
		return 1;
	}

	/** Facilita la generación de registros en el manager de Logs que tiene el framework */
    protected void doLog(final int logLevel,final String message){

		// Every record has the form "controllerName:id   >  message", e.g. "Ctrl:3   >  text".
		final StringBuffer buff = new StringBuffer("");
		
		buff.append(getControllerName());
		buff.append(":");
		buff.append(getId());
		buff.append("   >  ");
		buff.append(message);
		
		// The logger is chosen by service name, which is the empty string until setServiceName is
		// called.
		ServicesLogManager.getLogger(getServiceName()).log(getLevel(logLevel),buff.toString());
	}
	
	/**
	 * Facilita la generación de registros de excepción en el manager de Logs que tiene el framework
	 * @param ex Excepcion atrapada.
	 * @param className Nombre de la clase en donde sucedio la excepcion.
	 * @param methodName Nombre del metodo en donde sucedio la excepcion.
	 */
    protected void doLogException(final Exception ex,final String className,final String methodName) {
    	
    	final StringBuffer buff = new StringBuffer();
		// Each following section starts on a new line indented two tabs.
		final String newLine = "\n\t\t";
    	
		buff.append(newLine);
		buff.append(newLine);
		buff.append("$$$ EXCEPCION --> CLASE: ");
		buff.append(className);
		buff.append(" - METODO: ");
		buff.append(methodName);
		buff.append(newLine);
		buff.append("$$$ MENSAJE: ");
		buff.append(ex.getMessage());
		buff.append(newLine);
		buff.append("$$$ STACK: ");
		buff.append(StringUtilities.Stack2String(ex));
		buff.append("\n");

		// Exceptions are logged at WARNING, not SEVERE.
		doLog(Process.LOG_WARNING,buff.toString());
    }
	
	/** Devuelve el objeto Level correspondiente al parametro reflejado por LOG_<nombre> */
	private Level getLevel(final int logLevel) {
		
		// Maps the LOG_* constants to java.util.logging levels; any other value is logged as
		// SEVERE.
		switch(logLevel) {
			
			case LOG_FINEST: {
				return Level.FINEST;
			}
			case LOG_FINER: {
				return Level.FINER;
			}
			case LOG_FINE: {
				return Level.FINE;
			}
			case LOG_CONFIG: {
				return Level.CONFIG;
			}
			case LOG_INFO: {
				return Level.INFO;
			}
			case LOG_WARNING: {
				return Level.WARNING;
			}
			case LOG_SEVERE: {
				return Level.SEVERE;
			}
			default: {
				return Level.SEVERE;
			}
		}
		
	}

}//-- Fin de Process.java
