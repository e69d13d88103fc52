package ar.com.cyrirel.common.service.process.writer;

import ar.com.cyrirel.common.global.QueuesManager;
import ar.com.cyrirel.common.queue.ObjectContainer;
import ar.com.cyrirel.common.utils.JDOMUtilities;

import java.util.HashMap;

import org.jdom.Element;

/**
 * Puts the whole context map into an ObjectContainer queue so a reader can pick it up later.
 */
public class SortedQueueWriter extends QueueWriter {

	public SortedQueueWriter(){ super(); }
	
	/**
	 * A failure here is rethrown after the writer is marked unconfigured.
	 */
	public void configure( Element processElement ) throws Exception{
		
		try{
			super.configure( processElement );
			if( isConfigured() ){
				// obtengo el nombre de la cola
				String queue = JDOMUtilities.getAttribute( processElement, "queueName" );
				if( queue != null && !"".equalsIgnoreCase( queue.trim() ) ){
					if( QueuesManager.existsQueue( queue.trim() ) ){
						// el nombre de la cola es valido						
						setQueueName( queue.trim() );
						doLog( LOG_CONFIG, "Nombre de la cola a leer: "+ getQueueName() );
					}else{
						// el nombre indicado no corresponde a una cola de las existentes
						doLog( LOG_SEVERE, "No se pudo encontrar una cola con el nombre especificado" );
						setConfigured( false );
					}// end. if-else
				}else{
					doLog( LOG_CONFIG, "El nombre de cola indicado para la escritura es invalido" );
					setConfigured( false );
				}// end. if-else
			}// end. if
		}catch( Exception ex ){
			setConfigured( false );
			doLogException( ex, getClass().getName(), "configure( Element processElement )" );
			throw ex;			
		}// end. try-catch
	}// end. configure()
	
	public int execute( HashMap aContext, boolean errorFree ) {
		int execResult;
		ObjectContainer queue = null;
		
		if( errorFree ){
			try{
				// este string es lo que se utilizara para obtener el objeto en el reader
				aContext.put( "objectKey", this.getControllerRunId() );
				// Stored as a String of epoch milliseconds, stamped before the put, so the time
				// spent inside put counts as time in the queue.
				aContext.put( "queueEnterTime", String.valueOf( System.currentTimeMillis() ) );
				
				// se obtiene la cola sobre la cual operará este writer
				queue = (ObjectContainer)QueuesManager.getQueue( getQueueName() );
				// agrega el contexto en la cola
				queue.put( aContext );
				doLog( LOG_FINEST, "ELEMENTO < " + getControllerRunId() + " > AGREGADO A LA COLA. CANTIDAD: " + queue.size() );
				
				execResult = 0;
			}catch( Exception ex ){
				execResult = 1;
				doLog( LOG_FINEST, "ERROR --> ELEMENTO < " + getControllerRunId() + " > NO FUE AGREGADO A LA COLA DEBIDO A ERRORES" );
				doLogException( ex, getClass().getName(), "execute( HashMap aContext, boolean errorFree )" );
			}// end. try-catch
		}else{
			// No entry is added when earlier steps failed, and the result is 1.
			execResult = 1;
			doLog( LOG_FINEST, "ERROR --> ELEMENTO < " + getControllerRunId() + " > NO FUE AGREGADO A LA COLA DEBIDO A ERRORES" );
			doLog( LOG_WARNING, "No se ha ejecutado el proceso " + getClass().getName() + " debido a errores en procesos anteriores" );		
		}// end. if-else
		return execResult;
	}// end. execute()

}// end. SortedQueueWriter
