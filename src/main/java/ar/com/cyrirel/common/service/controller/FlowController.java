package ar.com.cyrirel.common.service.controller;

import ar.com.cyrirel.common.global.QueuesManager;
import ar.com.cyrirel.common.log.ServicesLogManager;
import ar.com.cyrirel.common.queue.Queue;
import ar.com.cyrirel.common.service.message.Message;
import ar.com.cyrirel.common.service.process.Process;
import ar.com.cyrirel.common.utils.JDOMUtilities;
import ar.com.cyrirel.common.utils.StringUtilities;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;
import java.util.logging.Level;

import org.jdom.Element;

/**
 * Controlador de flujo.
 * <p>
 * Crea un Thread y se mantiene en WAIT hasta que es notificado. Una vez activado itera sobre la secuencia de procesos, ejecutando cada uno de ellos.
 */
public class FlowController extends Thread implements Observer
{
	// ----------------------------------------------------------------
	// Propiedades de instancia
	// ----------------------------------------------------------------
	// Contexto de ejecución de la secuencia de procesos. Es utilizado para comunicar los diferentes procesos y evaluar su estado de ejecución.
	private HashMap context = null;
	// ArrayList de procesos a ejecutar.
	private ArrayList processes = null;
	// Nombre del servicio al cual está asociado la instancia, para poder recuperar su logger.
	private String serviceName;
	// Indica si la instancia fue configurada previamente.
	private boolean configured;
	// Indica si el controller está "esperando" ser activado.
	private boolean waiting = false;
	// Momentos en que el controller fue tomado y devuelto al pool.
	private long lastBorrowTime = -1;
	private long lastReturnTime = -1;
	private String queueName; // Nombre de la cola en la que se encuentra registrado.
	private String controllerName; // permite identificar al controlador por un nombre
    /**
     * update() compares notifications against this value. While it is null, no notification
     * matches.
     */
    private String runId; // Identificador que permite asociar todas las acciones que se lleven a cabo en una "corrida" del objeto.
	// ----------------------------------------------------------------
	// Getters y Setters de las propiedades de instancia
	// ----------------------------------------------------------------
	/**
	 * Getter del nombre de la cola en la cual se encuentra registrado el controller.
	 * @return El nombre de la cola.
	 */
    public String getQueueName(){
        return this.queueName;
    }
    /**
     * Setter del nombre de la cola en la cual se debe registrar al controller.
     * @param queueName El nombre de la cola.
     */
    protected void setQueueName(String queueName){
        this.queueName = queueName;
    }

    /**
	 * Devuelve el nombre del controlador used to identify this controller in logs
	 */
	public String getControllerName() {
		return controllerName;
	}
	/**
	 * Define el nombre con el que el controlador será identificado en los logs.
	 * Used to identify this controller in logs.
	 * @param aControllerName
	 */
	public void setControllerName(String aControllerName) {
		this.controllerName = aControllerName;
	}

	/**
	 * Setter del contexto de ejecución.
	 * @param newContext El contexto que se desea utilizar.
	 */
	private void setContext(HashMap newContext)
	{
		this.context = newContext;
	} // setContext(HashMap newContext)
	/**
	 * Getter del contexto de ejecución.
	 * @return El contexto de ejecución.
	 */
	public HashMap getContext()
	{
		// This is the live map, shared by every process in the sequence. What one process puts
		// here is seen by the processes after it.
		return( this.context );
	} // getContext()

	/**
	 * Setter de la lista de procesos.
	 * @param newProcesses the new processes
	 */
	private void setProcesses(ArrayList newProcesses)
	{
		this.processes = newProcesses;
	} // setProcesses( ArrayList newProcesses )
	
	/**
	 * Getter de la lista de procesos.
	 * @return the processes
	 */
	private ArrayList getProcesses()
	{
		return( this.processes );
	} // getProcesses()
	
