package ar.com.cyrirel.common.service.process.writer;

import ar.com.cyrirel.common.global.QueuesManager;
import ar.com.cyrirel.common.queue.ObjectContainer;
import ar.com.cyrirel.common.utils.JDOMUtilities;

import java.util.HashMap;
import java.util.Iterator;

import org.jdom.Element;

/**
 * Clase que implementa la escritura de un mensaje en un mapa.
 */
public class UnsortedMapWriter extends QueueWriter
{
	public UnsortedMapWriter()
	{
		super();
	}

	/**
	 * Configura el mapWriter
	 * - El queueName es usado para identificar el mapa donde se escribe la informacion
	 */
	public void configure( Element processElement ) throws Exception
	{
		try
		{
			super.configure( processElement );
			
			// The map name is checked only when the base configuration succeeded. It must name a
			// queue already registered in QueuesManager, or the writer stays unconfigured.
			if( this.isConfigured() )
			{
				String queue = JDOMUtilities.getAttribute( processElement, "queueName" );
				if( queue != null && !"".equalsIgnoreCase( queue.trim() ) )
				{
					if( QueuesManager.existsQueue( queue.trim() ) )
					{
						setQueueName( queue.trim() );
						doLog( LOG_CONFIG, "Nombre del mapa a utilizar: " + this.getQueueName() );
					}
					else
					{
						doLog( LOG_SEVERE, "No se pudo encontrar el mapa con el nombre especificado" );
						this.setConfigured( false );
					}
				}
				else
				{
					doLog( LOG_CONFIG, "El nombre de mapa indicado para la escritura es invalido" );
					this.setConfigured( false );
				}
			}
		}
		catch( Exception ex )
		{
			this.setConfigured( false );
			doLogException( ex, this.getClass().getName(), "configure( Element processElement )" );
			throw ex;
		}
	}

	
	/**
	 * Escribe un mensaje en un mapa
	 * Se utiliza el contexto externo para poner la info que se enviara por el mapa.
	 * El objectKey se toma del contexto externo
	 */
	public int execute( HashMap aContext, boolean errorFree )
	{
		int execResult  = 0;

		if( errorFree )
		{
			try
			{
				// aContext must hold a HashMap under "queueObject"; otherwise the cast or get
				// fails and the result is 1.
				HashMap extContext = (HashMap)aContext.get( "queueObject" );
				
				String objectKey = (String)extContext.get( "objectKey" );

				// Ponemos en el contexto externo los items del contexto interno que aun no existan en el
				Iterator keysIterator = aContext.keySet().iterator();
				while( keysIterator.hasNext() ) // Repetimos por todos los item
				{
					Object key = keysIterator.next();

					// Existing keys in the external context win, and only missing ones are copied.
					// Unless extContext already has "queueObject", it ends up holding a reference
					// to itself under that key.
					if( !extContext.containsKey( key ) )
						extContext.put( key, aContext.get( key ) );
				}

				// Ahora pongo el contexto en el mapa de salida
				
				ObjectContainer queue = (ObjectContainer)QueuesManager.getQueue( this.getQueueName() );

				// The object is stored under the objectKey that came from the external context,
				// not from aContext.
				queue.putWithKey( objectKey, extContext );
				
				doLog( LOG_FINEST, "Se agrego el elemento <" + objectKey + "> al mapa de salida" );
				doLog( LOG_FINER, "Elementos en el mapa: " + queue.size() );

				execResult = 0;

				// execResult was just set to 0, so this always logs.
				if( execResult == 0 )
					doLog( LOG_FINER, "El proceso " + getClass().getName() + " se ha ejecutado correctamente" );
			}
			catch( Exception ex )
			{
				execResult = 1;
				doLogException( ex, "SortedQueueReader", "execute( HashMap aContext, boolean errorFree )" );
			}
		}
		else
		{
			execResult = 1;
			doLog( LOG_WARNING, "No se ha ejecutado el proceso " + getClass().getName() + " debido a errores en procesos anteriores" );
		}

		return execResult;
	}
}
