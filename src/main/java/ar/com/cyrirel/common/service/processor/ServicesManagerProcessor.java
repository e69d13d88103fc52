package ar.com.cyrirel.common.service.processor;

import ar.com.cyrirel.common.service.Service;
import ar.com.cyrirel.common.service.listener.Listener;
import ar.com.cyrirel.common.utils.JDOMUtilities;
import ar.com.cyrirel.common.utils.Util;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

import org.jdom.Element;

/**
 * Clase para la definicion del proceso consola/demonio/comandos del Administrador de Servicios. Hereda
 * sus propiedades de la clase Processor.
 */
public class ServicesManagerProcessor extends Processor
{
  boolean listening;
  HashMap context;

  /*returns true if the service is listening*/
  public boolean isListening() { return listening; }
  public void setListening( boolean newListening ) { listening = newListening; }
  public Socket getSocket() { return (Socket)getContext().get("socket"); }
  public HashMap getServiceContext() { return (HashMap)getContext().get("serviceContext"); }
  public HashMap getContext() { return context; }
  public void setContext( HashMap context ) { this.context = context; }

  private ArrayList getServicesList()
  {
    return new ArrayList((Collection)getServiceContext().get("servicesList"));
  }

  private HashMap getActiveServices()
  {
    return (HashMap)getServiceContext().get("activeServices");
  }

  private void addActiveService( String serviceName, Listener serviceListener )
  {
    getActiveServices().put(serviceName, serviceListener);
  }

  private Element getServiceElementByName( String aServiceName  ) throws Exception
  {
    Element aServiceElement;
    String sName;
    try
    {
      Iterator itServices = getServicesList().iterator();
      while( itServices.hasNext() )
      {
        aServiceElement = (Element)itServices.next();
        sName = JDOMUtilities.getParameter( aServiceElement, "serviceName" );
        if ( sName != null && aServiceName.equals(sName) )
          return aServiceElement;
      }/*while*/
      return null;
    }
    catch( Exception ex )
    {
      throw ex;
    }
  }

  /**
   * Configura el proceso del Administrador de Servicios.
   */
  public void configure( Element processElement ) throws Exception
  {
    try
    {
      super.configure(processElement);
      setContext( new HashMap() );
      getContext().put("managerService",this);
    }
    catch( Exception ex )
    {
      throw ex;
    }
  }

  /**
   * Ejecuta el Administrador de Servicios.
   * @param  aContext  El contexto global para ésta instancia de ejecución.
   * @param  errorFree Indica si existen errores en procesos anteriores. El proceso confirma que no se esté ejecutando
   *                   por error en procesos anteriores.
   */
  public int execute( HashMap aContext, boolean errorFree )
  {
    InputStream in = null;
    OutputStream out = null;
    Socket newSocket = null;
    String command = "";
    int executeResult = 0;

    if ( errorFree )
    {
      setContext(aContext);
      try
      {
        newSocket = getSocket();
        in = newSocket.getInputStream();
        out = newSocket.getOutputStream();
                
        BufferedReader bReader = new BufferedReader( new InputStreamReader(in) );
        DataOutputStream output = new DataOutputStream( out );
        doLog(LOG_FINE,"El ServicesManager esta listo para recibir mensajes" );
        //Termina con "exit" o cuando el cliente cierra la conexion
        while ( (command=bReader.readLine()) != null && !"exit".equals(command) )
        {
          if ( command != null )
          {
            doLog(LOG_FINER,"Comando ejecutado: >" + command + "<-- ");

            if ( !"".equals(command.trim()) )
            {
              String response = executeCommand( command );
              if ( command.startsWith("startup") && response.endsWith("\r\n") )
                output.write( response.getBytes() );
              else
                output.write( (response + "\r\n").getBytes() );
            }/*if*/
          }/*if*/
        }/*while*/
      }
      catch( Exception ex )
      {
        executeResult = 1;
        doLogException(ex, this.getClass().getName(),"execute( HashMap aContext, boolean errorFree )");
      }
      finally
      {
        try
        {
          doLog(LOG_FINE,"Se ha cerrado la conexiOn, el Services Manager ya no esta disponible" );
          if ( getSocket().isClosed() == false )
            getSocket().close();
        }
        catch( Exception ex )
        {
          doLogException(ex, this.getClass().getName(),"execute( HashMap aContext, boolean errorFree )");
        }
      }
    }
    else
    {
      executeResult = 1;
      doLog( LOG_WARNING, " >> No se ha ejecutado el "
        + this.getClass().getName() + " debido a errores en procesos anteriores" );
    }
    return executeResult;
  }

