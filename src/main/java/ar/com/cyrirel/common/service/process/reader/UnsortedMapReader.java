package ar.com.cyrirel.common.service.process.reader;

import ar.com.cyrirel.common.global.QueuesManager;
import ar.com.cyrirel.common.queue.UnsortedMap;
import ar.com.cyrirel.common.utils.JDOMUtilities;

import java.util.HashMap;

import org.jdom.Element;

/**
 * Reads the context stored under this controller's run id from an UnsortedMap held by
 * QueuesManager. It looks items up by key instead of taking them in arrival order.
 */
public class UnsortedMapReader extends QueueReader
{	
	// milisegundos que puede esperar para encontrar el proximo mensaje en la cola
	private long queueTimeout = 0;
	/**
	 * Milliseconds that doWait blocks before each lookup; 0 means no wait at all.
	 */
	protected long getQueueTimeout(){ return this.queueTimeout; }
	protected void setQueueTimeout( long time ){ this.queueTimeout = time;}

	public UnsortedMapReader(){ super(); }
	
	public void configure( Element processElement ) throws Exception{
		try{
		
			super.configure( processElement );
			if( isConfigured() ){
				// obtengo el nombre de la cola
				String queue = JDOMUtilities.getAttribute( processElement, "queueName" );
				// A missing or blank name, or one QueuesManager does not know, marks the reader
				// unconfigured.
				if( queue != null && !"".equalsIgnoreCase( queue.trim() ) ){
					if( QueuesManager.existsQueue( queue.trim() ) ){
						// el nombre de la cola es valido						
						setQueueName( queue.trim() );
						doLog( LOG_CONFIG, "Nombre del mapa a leer: "+ getQueueName() );
					}else{
						// el nombre indicado no corresponde a una cola de las existentes
						doLog( LOG_SEVERE, "No se pudo encontrar el mapa con el nombre especificado" );
						setConfigured( false );
					}// end. if-else
				}else{
					doLog( LOG_CONFIG, "El nombre de mapa indicado para la lectura es invalido" );
					setConfigured( false );
				}// end. if-else
				
				// si el tag 'queueProcessTimeout' NO EXISTE ó NO TIENE VALOR, TOMA COMO DEFAULT 30 SEGUNDO. Esto
				// indica el tiempo máximo para que la cola determine que un controller no se ejecutará nunca más
				String timeout = JDOMUtilities.getAttribute( processElement, "queueProcessTimeout" );
				// Any non-numeric value falls back to 30000 ms. For example, "abc" or "" give
				// 30000, while "5000" gives 5000.
				try{
					setQueueTimeout( Long.parseLong( timeout.trim() ) );
					doLog( LOG_CONFIG, "Se ha fijado el timeout para el proceso completo cola en: " + getQueueTimeout() + " milisegundos" );
				}catch( NumberFormatException nfex ){
					setQueueTimeout( 30000 );
					doLog( LOG_CONFIG, "NO se ha configurado el timeout para el proceso completo cola o el valor es inv\u00e1lido. DEFAULT <" + getQueueTimeout() + " milisegundos>" );
				}// end try-catch				
			}// end. if
		}catch( Exception ex ){
			setConfigured( false );
			doLogException( ex, getClass().getName(), "configure( Element processElement )" );
			throw ex;			
		}// end. try-catch
	}// end. configure()
	
	/**
	 * Waits on the current thread's own monitor, so it returns early only when something notifies
	 * this thread object.
	 */
	private void doWait() throws InterruptedException{
		// en caso de tener activado el timeout, puede ocurrir que no exista un controller para
		// ejecutar lo que se encuentra en esta cola
		long waitStart = System.currentTimeMillis();
		
		// la cola espera un máximo de <getQueueTimeout()> un mensaje con el mismo nombre que el controller
		if( this.getQueueTimeout() > 0 ){
			// wait() requiere poseer el monitor del objeto
			synchronized( Thread.currentThread() ){
				Thread.currentThread().wait( this.getQueueTimeout() );
			}
		}
		// An elapsed time at or above the timeout counts as a full timeout. Anything shorter means
		// an early wake, and only then does the thread yield.
		long waitEnd = System.currentTimeMillis();
		// si la diferencia entre el comienzo de la espera y el fin de la espera es mayor ó igual al
		// tiempo indicado para el timeout se registra el timeout
		if( (waitEnd - waitStart) >= this.getQueueTimeout() ){
			
				doLog( LOG_WARNING, "TIMEOUT --> El Thread (FlowController) <" 
										+ this.getControllerName() + "> ha esperado demasiado tiempo" );			
		}else{
			// llamo al yield para que cualquier otro thread (incluyendo a los controllers) pueda
			// ejecutarse
			Thread.yield();
		}// end. if-else
		
	}// end.doWait()
	