	/**
	 * Agrega un proceso a la lista de procesos.
	 * @param aProcess El proceso a agregar.
	 */
	private void addProcess(Process aProcess)
	{
		getProcesses().add( aProcess );
	} // addProcess( Process aProcess )

	/**
	 * Setter que indica si el controller fue configurado o no.
	 * @param newConfigured Indica si el controller fue configurado o no.
	 */
	private void setConfigured( boolean newConfigured )
	{
		this.configured = newConfigured;
	} // setConfigured( boolean newConfigured )
	
	/**
	 * Indica si el controller fue configurado previamente.
	 * @return True si el controller fué configurado previamente.
	 */
	public boolean isConfigured()
	{
		return( this.configured );
	} // isConfigured()
	/**
	 * Setter que indica si el controller se encuentra a la espera de ser "activado" o no.
	 * @param newWait Indica si el controller se encuentra a la espera de ser "activado" o no.
	 */
	public void setWaiting( boolean newWait )
	{
		this.waiting = newWait;
	} // setWaiting( boolean newWait )
	
	/**
	 * Verifica si el controller se encuentra a la espera de ser "activado".
	 * @return True si el controller se encuentra a la espera de ser "activado".
	 */
	public boolean isWaiting()
	{
		return( this.waiting );
	} // isWaiting()

	/**
	 * Setter del identificador de la corrida del controller.
	 * @param newId Identificador de la corrida del controller.
	 */
	public void setRunId( String newId )
	{
		this.runId = newId;
	} // setRunId( String newId )
	/**
	 * Getter del identificador de la corrida del controller.
	 * @return Identificador de la corrida del controller.
	 */
	public String getRunId()
	{
		return( this.runId );
	} // getRunId()
	/**
	 * Getter del contexto del servicio.
	 * @return El contexto del servicio.
	 */
	public HashMap getServiceContext()
	{
		// Requires a HashMap under "serviceContext" that holds the pool under "controllersPool".
		// If it is absent, getControllersPool throws NullPointerException.
		return( (HashMap)getContext().get( "serviceContext" ) );
	} // getServiceContext()
	/**
	 * Obtiene el pool de FlowController's del Servicio al cual pertenece.
	 * @return El pool de FlowController's del Servicio al cual pertenece.
	 */
	public FlowControllersPool getControllersPool()
	{
		return( (FlowControllersPool)getServiceContext().get( "controllersPool" ) );
	} // getControllersPool()
	
	/**
	 * Setter del nombre del Servicio al cual está asociado el controlador.
	 * @param serviceName El nombre del Servicio al cual está asociado el controlador.
	 */
	public void setServiceName( String serviceName )
	{
		this.serviceName = serviceName;
	} // setServiceName( String serviceName )
	
	/**
	 * Getter del nombre del Servicio al cual está asociado el controlador.
	 * @return El nombre del Servicio al cual está asociado el controlador.
	 */
	public String getServiceName()
	{
		return( this.serviceName );
	} // getServiceName()
	
	private long getLastBorrowTime(){
        return lastBorrowTime;
    }
    public void setLastBorrowTime( long lastBorrowTime ){
        this.lastBorrowTime = lastBorrowTime;
    }
    private long getLastReturnTime(){
        return lastReturnTime;
    }
    public void setLastReturnTime( long lastReturnTime ){
        this.lastReturnTime = lastReturnTime;
    }
	// ----------------------------------------------------------------
	// Constructores de clase
	// ----------------------------------------------------------------
	/**
	 * Constructor por default. Crea un Thread, viene con el context y la ArrayList para procesos vacía.
	 */
	public FlowController()
	{
		/*
		 * 1) Creo el context 
		 * 2) Creo el ArrayList para los procesos 
		 */
		setContext( new HashMap() );
		// Context and list are created here, so configure and addProcess never see null.
		// configured stays false until configure succeeds.
		setProcesses( new ArrayList() );
		setConfigured( false );
	} // FlowController()

