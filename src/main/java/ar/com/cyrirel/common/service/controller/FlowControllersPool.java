package ar.com.cyrirel.common.service.controller;

import ar.com.cyrirel.common.utils.JDOMUtilities;

import org.apache.commons.pool.impl.GenericObjectPool;
import org.jdom.Element;

/**
 * Pool de controladores de flujo.
 */
public class FlowControllersPool extends GenericObjectPool 
{
	// ----------------------------------------------------------------
	// Constructores de clase
	// ----------------------------------------------------------------
	/**
	 * Constructor por defecto.
	 */
	public FlowControllersPool() 
	{
	} // FlowControllersPool()
	
	// ----------------------------------------------------------------
	// Métodos de instancia
	// ----------------------------------------------------------------
	public void configure(Element anElement)
	{
		// The factory is set only here, so the pool cannot create controllers before configure
		// runs.
		setFactory( new FlowControllersFactory() );
    	// Inicializo el Pool
		Config poolConfig = new Config();
		// Leo los parámetros para configurar el pool.
		poolConfig.maxActive = JDOMUtilities.getParameterAsInt(anElement, "maxActive");
		poolConfig.maxIdle  = JDOMUtilities.getParameterAsInt(anElement, "maxIdle");
		poolConfig.minIdle  = JDOMUtilities.getParameterAsInt(anElement, "minIdle");
		poolConfig.maxWait = JDOMUtilities.getParameterAsLong(anElement, "maxWait");
		// In commons-pool, 0 fails, 1 blocks and 2 grows. maxWait in milliseconds applies when
		// blocking.
		poolConfig.whenExhaustedAction = JDOMUtilities.getParameterAsByte(anElement, "whenExhaustedAction");
		setConfig( poolConfig );
	}
	
	/**
	 * Obtiene un controlador del pool.
	 * @return <i>FlowController</i> El FlowController obtenido.
	 * @exception Exception Eventual.
	 */
	public FlowController borrowController()
		throws Exception
	{
		FlowController fc = null;
		// Toma un objeto del pool
		long curTime = System.currentTimeMillis();
		// curTime is read before borrowing, so time spent waiting on an exhausted pool counts
		// toward the borrow-to-return interval. For example, curTime 1250 and thread id 31 give
		// runId "1250_31", so controllers borrowed in the same millisecond get different ids.
		fc = (FlowController)super.borrowObject();
		// Asigno el runId al controller como hora actual en milisegundos y su identificador.
		fc.setRunId( String.valueOf( curTime ) + "_" + fc.getId() );
		fc.setLastBorrowTime( curTime );

		return( fc );
	} // borrowController()

	/**
	 * Returna un controlador al pool.
	 * @param fc El controlador a ser puesto en idle.
	 * @exception Exception Eventual.
	 */
	public void returnController( FlowController fc )
	    throws Exception
	{
		// Clearing the runId makes update ignore notifications meant for the previous run.
		fc.setRunId( null );
        super.returnObject( fc );
	} // returnController( FlowController fc )

} // Fin -> class FlowControllersPool
