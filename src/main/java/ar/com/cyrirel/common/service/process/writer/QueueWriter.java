package ar.com.cyrirel.common.service.process.writer;

/**
 * Clase base de los escritores en una cola registrada en QueuesManager.
 */
public class QueueWriter extends Writer
{
	/** Nombre de la cola en la que se escribe */
	private String queueName;

	protected String getQueueName(){ return queueName; }
	protected void setQueueName( String queueName ){ this.queueName = queueName; }
}