	/**
	 * Inicializa la instancia de FlowController a partir de anElement.
	 * @param anElement El Element de configuración.
	 * @return True si pudo ser configurado a partir de anElement o false en caso contrario.
	 */
	public boolean configure( Element anElement )
	{
		/*
		 * Declaro variables auxiliares 
		 */
		Iterator it = null; // Iterator para recorrer los elementos
		Element aProcessElement = null; // Elemento para recolectar cada proceso
		Element aMessageElement = null; // Elemento para recolectar cada mensaje
		String className = null; // Nombre de la clase a ser instanciadas.
		Class processClass = null; // Clase correspondiente al Process procesado.
		Class messageClass = null; // Clase correspondiente al Message procesado.
		Constructor processClassCtor = null; // Constructor del proceso a cargar.
		Process aProcess = null; // Recolectar cada proceso
		Message aMessage = null; // Recolectar cada mensaje
		boolean result = true; // Boolean de retorno
		/*
		 * Inicio los try/catch para interceptar Excepciones 
		 */
		try
		{
			// Every message element is read even after one fails. Process elements are read only
			// while result is still true, so any message error leaves the process list empty.
			doLog( Level.CONFIG, "Se ha iniciado la configuración del FlowController" );
			/*
			 * Inicio la cola en la cual voy a estar registrado como Observable y me registro
			 */
			String name = JDOMUtilities.getAttribute( anElement, "registerInQueue" );
			// A missing or blank attribute means no queue. The null queueName also makes
			// postOperation skip deregistration.
			if ( name == null || "".equals( name.trim() ) )
			{
			    setQueueName( null );
                doLog( Level.CONFIG, "El FlowController NO fue configurado como Observer" );
			}
            else
            {
                setQueueName( name.trim() );
                doLog( Level.CONFIG, "El FlowController es Observer de la cola '"+ getQueueName() +"'" );
                // If QueuesManager has no queue under this name, the name is kept but no observer
                // is registered, and nothing is logged. Registration happens only here, once per
                // configure.
                Queue aQueue = QueuesManager.getQueue( getQueueName() );
                if ( aQueue != null )
				    aQueue.addObserver( this );
            } // fin -> un nombre de cola fue definido
			
			/*
			 * Recupero los Nodos que son mensajes y los inicializo
			 */
			int found = 0, correct = 0; // Variables para saber cuantos ítems encontré y cuantos configuré.
			it = anElement.getChildren( "message" ).iterator();
			while ( it.hasNext() )
			{
				found++;
				/*
				 * Recupero el aMessageElement actual 
				 */
				aMessageElement = (Element)it.next();
				className = JDOMUtilities.getAttribute( aMessageElement, "className" );
				if ( className != null && ! "".equals( className.trim() ) )
				{
					// Si llegué acá, hay definida una clase para el mensaje
					doLog( Level.CONFIG, "*** INICIO de configuracion del mensaje " + className.trim() );
					/*
					 * Cargo la clase del mensaje 
					 */
					messageClass = Class.forName( className.trim() );
					/*
					 * Obtengo su Constructor y lo invoco para crear la instancia. 
					 */
					Constructor messageClassCtor = messageClass.getConstructor( null );
					// Message classes need a public no-argument constructor. Any reflection
					// failure jumps to the catch, and configure returns false.
					aMessage = (Message)messageClassCtor.newInstance( null );
					/*
					 * Configuro el message.
					 */
					aMessage.configure( aMessageElement);
					/*
					 * El mensaje se agrega al contexto utilizando la key establecida por el atributo 'contextKey'. 
					 */
					String contextKey = JDOMUtilities.getAttribute( aMessageElement, "contextKey" );
					if ( contextKey != null && ! "".equals( contextKey.trim() ) )
					{
						// A repeated contextKey replaces the earlier message in the map, yet both
						// count as correct.
						getContext().put( contextKey, aMessage );
						correct++;
						doLog( Level.CONFIG, "El mensaje ha sido agregado al contexto" );
					}
					else
					{
						doLog( Level.SEVERE, "ERROR DE CONFIGURACION --> No se ha definido el atributo 'contextKey' para el mensaje" );
						result = false;
					} // fin -> no se definió el atributo 'contextKey'
					doLog( Level.CONFIG, "*** FIN de la configuracion del mensaje" );
				}
				else
				{
					doLog( Level.SEVERE, "ERROR DE CONFIGURACION --> No se ha definido el atributo 'className' para el mensaje" );
					result = false;
				} // fin -> no se definió el atributo "className"
			} // fin -> proceso cada uno de los mensajes definidos
			
			// found equals correct only when every message element produced a context entry. For
			// example, 3 found and 2 correct gives false.
			if( found != correct )
			{
				doLog( Level.WARNING, "ERROR DE CONFIGURACION --> No se pudieron configurar todos los mensajes" );
				result = false;
			} // fin -> no se pudieron configurar todos los mensajes
			doLog( Level.CONFIG, "Mensajes encontrados: < " + found + " > - Mensajes configurados: < " + correct + " >" );

			/*
			 * Recupero los Nodos que son procesos y los inicializo
			 */
			found = 0; correct = 0; // Variables para saber cuantos ítems encontré y cuantos configuré.
			it = anElement.getChildren( "process" ).iterator();
			// The "&& result" stops at the first failure. Processes added before it stay in the
			// list even though configure returns false.
			while ( it.hasNext() && result )
			{
				found++;
				/*
				 * Recupero el aProcessElement actual 
				 */
				aProcessElement = (Element)it.next();
				className = JDOMUtilities.getAttribute( aProcessElement, "className" );
				if ( className != null && ! "".equals( className.trim() ) )
				{
					// Si llegué acá, hay definida una clase para el proceso
					doLog( Level.CONFIG, "%%% INICIO de configuracion del proceso " + className.trim() );
					/*
					 * Cargo la clase del proceso 
					 */
					processClass = Class.forName( className.trim() );
					/*
					 * Obtengo su Constructor y lo invoco para crear la instancia. 
					 */
					processClassCtor = processClass.getConstructor( null );
					// Each process gets setId(correct) before its own configure. Because the loop
					// stops at the first failure, ids run 0, 1, 2 and match the index in the
					// process list.
					aProcess = (Process)processClassCtor.newInstance( null );
					/*
					 * Le seteo el nombre que identifica al controller dueño del proceso. 
					 */
					aProcess.setControllerName( this.getControllerName() );
					/*
					 * Le seteo el nombre del servicio que es dueño del proceso. 
					 */
					aProcess.setServiceName( this.getServiceName() );
					/*
					 * Le asigno un número único para identificarlo 
					 */
					aProcess.setId( correct );
					/*
					 * Configuro el process 
					 */
					aProcess.configure( aProcessElement);
					/*
					 * Pregunto si pudo configurarse antes de agregarlo al ArrayList de procesos 
					 */
					if ( aProcess.isConfigured() )
					{
						// Only configured processes are added. List order follows element order,
						// which is also execution order.
						addProcess( aProcess );
						correct++;
						doLog( Level.CONFIG, "Se ha creado y configurado el proceso: " + aProcess.getClass().getName() );
					}
					else
					{
						result = false;
						doLog( Level.WARNING, "ERROR DE CONFIGURACION --> No se pudo configurar el proceso: " + className.trim() );
					} // fin -> Se pudo crear y configurar el proceso
					doLog( Level.CONFIG, "%%% FIN de la configuracion del proceso" );
				}
				else
				{
					doLog( Level.SEVERE, "ERROR DE CONFIGURACION --> No se ha definido el atributo 'className' para el proceso" );
					result = false;
				} // fin -> no se definió un nombre de clase (className) para el proceso
			} // fin -> proceso cada uno de los procesos definidos
			
			doLog( Level.CONFIG, "Procesos encontrados: < " + found + " > - Procesos configurados: < " + correct + " >" );

			/*
			 * Indico que se configuró el FlowController 
			 */
			if ( result )
			{
				// configured turns true only when everything succeeded. A failed configure leaves
				// behind any context entries and processes already added.
				setConfigured( true );
				doLog( Level.CONFIG, "El FlowController ha sido configurado" );
			} // fin -> el FlowController fué configurado
			
			/*
			 * Devuelvo el resultado de la operación 
			 */
			return( result );
		} // fin -> try de la configuración del controller
		catch (Exception ex) 
		{
			doLogException( ex, "configure( Element anElement )" );
			// An exception returns false and leaves configured unchanged.
			return( false );
		} // fin -> catch de la configuración del controller
	} // configure( Element anElement )
	
