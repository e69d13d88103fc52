package ar.com.cyrirel.common.service.controller;

import org.apache.commons.pool.BasePoolableObjectFactory;

/**
 * Factory de FlowController's para el pool.
 */
public class FlowControllersFactory extends BasePoolableObjectFactory 
{
	
	/**
	 * Crea un nuevo FlowController.
	 * @return <i>Object</i>: El objeto construido por la factory.
	 */
	public Object makeObject() 
	{
		// The controller is returned unconfigured and with its thread not started.
		return( new FlowController() );
	} // makeObject()

	/**
	 * Destruye un FlowController.
	 * @param aFlowController El FlowController a destruir.
	 */
	public void destroyObject(Object aFlowController) 
	{
		// Only the parameter reference is cleared. Nothing is done to the controller or its
		// thread.
		aFlowController = null;
	} // destroyObject(Object aFlowController)

} // Fin -> class FlowControllersFactory
