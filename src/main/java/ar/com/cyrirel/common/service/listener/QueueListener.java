package ar.com.cyrirel.common.service.listener;

import ar.com.cyrirel.common.global.QueuesManager;
import ar.com.cyrirel.common.queue.ObjectContainer;
import ar.com.cyrirel.common.queue.Queue;
import ar.com.cyrirel.common.service.controller.FlowController;
import ar.com.cyrirel.common.utils.JDOMUtilities;

import java.util.Observable;
import java.util.Observer;
import java.util.logging.Level;

import org.jdom.Element;

/**
 * <B> PROPOSITO DE LA CLASE: </B>  Implementación de un Listener que se utilice
 * para escuchar parte de un "Servicio" (Service), que deriva el
 * evento a un Controlador del Flujo de Servicios.
 *
 */
public class QueueListener extends Listener implements Observer {

    // Indica el nombre de la cola en la cual registrar al QueueListener
    private String queueName;


    /**
     * Retorna el nombre de la cola en la cual registrar al QueueListener
     * @return String
     */
    protected String getQueueName() {
        return queueName;
    }

    /**
     * Se utiliza para establecer el nombre de la cola en la cual registrar al QueueListener
     * @param name
     */
    protected void setQueueName(String name) {
        this.queueName = name;
    }

    /**
     * Se utiliza para configurar el Listener
     */
    public boolean configure(Element anElement)
    {
        boolean result;

        try
        {
            //  Configuro la clase base
            result = super.configure(anElement);

            if( result )
            {
                // The "registerInQueue" attribute must be non-blank after trimming. It must also
                // name a queue that already exists in QueuesManager when configure runs, or the
                // result is false.
                String name = JDOMUtilities.getAttribute(anElement, "registerInQueue");
                if( name != null && ! "".equals( name.trim() ) )
                {
                    // Establecemos el nombre de la cola en la cual el QueueListener se registrará
                    setQueueName( name.trim() );

                    //me agrego al queue manager como observador de la cola
                    Queue aQueue = QueuesManager.getQueue( getQueueName() );
                    if( aQueue != null ) {
                        // As an Observer, update is called on every notification from the queue,
                        // which wakes run.
                        aQueue.addObserver( this );
                        doLog(Level.CONFIG, "El QueueListener es Observer de la cola '" + getQueueName() + "'");
                    }
                    else
                    {
                        doLog(Level.WARNING, "ERROR DE CONFIGURACION --> La cola a escuchar no existe");
                        result = false;
                    }
                }
                else
                {
                    doLog(Level.WARNING, "ERROR DE CONFIGURACION --> El nombre de la cola a escuchar es inválido");
                    result = false;
                }
            }
        }
        catch(Exception ex)
        {
            doLogException(ex, "configure( Element anElement )");
            result = false;
        }

        return result;
    }

    /**
     * Despierta al Listener que espera elementos en la cola.
     */
    private synchronized void activateListener() {
        // notify needs this object's monitor, hence synchronized. A notify sent while run is not
        // waiting is lost, but run checks queue.empty before each wait, so no element is missed.
        this.notify();
        doLog(Level.FINE, "El Queue Listener fue notificado");
    }

    /**
     * Recibe la notificacion de la cola observada y activa el Listener.
     */
    public void update(Observable observable, Object obj) {
        // Runs on the thread that notifies the queue. It blocks until run releases the monitor,
        // which happens only inside wait.
        this.activateListener();
    }