	/**
	 * Returns 0 when the lookup ran, whether or not it found anything. Returns 1 on an exception
	 * or when errorFree is false.
	 */
	public int execute( HashMap aContext, boolean errorFree ) {
		int execResult;
		HashMap newContext = null;
		if( errorFree ){
			try{
				// forzar que el thread espere un tiempo teniendo en cuenta el parametro TIMEOUT
				this.doWait();
				// obtengo el message de la queue con la key <this.getControllerRunId()>
				newContext = this.getElementFromMap( this.getControllerRunId() );
				// When nothing is stored under the run id, "invalidateController" is added with a
				// null value. Only the key's presence carries the signal.
				if( newContext == null ){
					// forzar que el controller se quede esperando
					aContext.put( "invalidateController", null );
					doLog( LOG_FINE, "NO SE ENCONTRO el elemento < " + this.getControllerRunId() + " ( " + this.getControllerName() + " ) > en el mapa" );
				}else{
					// The element's entries are copied into the caller's context.
					aContext.putAll( newContext );
					doLog( LOG_FINE, "SE HA OBTENIDO el elemento < " + this.getControllerRunId() + " ( " + this.getControllerName() + " ) > del mapa" );
				}// end. if-else
				
				execResult = 0;
				
			}catch( Exception ex ){
				// The lookup is repeated so a missing element is still flagged after a failure.
				// Errors from this retry are swallowed, so the original exception is the one
				// logged.
				try{
					if( this.getElementFromMap( this.getControllerRunId() ) == null ){
						// forzar que el controller se quede esperando
						aContext.put( "invalidateController", null );
						doLog( LOG_FINE, "NO SE ENCONTRO el elemento < " + this.getControllerRunId() + " ( " + this.getControllerName() + " ) > en el mapa" );
					}// end. getElementFromMap()
				}catch( Exception errorEx ){ }// end. try - catch
				execResult = 1;				
				doLogException( ex, getClass().getName(), "execute( HashMap aContext, boolean errorFree )" );
			}// end. try-catch
		}else{
			// por errores en ejecuciones anteriores no se toca la cola
			try{
				// Even though the map is not consumed here, a missing element still tells the
				// controller to keep waiting.
				if( this.getElementFromMap( this.getControllerRunId() ) == null ){
					// forzar que el controller se quede esperando
					aContext.put( "invalidateController", null );
					doLog( LOG_FINE, "NO SE ENCONTRO el elemento < " + this.getControllerRunId() + " ( " + this.getControllerName() + " ) > en el mapa" );
				}// end. getElementFromMap()
			}catch( Exception errorEx ){ }// end. try - catch
			
			execResult = 1;
			doLog( LOG_WARNING, "No se ha ejecutado el proceso " + getClass().getName() + " debido a errores en procesos anteriores" );
		}// end. if-else
		
		return execResult;
	}// end. execute()
	
	/**
	 * Obtiene el elemento cuya clave es <code>key</code> del mapa indicado en la configuración.
	 * @param key Clave del mensaje que queremos obtener del mapa.
	 * @return El mensaje ( HashMap ) cuya clave es <code>key</code> si se pudo encontrar el mensaje, null de lo contrario.
	 */
	private HashMap getElementFromMap( String key ){
		HashMap result = null;
		// A queue registered under this name that is not an UnsortedMap raises ClassCastException,
		// which execute turns into result 1.
		UnsortedMap map = (UnsortedMap)QueuesManager.getQueue( getQueueName() );
		result = (HashMap)map.getByKey( getControllerRunId() );
		doLog( LOG_FINE, map.getKeysStream()  );
		
		return result;
	}// end. getElementFromMap()

}// end. UnsortedMapReader
