package ar.com.cyrirel.common.service;

import ar.com.cyrirel.common.global.GlobalContext;
import ar.com.cyrirel.common.service.listener.SocketListener;
import ar.com.cyrirel.common.utils.JDOMUtilities;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class ServicesManager extends Service
{
    /** Listado de los servicios a inicializar al startup
    */
    private Vector initServices;

    /** Listado de todos los servicios definidos en la configuración
    */
    private Vector /*Element*/ servicesList;

    /** HOME de la aplicación
    */
     private static String smHomePath = null;


    /**
    *  Devuelve el listado de los Servicios a inicializar
    */
    private Vector getInitServices()
    {
        return initServices;
    }

    /**
    *  Establece el listado de los Servicios a inicializar
    */
    private void setInitServices( Vector initServices )
    {
        this.initServices = initServices;
    }


    /**
    * Agrega el nombre de un servicio al listado de los Servicios a inicializar
    *
    * @param serviceName el nombre del servicio
    */
    private void addServiceToInit( String serviceName )
    {
        getInitServices().add( serviceName );
    }


    /**
    *  Devuelve el HOME de la aplicación
    */
    public static String getSmHomePath()
    {
        return smHomePath;
    }

    /**
    *  Establece el HOME de la aplicación
    */
    private static void setSmHomePath( String homePath )
    {
        smHomePath = homePath;
    }


    /**
    *  Devuelve el listado de todos los servicios definidos en la configuración
    */
    private Vector /*Element*/ getServicesList()
    {
        return servicesList;
    }

    /**
    *  Establece el listado de todos los servicios definidos en la configuración
    */
    private void setServicesList( Vector /*Element*/ servicesList )
    {
        this.servicesList = servicesList;
    }


    /**
    *  Configura el path hacia la raiz de la instalación de la aplicación
    */
    private static void configurarAppPaths()
    {
        // The SM.HOME system property wins; otherwise the working directory is used.
        setSmHomePath( System.getProperty( "SM.HOME" )  );


        if ( getSmHomePath() == null )
        {
           setSmHomePath( new File( "." ).getAbsolutePath() );
           // For ".", getAbsolutePath ends in "."; dropping the last character leaves the trailing
           // separator, so "/opt/sm/." becomes "/opt/sm/". Either way home ends with a separator,
           // and "/opt/sm/" gives confPath "/opt/sm/conf".
           setSmHomePath( getSmHomePath().substring( 0, getSmHomePath().length() - 1 ) );
        }
        else
        {
           setSmHomePath( getSmHomePath().concat( File.separator ) );
        }

        System.out.println( "HOME de la aplicacion: '" + getSmHomePath() + "'" );

        // AHORA CONFIGURO LOS PATHS DE LA APLICACION
        GlobalContext.put( "homePath",    getSmHomePath() );
        GlobalContext.put( "binPath",     getSmHomePath().concat( "bin" )    );
        GlobalContext.put( "confPath",    getSmHomePath().concat( "conf" ) );
        GlobalContext.put( "logPath",     getSmHomePath().concat( "log" ) );
        GlobalContext.put( "libPath",     getSmHomePath().concat( "lib" ) );

        System.out.println( "Se han configurado los Paths de la aplicación" );
    }

    public void configure( Element smElement ) throws Exception
    {
        // The base configuration runs first because it creates the listener that startInitServices
        // later connects to.
        super.configure( smElement );

          // ##################################################################
          // OBTENER DEL XML LA INFORMACION NECESARIA PARA INICIAR LOS SERVICIOS
          // AUTOMATICAMENTE
          // ##################################################################

          String servicesStr = JDOMUtilities.getParameter( smElement, "initServices" );

          // Reset on every configure. Names are comma-separated and trimmed, and StringTokenizer
          // skips empty entries such as ",,".
          setInitServices( new Vector() );

            // Determino el listado de servicios a iniciar
            StringTokenizer tokToInit = new StringTokenizer( servicesStr, "," );
            while ( tokToInit.hasMoreTokens() )
            {
               addServiceToInit( tokToInit.nextToken().trim() );
            }

    }

    /*
    * Inicializa los servicios al startup del ServicesManager
    */
    private void startInitServices()
    {
        Socket sock = null;

        try
        {
           if ( !getInitServices().isEmpty() )
           {
               // Assumes the listener is a SocketListener that is already listening. Startup
               // orders are sent to it over the loopback address, the same way a client would send
               // them by hand.
               sock = new Socket ( "127.0.0.1", ( ( SocketListener )getListener() ).getListenerSocket().getLocalPort() );
               BufferedWriter writer  = new BufferedWriter( new OutputStreamWriter( sock.getOutputStream() ) );
               BufferedReader reader  = new BufferedReader( new InputStreamReader( sock.getInputStream() ) );


               Iterator it = getInitServices().iterator();

               while( it.hasNext() )
               {
                   String serviceName = ( ( String )it.next() ).trim();

                   // Le envío la orden de iniciar el <serviceName>
                   writer.write( "startup " + serviceName );
                   // Each command ends with a carriage return (13), and the reply line is read
                   // before the next command is sent, so the listener handles them one at a time.
                   writer.write( 13 );
                   writer.flush();
                   reader.readLine();
               }

               // "exit" ends the session before the streams and socket are closed.
               writer.write( "exit" );
               writer.write( 13 );
               writer.flush();
               reader.readLine();

               reader.close();
               writer.close();

               if ( !sock.isClosed() )
                     sock.close();
           }
        }
        catch( Exception ex )
        {
            // Any failure, including a listener that is not a SocketListener, is only logged. The
            // manager keeps running and services can be started manually.
            doLog( Level.CONFIG, "No se pudieron iniciar los servicios automáticamente,intente iniciarlos en forma manual" );
            try
            {
                if ( sock != null )
                    sock.close();
            }
            catch( Exception closeEx )
            {
            }
        }

    }




  /** Función principal
   *  @param args que debería de ser uno: <code> < fileConf > </code>
   */
  public static void main(String[] args)
  {
      ServicesManager         service      = null;


      // Objeto para efectuar el parseo del XML
     SAXBuilder builder  = new SAXBuilder();

     try
     {
         // Configuro los paths de la aplicación
         configurarAppPaths();

         // Si se ha recibido el argumento
         String configFileName;

         if ( (args.length > 0) && !"".equals( args[0].trim() ) )
         { // Uso el archivo definido por parámetros...
            configFileName = args[0].trim();
         }
         else
         { // Uso el archivo por defecto...
            configFileName = "ServicesManager.xml";
         }


         // 1. Determinar si existe el archivo
         File configFile = new File( configFileName );

         boolean isValidFile  = true;

         if ( !configFile.exists() )
         {
            // A name not found as given is looked up under confPath, which configurarAppPaths must
            // have set beforehand.
            configFileName = ( ( String )GlobalContext.get( "confPath" ) ) + File.separator + configFileName;

            configFile = new File( configFileName );
            isValidFile = configFile.exists();
         }

         if ( isValidFile )
         {
             System.out.println( "Archivo de configuraci\u00f3n: '" + configFile + "'" );


             // Creo el Document que voy a utilizar
             Document configDocument = new Document();

             // Cargo la estructura xml en el Document
             configDocument = builder.build(configFileName );

             // Cargo el root element al services element
             Element rootElement  = configDocument.getRootElement();

             Vector /*Element*/ servicesList = new Vector ( rootElement.getChildren( "service" ) );

             for ( int indice = 0; servicesList.listIterator( indice ).hasNext(); indice++ )
              {
                 Element serviceElement = ( Element ) servicesList.listIterator( indice ).next();

                 String servicio =  JDOMUtilities.getParameter( serviceElement, "serviceName" );

                 // Matched by serviceName, ignoring case.
                 if ( servicio.equalsIgnoreCase ( "ServicesManager" ) )
                 {

                     service = new ServicesManager();
                     service.getServiceContext().put( "serviceName", "ServicesManager" );

                     service.configure( serviceElement );


                     // En el listado dejo todos los servicios que no
                     // son ServicesManager
                     servicesList.removeElement ( serviceElement );
                     // The listener receives the remaining service elements, those not named
                     // ServicesManager, through its context.
                     service.getListener().getServiceContext().put( "servicesList", servicesList );
                 }
              }


              // Inicio el <code>Listener</code>
              if ( service != null )
              {
                 // EJECUCION NORMAL
                   service.getListener().start();
                   // Runs after the listener is started so that its socket already accepts the
                   // connection.
                   service.startInitServices();
              }
              else
              {
                  System.out.println( "No se ha encontrado el ServicesManager en la configuración" );
              }
         }
         else
         { // Si no encontró el archivo de configuración...

            System.out.println( "ERROR DE CONFIGURACION --> No se ha encontrado el archivo de configuracion: '" + configFile + "'" );
         }

         // Logged only when a ServicesManager entry was found and configured.
         if ( service != null )
            service.doLog( Level.CONFIG, "Ha finalizado la inicializaci\u00f3n del ServicesManager" );
     }
     catch ( Exception ex )
     { // Manejo las posibles excepciones

         System.out.println( "*************** EL SERVICES MANAGER HA FINALIZADO INESPERADAMENTE ***************" );
         ex.printStackTrace();
     }


}

}