    /**
     * se utiliza para que la clase funcione como un thread de Java
     */
    public synchronized void run() {
        FlowController aController = null;
        Object queueElement = null;

        // Local counter, separate from the inherited controllerCount, used only to name
        // controllers.
        int controllerCounter = 0;
        // The cast is outside the try, so a queue of another type ends the thread with an uncaught
        // ClassCastException.
        ObjectContainer queue = (ObjectContainer) QueuesManager.getQueue( this.getQueueName() );

        // Si me encuentro la cola, inicilizo el listener
        if (queue != null) {
            setListening(true);
            doLog(Level.FINE, "Se ha iniciado el LISTENER para la cola");
        }
        else {
            // Listening stays false, so both blocks below are skipped and run ends after logging
            // the shut-down message.
            doLog(Level.SEVERE, "No se ha encontrado la cola en el QueuesManager");
        }

        try
        {
            // One controller is borrowed, named "svc_1", configured, initialized and returned to
            // the pool before any element arrives.
            if( this.isListening() )
            {
                // TODO : Inicializacion a traves de objeto sentinela
                aController = getPool().borrowController();
                controllerCounter++;
                aController.setControllerName(getServiceContext().get("serviceName") + "_" + controllerCounter);
                aController.setServiceName(getServiceName());
                aController.configure( getControllerElement() );
                aController.getContext().put( "serviceContext", getServiceContext() );
                aController.initialize();
                while( ! aController.isWaiting() )
                    Thread.yield();
                getPool().returnController( aController );
            }

            while( this.isListening() )
            {
                // Espero a que me notifiquen
                while( queue.empty() )
                {
                    // The loop guards against spurious wakeups and against notifications that
                    // arrive after the queue was already drained.
                    wait();
                }

                doLog(Level.FINER, "#################### Se ha encontrado un elemento en la cola");

                // Obtengo un objeto del pool de FlowControllers
                aController = null;
                // Retries every 50 ms while the pool throws. wait releases the monitor, so update
                // callers can proceed in the meantime.
                while( aController == null )
                {
                    try
                    {
                        aController = getPool().borrowController();
                    }
                    catch(Exception anEx)
                    {
                        this.wait(50);
                    }
                }

                doLog(Level.FINEST, "Se ha obtenido el FlowController <RUN_ID:" + aController.getRunId() + " - NAME:" + aController.getControllerName() + ">");

                // Si el controller aun no fue configurado, lo hago
                if( ! aController.isConfigured() )
                {
                    // Genero el nombre del FlowController del servicio
                    controllerCounter++;
                    aController.setControllerName(getServiceContext().get("serviceName") + "_" + controllerCounter);
                    aController.setServiceName(getServiceName());

                    //Inyecto el service context
                    aController.getContext().put( "serviceContext", getServiceContext() );

                    // Configured once; on false the controller is invalidated in the
                    // pool and the loop goes back to waiting, with the queue element still queued.
                    if( ! aController.configure( getControllerElement() ) )
                    {
                        getPool().invalidateObject( aController );
                        doLog(Level.WARNING, "ERROR DE CONFIGURACION: La transaccion ha fallado. No se pudo configurar el FlowController");
                        continue;
                    }
                    aController.initialize();

                    // Espero a que el Controlador este inicialiado
                    while( ! aController.isWaiting() )
                    {
                        // Busy-yields until the controller thread is waiting. The monitor stays
                        // held throughout.
                        Thread.yield();
                    }
                }

                // A controller that names its own queue needs that queue to exist. Otherwise the
                // controller goes back to the pool and the element stays in the queue, to be taken
                // 50 ms later.
                Queue observableQueue = QueuesManager.getQueue( aController.getQueueName() );
                if( aController.getQueueName() != null && ! "".equals( aController.getQueueName() ) && observableQueue == null )
                {
                    getPool().returnController( aController );
                    doLog(Level.WARNING, "El Flow Controller no pudo ser registrado en el observer");
                    this.wait( 50 );
                    continue;
                }

                // Obtengo el elemento de la cola
                queue = (ObjectContainer) QueuesManager.getQueue( this.getQueueName() );
                // Exactly one element is taken per loop pass and given to one controller.
                queueElement = queue.getNext();

                doLog(Level.FINEST, "Se ha tomado un elemento de la cola");

                // Incluyo el elemento tomado de la cola al Flow Controller
                aController.getContext().put("queueElement", queueElement);

                // Si el controlador espera una cola, lo registramos como observador de ella
                if( observableQueue != null )
                {
                    observableQueue.addObserver( aController );
                    doLog(Level.FINEST, "El FlowController ha sido registrado en el observer");

                    // Yielding gives the activated controller a chance to run before the next
                    // pass.
                    aController.activate();
                    Thread.yield();
                }
                else {
                    // Activo el Controlador
                    aController.activate();
                    Thread.yield();
                } //end - if
            } // end while
            doLog(Level.FINE, "Se ha bajado el LISTENER, ya no tomará nuevos elementos de la cola");

        } // end try
        catch(Exception ex)
        {
            doLog(Level.WARNING, "Se ha bajado el LISTENER debido a un error, ya no tomará nuevos elementos de la cola");
            doLogException(ex, "run()");
        }
    }

}
