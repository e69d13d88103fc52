package ar.com.cyrirel.common.service.process.reader;

/**
 * Clase base de los lectores de una cola registrada en QueuesManager.
 */
public class QueueReader extends Reader {

    /** Nombre de la cola a leer */
    private String queueName;

    protected String getQueueName() {
        return this.queueName;
    }

    protected void setQueueName(String queueName) {
        this.queueName = queueName;
    }
}