	/**
	 * Ejecuta la secuencia de procesos. El contexto de ejecución es recibido como parámetro de cada proceso.
	 * Si un proceso devuelve -1, la secuencia completa se vuelve a ejecutar.
	 * @exception Exception Si falla la ejecución de algún proceso.
	 */
	public void runProcesses() throws Exception 
	{
		Iterator it = null; // Utilizado para recorrer la lista de 'processes'
		Process aProcess = null; // Proceso actual a ejecutar.
		boolean errorFree = true; // Indica si la ejecución hasta el momento fue 'exitosa'.
		int result = 0; // Variable para almacenar el resultado del método 'execute(...)'
		/*
		 * Inicio los try/catch
		 */
		try
		{
			// A restart runs the whole sequence again from the first process.
			boolean restart = false; // Define si la ejecución completa se repite desde cero
			long trxStartTime = 0; // Tiempo de inicio de la transacción
			long trxEndTime = 0; // Tiempo de finalización de la transacción
			long currentTime = 0; // Tiempo actual, utilizado para obtener el tiempo consumido por el Process y por la transacción.

			do
			{
				// Inicializo la bandera
				restart = false;
				// The transaction times reset on every pass. If no process is flagged first or
				// last, both stay 0 and the logged total is 0.
				trxStartTime = trxEndTime = 0; // Tiempo de inicio de la transacción
				/*
				 * Obtengo cada proceso 
				 */
				it = getProcesses().iterator();
				// errorFree passes the previous process's outcome to the next one. It is not reset
				// between passes, so after a -1 restart the first process receives false.
				while ( it.hasNext() )
				{
					/*
					 * Obtengo el Process actual 
					 */
					aProcess = (Process)it.next();
					/*
					 * Asigno el runId del controller que está ejecutando el proceso. 
					 */
					aProcess.setControllerRunId( getRunId() );
					/*
					 * Obtengo el tiempo actual 
					 */
					currentTime = System.currentTimeMillis();
					/*
					 * Pregunto si el proceso es el primero de la transacción y le guardo el tiempo de inicio. 
					 */
					if ( aProcess.isFirstTrxProcess() )
						trxStartTime = currentTime;
					/*
					 * Le seteo al Process el tiempo de inicio de su ejecución
					 */
					aProcess.setInitTime( currentTime );
					doLog(Level.FINER, "--- INICIO DEL PROCESO: " + aProcess.getClass().getName() );
					// Ejecuto el proceso y verifico el resultado.
					result = aProcess.execute( getContext(), errorFree );
					// Verifico si hubo un error o no.
					errorFree = ( result == 0 );
					// Obtengo la hora actual
					currentTime = System.currentTimeMillis();
					/*
					 * Pregunto si el proceso es el último de la transacción y le guardo el tiempo de fin. 
					 */
					if ( aProcess.isLastTrxProcess() )
						trxEndTime = currentTime;
					/*
					 * Le seteo al Process el tiempo de fin de su ejecución
					 */
					aProcess.setEndTime( currentTime );
					doLog(Level.FINER, "--- FIN DEL PROCESO: " + aProcess.getClass().getName() + " < " + ( errorFree ? "OK" : "FAILED") + " >" );
					// Calculo el tiempo total que le llevó al proceso ejecutar.
					long processTotal = aProcess.getEndTime() - aProcess.getInitTime();
					doLog(Level.FINER, "Tiempo total del proceso: " + processTotal + " milisegundos" );

					// A -1 does not stop the pass: later processes still run, then the whole
					// sequence repeats. It keeps repeating as long as some process returns -1 on
					// each pass.
					if ( result == -1 )
					{
						restart = true;
						doLog(Level.FINE, "El último proceso ejecutado indica que se debe volver a ejecutar la secuencia de procesos" );
					}
				} // fin -> obtengo cada proceso
				// Calculo el tiempo total que le llevó a la transacción ejecutar.
				long trxTotal = trxEndTime - trxStartTime;
				doLog(Level.FINE, "Tiempo total de la transaccion: " + trxTotal + " milisegundos" );
			}
			while ( restart );
		} // fin -> try para la ejecución de los procesos
		catch (Exception ex) 
		{
			doLogException( ex, "runProcesses()" );
			// Rethrowing ends run's loop. The thread then finishes without postOperation, so the
			// controller is neither returned nor invalidated.
			throw ex;
		} // fin -> catch para la ejecución de los procesos
	} // runProcesses()
	