  /**
   * Ejecuta un commando de acuerdo al nombre recibido. el comando es procesado y luego ejecutado mediante
   * reflection.
   * @param  commandLine Cadena de caracteres de un comando válido e indefinidos parametros.
   */
  private String executeCommand( String commandLine )
  {
    ArrayList params = new ArrayList();
    String command = "";
    String errorStr = "";
    try
    {
      StringTokenizer strTok = new StringTokenizer(commandLine," ");
      command  = strTok.nextToken();
      while( strTok.hasMoreTokens() )
        params.add(strTok.nextToken());

      Method mtd = this.getClass().getMethod(command + "_cmd",new Class[] {ArrayList.class});
      return (String)mtd.invoke(this,new Object[] {params});
    }
    catch( NoSuchMethodException nsmex )
    {
      errorStr = "El comando " + command + " no es v\u00e1lido.";
      doLog( LOG_INFO, errorStr );
    }
    catch( Exception ex )
    {
      errorStr = "La ejecucion del comando " + command + " ha producido errores.";
      doLogException( ex, this.getClass().getName(), "executeCommand( String commandLine )" );
    }
    return errorStr;
  }

  //Comando de inicializacion de servicios

  /**
   * Ejecuta el comando startup del Administrador de Servicios. Este levanta los servicios recibidos como
   * parametros.
   * @param   params Lista de servicios a levantar
   * @return  Cadena de caracteres con la respuesta de Ejecucion.
   */
  public String startup_cmd( ArrayList params )
  {
    Iterator iter = params.iterator();
    String startupResult = "";
    String aServiceName = "";
    String errorStr = "";
    try
    {
      while ( iter.hasNext() )
      {
        aServiceName = (String)iter.next();
        
        Service aService = new Service();
        if ( getServiceElementByName(aServiceName) != null )
        {
          aService.configure( getServiceElementByName( aServiceName ) );
          aService.runService();
          addActiveService( aServiceName, aService.getListener() );
          String okStr = "El servicio " + aServiceName + " ha sido levantado.";
          doLog( LOG_FINE, okStr );
          startupResult += okStr + "\r\n";
        }
        else
        {
          errorStr = "El servicio " + aServiceName + " o su configuracion son inexistentes.";
          doLog( LOG_INFO, errorStr );
          return startupResult + errorStr;
        }/*else*/
      }/*while*/
    }
    catch( Exception ex )
    {
      errorStr = "No se pudo iniciar el servicio " + aServiceName + ". ";
      doLogException( ex, this.getClass().getName(), "startup_cmd( ArrayList params )" );
      return startupResult + errorStr;
    }

    return startupResult;
  }

  /**
   * Ejecuta el comando shutdownAll del Administrador de Servicios. Este comando baja todos
   * los servicios que se encuentran "UP".
   * @param params No utilizado
   * @return  Cadena de caracteres con la respuesta de Ejecucion.
   */
  public String shutdownAll_cmd( ArrayList params ) throws Exception
  {
    try
    {
      ArrayList keysArray = new ArrayList(getActiveServices().keySet());
      return shutdown_cmd( keysArray );
    }
    catch( Exception ex )
    {
      String errorStr = "Ha ocurrido un error desconocido al intentar bajar los servicios";
      doLogException( ex, this.getClass().getName(), "startup_cmd( ArrayList params )" );
      return errorStr;
    }
  }

