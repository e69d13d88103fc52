package ar.com.cyrirel.common.service.listener;

import ar.com.cyrirel.common.log.ServicesLogManager;
import ar.com.cyrirel.common.service.controller.FlowControllersPool;
import ar.com.cyrirel.common.utils.StringUtilities;

import java.util.HashMap;
import java.util.logging.Level;

import org.jdom.Element;

/**
 * <B> PROPOSITO DE LA CLASE: </B>  Clase abstracta que permite implementar
 * escuchas (Listener) que se utilicen para parte de un "Servicio" (Service),
 * los cuales se encargan de "escuchar" un evento y posteriormente derivan el
 * evento a un Controlador del Flujo de Servicios.
 */
public abstract class Listener extends Thread {

    // Define si el Listener esta activo o no.
    private boolean listening = false;
    // Pool de objetos FlowControllersPool
    private FlowControllersPool pool = null;
    // Parte del contexto general del Servicio que se le pasa a los FlowController
    private HashMap serviceContext = null;
    // Elemento del archivo XML con la configuración del FlowController
    private Element controllerElement = null;
    // Variable de control de la cantidad de controladores utilizados.
    // Sirve para definir los nombre de los FlowControllers
    private int controllerCount;

    /**
     * Devuelve si el Listener esta activo o no.
     * @return boolean
     */
    public boolean isListening() {
        return listening;
    }

    /**
     * Se utiliza para activar o parar el Listener
     * @param newListening
     */
    public void setListening(boolean newListening) {
        this.listening = newListening;
    }

    /**
     * Devuelve el FlowControllersPool utilizado por el Listener
     * @return FlowControllersPool
     */
    public FlowControllersPool getPool() {
        return pool;
    }

    /**
     * Cambia el FlowControllersPool del Listener
     * @param newPool
     */
    public void setPool(FlowControllersPool newPool) {
        this.pool = newPool;
    }

    /**
     * Devuelve el contador de la cantidad de controladores utilizados.
     * @return int
     */
    public int getControllerCount() {
        return controllerCount;
    }

    /**
     * Se utiliza para establecer el contador de la cantidad de controladores
     * utilizados.
     * @param aCount
     */
    public void setControllerCount(int aCount) {
        this.controllerCount = aCount;
    }

    /**
     * Se utiliza para incrementar el contador de la cantidad de controladores
     * utilizados.
     */
    public void incrementControllerCount() {
        this.controllerCount++;
    }

    /**
     * Se utiliza para obtener el elemento del archivo XML con la configuración
     * del FlowController
     * @return Element
     */
    public Element getControllerElement() {
        return controllerElement;
    }

    /**
     * Se utiliza para establecer el elemento del archivo XML con la
     * configuración del FlowController
     * @param newController
     */
    public void setControllerElement(Element newController) {
        this.controllerElement = newController;
    }

    /**
     * The service context must be set before configure, getServiceName or any log call. configure
     * puts "controllersPool" and "activeServices" into this same map, so the caller's map is
     * changed.
     */
    public void setServiceContext(HashMap newServiceContext) {
        this.serviceContext = newServiceContext;
    }

    public HashMap getServiceContext() {
        return serviceContext;
    }

    public String getServiceName() {
        // Reads the "serviceName" entry of the service context. A context that was never set
        // throws NullPointerException, and a non-String value throws ClassCastException.
        return (String) getServiceContext().get("serviceName");
    }

    /**
     * Devuelve el ID del log utilizado por la clase.
     * @return String
     */
    public String getLogId() {
        // The log id is the service name, which doLog also uses to pick the logger.
        return this.getServiceName();
    }

    /**
     * Se utiliza para configurar el Listener
     */
    public boolean configure(Element anElement)
    {
        // Result starts true and each missing element turns it false, but configuration goes on,
        // so a missing "pool" and a missing "controller" are both logged in one call. The new pool
        // is placed in the context even when its element is absent and it was left unconfigured.
        boolean result = true;
        Element elem = null;
        try
        {
            // Creo el pool de FlowControllers
            setPool( new FlowControllersPool() );

            // Configuro el pool de FlowControllers
            elem = anElement.getChild("pool");
            if( elem == null )
            {
                doLog(Level.WARNING, "ERROR DE CONFIGURACION --> No se ha encontrado el elemento 'pool' en el archivo de configuracion");
                result = false;
            }
            else
            {
                getPool().configure( elem );
            }
            elem = anElement.getChild("controller");
            if( elem == null )
            {
                doLog(Level.WARNING, "ERROR DE CONFIGURACION --> No se ha encontrado el elemento 'controller' en el archivo de configuracion");
                result = false;
            }
            else
            {
                setControllerElement(elem);
            }

            // Cargo los objetos necesarios en el ServiceContext
            getServiceContext().put("controllersPool", getPool());
            // A new map on every call, so configuring again replaces any earlier "activeServices"
            // entry.
            getServiceContext().put("activeServices", new HashMap());

            // Inicializo variables propias
            setControllerCount(0);
        }
        catch(Exception anEx)
        {
            // Any exception, such as a null service context, only yields false. Nothing is logged
            // at this level.
            result = false;
        }

        return result;
    }

    /**
     * se utiliza para recibir los eventos del mundo exterior.
     */
    public void run() {

    }

    /**
     * se utiliza para que en el caso de un Listener tome las acciones necesarias para cerrar todos los recursos
     * que el Listener utilice (Socket, archivos, etc)
     */
    public void shutdown() throws Exception
    {
        setListening(false);
        interrupt();
    }

    /**
     * Hace log del mensaje, precedido por el nombre del servicio
     */
    protected void doLog(Level logLevel, String message)
    {
        // Logging never throws. If the service name cannot be read or the logger fails, the
        // message and the stack trace go to standard output instead.
        try
        {
            StringBuffer buff = new StringBuffer("");
            buff.append(this.getServiceName());
            buff.append("   > ");
            buff.append(message);
            // For a service named "svc" the line reads "svc   > message". The logger is chosen by
            // the same service name.
            ServicesLogManager.getLogger(getServiceName()).log(logLevel, buff.toString());
        }
        catch(Exception ex)
        {
            System.out.println("ERROR: NO SE PUDO REALIZAR EL LOG DEL MENSAJE\n*** Mensaje fallido: " + message + "\n");
            ex.printStackTrace(); // si falla el log mandamos el stack solamente
        }
    }

    /**
     * Hace log con el stack de la excepcion
     */
    protected void doLogException(Exception ex, String methodName)
    {
        // Starts with two "\n\t\t" breaks, then puts class and method, message and stack each on
        // their own indented line. The block is logged at WARNING through doLog, so the service
        // name prefix comes first.
        StringBuffer buff = new StringBuffer();
        String newLine = "\n\t\t";

        // mensaje formateado para la excepcion
        buff.append(newLine);
        buff.append(newLine);
        buff.append("$$$ EXCEPCION --> CLASE: ");
        buff.append(this.getClass().getName());
        buff.append(" - METODO: ");
        buff.append(methodName);
        buff.append(newLine);
        buff.append("$$$ MENSAJE: ");
        buff.append(ex.getMessage());
        buff.append(newLine);
        buff.append("$$$ STACK: ");
        buff.append(StringUtilities.Stack2String( ex ));
        buff.append("\n");

        doLog(Level.WARNING, buff.toString());
    }

}