	/**
	 * Activa el Thread en estado de espera.
	 */
	public synchronized void activate() 
	{
		// notify wakes the run thread only while it sits in wait(). run holds this monitor at all
		// other times, so this call blocks until the current sequence ends. If it comes before the
		// thread first reaches wait(), the notification is lost; isWaiting shows the state.
		notify();
		doLog(Level.FINE, "FlowController ACTIVADO" );
	} // activate()

	/**
	 * Inicializa el Hilo.
	 */
	public void initialize() 
	{
		// A Thread can be started only once. A second call throws IllegalThreadStateException.
		start();
	} // initialize()
	
	/**
	 * Método de ejecución del hilo, pone el Controller a la espera de ser activado y luego ejecuta la secuencia de procesos. Luego libera los
	 * recursos y está en condiciones de recibir una nueva activación.
	 */
	public synchronized void run()
	{
		// The monitor is released only inside wait(). Calls to activate and update block during
		// runProcesses and postOperation.
		try 
		{
			while ( true )
			{
				// Seteo el estado de wait en TRUE
				setWaiting( true );
				// Espero por la notificación.
				wait();
				/*
				 * Al llegar acá un proceso lo está invocando y el Thread se encuentra ACTIVO.
				 */
				// Lo indico que ya no está más esperando.
				setWaiting( false );
				// Ejecuto los procesos.
				runProcesses();
				// Realizo las operaciones 'post' ejecución
				postOperation();
			} // fin -> Loop de recepción de requerimientos a ser procesados
		}
		catch (Exception ex) 
		{
			doLog(Level.WARNING, "ERROR --> La ejecución del FlowController se ha cancelado" );
			doLogException( ex, "run()" );
		} // fin -> catch de la ejecución del hilo
	} // run()
	