  /**
   * Ejecuta el comando shutdown del Administrador de Servicios. Este baja cada uno de los servicios recibidos
   * como parametros.
   * @param params lista de servicios a bajar.
   * @return  Cadena de caracteres con la respuesta de Ejecucion.
   */
  public String shutdown_cmd( ArrayList params ) throws Exception
  {
    String down = "";
    String error = "";
    String notExist = "";
    String sep = " - ";

    try
    {
      Iterator iter = params.iterator();
      int sdServiceResult;
      while( iter.hasNext() )
      {
        String serviceName = (String)iter.next();
        sdServiceResult = shutdownService(serviceName);
        if ( sdServiceResult > 0 )
          down += serviceName + sep;
        else
        if ( sdServiceResult == 0 )
          notExist += serviceName + sep;
        else
          error += serviceName + sep;
      }

      String result = "";
      if ( down.length() > 0 )
        result += " * Servicios Bajados: " + down.substring(0,(down.length() - sep.length())) + "     ";

      if ( notExist.length() > 0 )
        result += " * Servicios Inexistentes: " + notExist.substring(0,(notExist.length() - sep.length())) + "     ";

      if ( error.length() > 0 )
        result += " * Servicios que produjeron Error: " + error.substring(0,(error.length() - sep.length())) + "     ";

      return result;
    }
    catch( Exception ex )
    {
      String errorStr = "Ha ocurrido un error desconocido al intentar bajar los servicios";
      doLogException( ex, this.getClass().getName(), "startup_cmd( ArrayList params )" );
      return errorStr;
    }
  }

  /**
   * Baja el servicio recibido como parametro.
   * @param   serviceName String con el nombre del servicio.
   */
  private int shutdownService( String serviceName )
  {
    try
    {
      String logMsg;
      int shutDownResult;
      if (  getActiveServices().containsKey(serviceName) )
      {
        Listener aListener = (Listener)getActiveServices().get(serviceName);
        aListener.shutdown();
        getActiveServices().remove(serviceName);
        shutDownResult = 1;
        logMsg = "Se ha bajado el servicio " + serviceName + ".";
      }
      else
      {
        shutDownResult = 0;
        logMsg = "El servicio " + serviceName + " no se pudo bajar ya que el mismo no estaba activo.";
      }
      doLog( LOG_FINE, logMsg );
      return shutDownResult;
    }
    catch( Exception ex )
    {
      String logMsg = "Ha ocurrido un error al bajar el servicio " + serviceName + ".";
      doLog( LOG_WARNING, logMsg );
      doLogException( ex, this.getClass().getName(), "startup_cmd( ArrayList params )" );
    }
    return -1;
  }


  //Comando de ayuda.

  /**
   * Ejecuta el comando help del Administrador de Servicios. Este comando muestra un informe de los comandos
   * disponibles para la administración de servicios.
   * @param   params No utilizado.
   * @return Lista informando los comandos de servicio disponibles.
   */
  public String help_cmd( ArrayList params ) throws Exception
  {
    return "\n\r" +
           "# * Comandos disponibles:\n\r"  +
           "#   -> startup < serviceName >\n\r" +
           "#   -> list\n\r" +
           "#   -> shutdown < serviceName >\n\r" +
           "#   -> shutdownAll\n\r";
  }


  //Comando de listado de servicios configurados
  /**
   * Ejecuta el comando list del Administrador de Servicios. Este comando muestra un listado de servicios
   * disponibles en el archivo de configuración y el estado en que se encuentran.
   * @param   params No utilizado.
   * @return Nombre de servicios con su status.
   */
  public String list_cmd( ArrayList params )
  {
    ArrayList serviceNamesList = new ArrayList();
    String listResult = "";

    try
    {
      //Recolectar nombres de servicios
      Iterator iter = getServicesList().iterator();
      while ( iter.hasNext() )
      {
        Element service = (Element)iter.next();
        serviceNamesList.add( JDOMUtilities.getParameter(service,"serviceName") );
      }

      //Ordenar nombres
      serviceNamesList = Util.sortList(serviceNamesList);
  
      listResult += "#\n\r";
      iter = serviceNamesList.iterator();
      while (  iter.hasNext() )
      {
        String serviceName = (String)iter.next();
        listResult += serviceName + "\t >> STATUS: "
                      + ( getActiveServices().containsKey(serviceName) ? "UP" : "DOWN" ) + "\n\r";
      }//while

      return listResult;
    }//try
    catch( Exception ex )
    {
      String errorStr = "Ha ocurrido un error desconocido al listar los servicios";
      doLogException( ex, this.getClass().getName(), "list_cmd( ArrayList params )" );
      return errorStr;
    }
  }
}
