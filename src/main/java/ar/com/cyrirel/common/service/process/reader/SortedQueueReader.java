/*
 * Takes an element passed through the context under "queueElement" and decides whether it is still
 * fresh enough to process. configure reads a waiting timeout and the name of a queue that must
 * already exist in QueuesManager. execute stamps the element's leave time, compares the time it
 * spent in the queue with the timeout, and on success copies the element's entries into the
 * context and keeps the element under "queueObject". A negative timeout disables the age check.
 * execute returns 0 to let processing go on, and 1 for a stale or malformed element or when an
 * earlier step failed.
 */
package ar.com.cyrirel.common.service.process.reader;

import ar.com.cyrirel.common.global.QueuesManager;
import ar.com.cyrirel.common.utils.JDOMUtilities;

import java.util.HashMap;
import java.util.Iterator;

import org.jdom.Element;

public class SortedQueueReader extends QueueReader {

    /**
     * Milliseconds; negative means no limit. With 0 every element is rejected, because the
     * comparison in execute is strict.
     */
    private long queueWaitingTimeout;
    
    
    public long getQueueWaitingTimeout() {
        return this.queueWaitingTimeout;
    }
    
    
    public void setQueueWaitingTimeout(long maxWaitTime) {
        this.queueWaitingTimeout = maxWaitTime;
    }
    
    
    public void configure(Element processElement) throws Exception {
        try {
            super.configure(processElement);
            
            if (this.isConfigured()) {
                String timeoutStr = JDOMUtilities.getAttribute(processElement, "queueWaitingTimeout");
                long timeout = 0;
                try {
                    // A missing attribute also lands in the catch, because Long.parseLong(null)
                    // throws NumberFormatException, so absent and non-numeric values both become
                    // -1.
                    timeout = Long.parseLong(timeoutStr);
                }
                catch (NumberFormatException nfex) {
                    doLog( LOG_INFO, "No se pudo hacer numerico el atributo 'queueWaitingTimeout', revise la configuracion");
                    timeout = -1;
                }
                
                // Both branches store the same value; only the log message differs.
                if (timeout < 0) {
                    doLog( LOG_CONFIG, "No se ha configurado timeout para los elementos de la cola, todos seran procesados");
                    this.setQueueWaitingTimeout(timeout);
                }
                else {
                    doLog( LOG_CONFIG, "Timeout de elementos en cola: " + timeout + " milisegundos. Si se supera este tiempo, el elemento no sera procesado");
                    this.setQueueWaitingTimeout(timeout);
                }
                
                String queue = JDOMUtilities.getAttribute(processElement, "queueName");
                if (queue == null || "".equalsIgnoreCase(queue.trim())) {
                    doLog( LOG_CONFIG, "El nombre de cola indicado para la lectura es invalido");                        
                    this.setConfigured(false);
                }
                else {
                    // The queue must already be registered when configure runs, otherwise the
                    // reader stays unconfigured.
                    if (!QueuesManager.existsQueue(queue.trim())) {
                        doLog( LOG_SEVERE, "No se pudo encontrar una cola con el nombre especificado");
                        this.setConfigured(false);
                    }
                    else {
                        this.setQueueName(queue.trim());
                        doLog( LOG_CONFIG, "Nombre de la cola a leer: " + this.getQueueName());
                    }
                }
            }
        }
        catch (Exception ex) {
            // This class also marks itself unconfigured and logs before rethrowing.
            this.setConfigured(false);
            doLogException(ex, this.getClass().getName(), "configure( Element processElement )");
            throw ex;
        }
    }
    
    
    public int execute(HashMap aContext, boolean errorFree) {
        
        int execResult;
        
        if (errorFree) {
            try {
                // The element is the one the QueueListener took off the queue for this controller.
                // It must be a HashMap holding "queueEnterTime" as a millisecond string.
                // Otherwise an exception results and the method returns 1.
                HashMap element = (HashMap)aContext.get("queueElement");
                // The leave time is written into the element itself, so it travels with the
                // element into the context and into "queueObject".
                element.put("queueLeaveTime", String.valueOf(System.currentTimeMillis()));
                
                doLog( LOG_FINEST, "Se ha leido un elemento de la cola");
                
                // Both times are read back as strings; a missing or non-numeric queueEnterTime
                // throws, and the method returns 1.
                long queueEnterTime = Long.parseLong((String)element.get("queueEnterTime"));
                long queueLeaveTime = Long.parseLong((String)element.get("queueLeaveTime"));
                
                doLog( LOG_FINEST, "Tiempo de permanencia en cola del elemento: " + (queueLeaveTime - queueEnterTime) + " milisegundos");
                
                // Example: timeout 5000 and entry at 1000 ms; a leave time of 5999 gives 4999,
                // which is below 5000, so the element is processed, while 6000 gives 5000, which
                // is not, so it is rejected.
                if ((this.getQueueWaitingTimeout() < 0) || (this.getQueueWaitingTimeout() > (queueLeaveTime - queueEnterTime))) {
                    execResult = 0;
                    
                    Object key;
                    // Keys already present in the context win; only absent keys, which may include
                    // queueEnterTime and queueLeaveTime, are copied.
                    for (Iterator keysIterator = element.keySet().iterator(); keysIterator.hasNext();) {
                        key = keysIterator.next();
                        if (!aContext.containsKey(key))
                            aContext.put(key, element.get(key));
                    }
                    
                    // The whole element is also kept, including entries that were not copied
                    // because the context already had those keys.
                    aContext.put("queueObject", element);
                }
                else {
                    // A stale element leaves the context unchanged apart from the leave time
                    // stamped on the element.
                    execResult = 1;
                    doLog( LOG_WARNING, "TIMEOUT --> El elemento ha permanecido mas de " + this.getQueueWaitingTimeout() + "milisegundos en la cola");
                }
                
                if (execResult == 0)
                    doLog( LOG_FINER, "El proceso " + this.getClass().getName() + " se ha ejecutado correctamente");
            }
            catch (Exception ex) {
                execResult = 1;
                doLogException(ex, "SortedQueueReader", "execute( HashMap aContext, boolean errorFree )");
            }
        }
        else {
            // When an earlier step failed, the queue element is not touched at all.
            execResult = 1;
            doLog( LOG_WARNING, "No se ha ejecutado el proceso " + this.getClass().getName() + " debido a errores en procesos anteriores");
        }
        return execResult;
    }
}