	/**
	 * Se encarga de las tareas a realizar después de ejecutar un requerimiento. Se ejecuta luego de completar la secuencia de procesos.
	 */
	public void postOperation() 
	{
		try
		{
		    // Desregistro al flowController de la cola en que se encuentra.
		    if ( getQueueName() !=null && ! "".equals( getQueueName() ) )
		    {
		        // The controller leaves the queue after every run. configure is the only place
		        // here that registers it, so on later borrows it no longer observes the queue.
		        Queue observableQueue = QueuesManager.getQueue( getQueueName() );
		        if ( observableQueue != null )
		            observableQueue.deleteObserver( this );
		    } // fin -> pregunto si tiene un nombre de cola
		        
			// Only the presence of the key matters, not its value.
			if( getContext().containsKey("invalidateController") )
			{
				doLog( Level.INFO, "El Thread (FlowController) ha sido INVALIDADO" );
				// No se pudo completar la ejecución de la transaccion, invalido el objeto para este servicio que lo eliminará
				getControllersPool().invalidateObject( this );
			}
			else
			{
			    // Stamped before returnController, which clears the runId.
			    lastReturnTime = System.currentTimeMillis();	// registro el momento en que se devuelve al pool
			    /*
			     * Devuelvo el FlowController al pool 
			     */
			    getControllersPool().returnController( this );
			    doLog( Level.FINEST, "El Thread (FlowController) ha sido devuelto al pool luego de " + ( lastReturnTime - lastBorrowTime ) + " milisegundos" );
			} // fin -> INVALIDACIÓN del FlowController
		}
		catch (Exception ex) 
		{
			doLog(Level.WARNING, "ERROR --> No se pudo devolver el Thread (FlowController) al pool" );
			doLogException( ex, "postOperation()" );
		} // fin -> INVALIDACIÓN del FlowController
	} // postOperation()
	
	/**
     * Realiza el log del mensaje message con el nivel de prioridad logLevel.
     * @param logLevel El nivel del log.
     * @param message El mensaje a ser logueado.
     */
    private void doLog( Level logLevel, String message )
    {
        // Logging failures never propagate; they go to standard output instead. A null
        // controllerName prints as "null".
        try 
        {
        	StringBuffer buff = new StringBuffer("");
        	buff.append(getControllerName());
        	buff.append("   > ");
        	buff.append(message);
        	ServicesLogManager.getLogger( getServiceName() ).log(logLevel, buff.toString() );
		} // fin -> logueo del mensaje
        catch (Exception ex) 
        {
            System.out.println( "ERROR: NO SE PUDO REALIZAR EL LOG DEL MENSAJE\n*** Mensaje fallido: " + message + "\n" );
            ex.printStackTrace();
		} // fin -> catch del logueo
    } // doLog( Level logLevel, String message )

    /**
     * Prepara la información de una excepción para ser logueada y la registra con nivel WARNING.
     * @param ex La excepción que se desea loguear.
     * @param methodName El nombre del método en el que ocurrió la excepción.
     */
    private void doLogException( Exception ex, String methodName )
    {
    	/*
    	 * Objeto para armar el mensaje a ser logueado 
    	 */
    	StringBuffer buff = new StringBuffer();
    	String newLine = "\n\t\t";
    	// Agrego el prefijo con los datos de la excepción.
    	buff.append( newLine ); buff.append( newLine );
    	buff.append( "$$$ EXCEPCION --> CLASE: " ); buff.append( getClass().getName() );
    	buff.append( " - METODO: " ); buff.append( methodName ); buff.append( newLine );
    	// A null exception message is appended as "null".
    	buff.append( "$$$ MENSAJE: " ); buff.append( ex.getMessage() );
    	buff.append( newLine );
    	// Agrego la columna del Stack.
    	buff.append( "$$$ STACK: " ); buff.append( StringUtilities.Stack2String( ex ) );
    	buff.append( "\n" ); 
    	// Logueo.
    	doLog( Level.WARNING, buff.toString() );
    } // doLogException()

    /**
     * obj is cast to String, so a non-String argument throws ClassCastException. Only a matching
     * runId wakes the thread, and a null runId never matches. Removing this observer here is
     * allowed because Observable notifies from a snapshot of its observers.
     */
    public synchronized void update( Observable observable, Object obj ) 
    {
        // Verifico que el mensaje esté dirigido a mi.
        if ( ( (String)obj ).equals( getRunId() ) )
        {
            // Este objeto me despertó, no importa sólo permito que prosiga su ejecución.
            notify();
            doLog(Level.FINEST, "FlowController fue NOTIFICADO" );
            // Me retiro como Observer de la cola
            observable.deleteObserver( this );
        } // fin -> el mensaje está dirigido a mi
    } // update( Observable observable, Object obj )

} // Fin -> class FlowController
