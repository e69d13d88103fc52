package ar.com.cyrirel.common.service;

import ar.com.cyrirel.common.global.GlobalContext;
import ar.com.cyrirel.common.global.QueuesManager;
import ar.com.cyrirel.common.log.ServicesLogManager;
import ar.com.cyrirel.common.queue.Queue;
import ar.com.cyrirel.common.queue.SortedQueue;
import ar.com.cyrirel.common.service.listener.Listener;
import ar.com.cyrirel.common.sql.ConnectionPoolManager;
import ar.com.cyrirel.common.utils.JDOMUtilities;
import ar.com.cyrirel.common.utils.StringUtilities;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Constructor;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SocketHandler;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/** El objeto <code>Service</code> contiene la información necesaria para levantar un servicio
*  genérico. Esto es :
*  <ul>
*    <li> Configuración del logueo </li>
*    <li> Conexiones a base de datos </li>
*    <li> Configuración de <code>Listener</code> </li>
*    <li> Configuración de colas </li>
*
*  </ul>
*
*  En este objeto, además, se especifico el contexto de ejecución del servicio, donde se establecieron
*  los objetos compartidos por todos los integrantes del mismo.
*
* */
public class Service {

  private static final int APP_VERSION_VALIDATOR_ENGINE          = 1;
  private static final int APP_VERSION_VALIDATOR_ENGINE_PRO      = 2;

  private final String BASE_LOG_HEADER   = "                                               ";

  /**
    * El <code>Listener</code> del servicio
    */
  private Listener listener     = null;

  /**
    * Contexto del servicio.
    * Mapeo de elementos compartidos por todos sus integrantes.
    */
  private HashMap serviceContext = null;

  /**
    * Nombre del servicio
    */
  private String name = null;

  /**
    * Logger del servicio
    */
  private Logger serviceLogger = null;

  /**
    * Buffer donde se va acumulando los mensajes de Log
    * cuando aun no se ha configurado el logger
    */
  private StringBuffer logBuffer;





  /**
    * Asignación del listener.
    *
    * @param newListener es el listener a asignar.
    */
  public void setListener( Listener newListener )
  {
    this.listener = newListener;
  }

  /**
    * Devuelve el listener del servicio.
    *
    * @return El listener del servicio.
    */
  public Listener getListener( )
  {
    return listener;
  }

  /**
    * Establece el contexto.
    *
    * @param newContext es el nuevo contexto.
    */
  public void setServiceContext( HashMap newContext )
  {
    this.serviceContext = newContext;
  }

  /**
    * Devuelve el contexto.
    *
    * @return El contexto del servicio asociado.
    */
  public HashMap getServiceContext( )
  {
    return serviceContext;
  }

  /**
    * Establece el nombre del servicio
    *
    * @param aName el nombre del Service
    */
  public void setName( String aName )
  {
    this.name = aName;
    // Relies on the context set by the constructor, and publishes the name to everything sharing
    // that context, including the listener.
    getServiceContext().put( "serviceName", aName );
  }

  /**
    * Devuelve el nombre del servicio
    *
    * @return el nombre del Service
    */
  public String getName( )
  {
    return name;
  }

  /**
    * Devuelve el buffer acumulador de log
    *
    * @return el buffer acumulador de log
    */
  private StringBuffer getLogBuffer()
  {
    return logBuffer;
  }

  /**
    * Guarda el buffer con los mensajes de log
    * hasta que el logger se configure
    *
    * @param buff el buffer con los mensajes de log
    */
  private void setLogBuffer( StringBuffer buff )
  {
    this.logBuffer = buff;
  }

  /**
    * Configura el pool de conexiones a base de datos.
    * El pool es accesible por un objeto global,
    * en este caso es por <code>GlobalContext</code>
    *
    * @param configFile el archivo XML que define la configuración de BD para el servicio.
    * @return verdadero si configuró el pool de conexiones, o falso
    */
  public boolean setDBConnection( String configFile ) throws Exception
  {
     SAXBuilder builder  = new SAXBuilder();

     try
     { // 1. Determinar si existe el archivo
          // The path is tried as given first, then relative to the global "confPath" set at
          // startup.
          File logConfigFile = new File( configFile );

         if ( !logConfigFile.exists() )
         {
             String confPath = ( String )GlobalContext.get( "confPath" );
             configFile = confPath + File.separator + configFile;

             logConfigFile = new File( configFile );
         }

         if ( !logConfigFile.exists() )
         { // Si no se encontró el archivo de configuración...

            System.out.println( "ERROR DE CONFIGURACION --> No se ha encontrado el archivo de configuracion" +
                                " del Logger: '" + configFile + "'" );

            return false;
         }


         // 2. Valido el archivo
         Document xmlDoc = new Document( );
         // A malformed file makes build throw; the catch below turns that into false instead of
         // propagating it.
         xmlDoc = builder.build( configFile );

         if ( xmlDoc.getRootElement() == null )
         {
            doLog( Level.WARNING, "El archivo de configuraci\u00f3n del pool de conexiones a BD no es v\u00e1lido" );

            return false;
         }

         // 3. Accedo al pool de conexiones (o lo creo si aun no existe)
         ConnectionPoolManager connPool = ( ConnectionPoolManager )GlobalContext.get( "poolManager" );

         // Only the first service to configure a database creates the pool and stores it in the
         // global context. Later services add their connections to the shared pool; each service
         // stores it in its own context.
         if ( connPool == null )
         { // Si aun no existe...

             // Lo creo
             connPool = new ConnectionPoolManager( xmlDoc.getRootElement() );

             // Lo agrego al contexto global
             GlobalContext.put( "poolManager", connPool );

             // ...tambien en el contexto de este servicio
             getServiceContext().put( "poolManager", connPool );
         }
         else
         { // Si ya existe, simplemente voy agregando conexiones de BD segun el XML leido
             connPool.addConnections( xmlDoc.getRootElement() );

             getServiceContext().put( "poolManager", connPool );
         }

         return true;
     }
     catch ( Exception ex )
     { // 4. Manejo las posibles excepciones

         // Every failure becomes false; configure only logs that result and carries on.
         doLogException( ex, "setDBConnection( String configFile )" );
         return false;
     }

  }


  /**
    * Determina si se ha configurado el acceso a BD
    * @return <code>true</code> o <code>false</code> segun se haya configurado el acceso a BD o no
    */
  public boolean hasDBAccess()
  {
     // True only when this service's own context holds the pool, which setDBConnection stores.
     return getServiceContext().containsKey( "poolManager" );
  }


   /**
    * Devuelve el Logger del servicio
    * @return el Logger del servicio o NULL
    */
   public Logger getServiceLogger()
   {
       return serviceLogger;
   }

   /**
    * Configura el Logger del servicio
    * @param srvLogger el Logger del servicio
    */
   public void setServiceLogger (Logger srvLogger)
   {
       serviceLogger = srvLogger;
   }


   /**
    * Devuelve el identificador para el Log de cada Service
    * @return el identificador para el Log de cada Service
    */
   public String getLogId()
   {
       return getName();
   }


   /**
    * Devuelve la Versión de la aplicación
    *
    * @return la Versión de la aplicación
    */
   public int getAppVersion()
   {
       return appVersion;
   }

   /**
    * Guarda la Versión de la aplicación
    *
    * @param appVersion la Versión de la aplicación
    */
   public void setAppVersion( int appVersion )
   {
       this.appVersion = appVersion;
   }



  /** Objeto que contiene el listener y los parámetros aplicables a un servicio.
    * Inicializa el contexto del servicio y el buffer de log.
    */
  public Service( ) {
     // Created first because setName and setDBConnection write into the context without checking
     // it.
     setServiceContext( new HashMap() );
     setLogBuffer( new StringBuffer( "" ) );
  }


   /** <p>Configura el objeto del tipo <code>Logger</code> con atributos recibidos
     * por parametro
     *
     * <p>El archivo de configuración del LOG se recibe por parámetro.
     *
     */
   private boolean configureLogger( String configFile ) throws Exception {

     try
     {
          // The logger is named after the service, so configure must set the name before calling
          // this. java.util.logging returns the same Logger for the same name, so two services
          // with one name, or a second call here, share one logger and accumulate handlers.
          Logger fsLogger = Logger.getLogger( getName(), null );
          // The logger itself passes every level; each handler filters by its own configured
          // level.
          fsLogger.setLevel( Level.ALL );
          // Stored before the file is checked, so serviceLogger is set even when configuration
          // later fails, while loggerConfigured stays false.
          setServiceLogger( fsLogger );

         String confPath = ( String )GlobalContext.get( "confPath" );

         File logConfigFile = new File( configFile );

         if ( !logConfigFile.exists() )
         {
            configFile = confPath + File.separator + configFile;
            logConfigFile = new File( configFile );
         }

         if ( !logConfigFile.exists() )
         { // Si no se encontró el archivo de configuración...

            System.out.println( "ERROR DE CONFIGURACION --> No se ha encontrado el archivo de configuracion" +
                                " del Logger: '" + configFile + "'" );

            return false;
         }




         System.out.println( "Archivo de configuraci\u00f3n del Logger: '" + configFile + "'" );


         // Each handler is enabled only by the value "true", in any case. A missing limit, count,
         // port or level makes parsing throw, and the method returns false; handlers already added
         // before the failure stay attached.
         Properties props = new Properties();
         try ( FileInputStream propsStream = new FileInputStream( configFile ) )
         {
            props.load( propsStream );
         }


         // Si se configuraron los Handlers...
         if ( "true".equalsIgnoreCase( props.getProperty( "FileHandler" ) ) )
         { // Si se configuró el FileHandler

            // Recupero el formato del archivo de salida del Log
            String pattern = props.getProperty( "FileHandler.pattern" );

            // Recupero el tamaño máximo del archivo de salida del Logueo
            int limit = Integer.parseInt( props.getProperty( "FileHandler.limit" ) );

             // Recupero la cantidad de archivos de salida del Logueo
            int count = Integer.parseInt( props.getProperty( "FileHandler.count" ) );

             // Restauro el formatter desde la configuración
            Class formatterClass = Class.forName( props.getProperty( "FileHandler.formatter" ) );

            // Formatter classes are loaded by name and must have a public no-argument constructor.
            Constructor  formatterCtor  = formatterClass.getConstructor ( null );
            Formatter    aFormatter     = ( Formatter ) formatterCtor.newInstance( null );

            // Obtengo el Handler
            FileHandler fHandler  = new FileHandler( pattern, limit, count, true);
            // The handler appends to existing files and rotates across count files of about limit
            // bytes each. For example, limit 1000000 and count 5 keep at most five files of
            // roughly 1 MB.
            fHandler.setFormatter( aFormatter );

            // Seteo el nivel de Log
            fHandler.setLevel( Level.parse (  props.getProperty( "FileHandler.level" ) ) );

            // Anexo el Handler
            getServiceLogger().addHandler( fHandler );

            // Log...
            doLog( Level.CONFIG, "Se ha configurado el logueo a ARCHIVO" );
            doLog( Level.CONFIG, "Pattern de archivo: " + pattern )      ;
            doLog( Level.CONFIG, "Nivel de log: " + fHandler.getLevel().getName() );
         }


         if ( "true".equalsIgnoreCase( props.getProperty( "ConsoleHandler" ) ) )
         { // Si se configuró el ConsoleHandler

            Class formatterClass = Class.forName( props.getProperty( "ConsoleHandler.formatter" ) );
            Constructor formatterCtor = formatterClass.getConstructor ( null );
            Formatter aFormatter = ( Formatter ) formatterCtor.newInstance( null );

            // Obtengo el Handler
            ConsoleHandler cHandler  = new ConsoleHandler();
            cHandler.setFormatter( aFormatter );

            cHandler.setLevel( Level.parse (  props.getProperty( "ConsoleHandler.level" ) ) );

            getServiceLogger().addHandler( cHandler );

            // Log...
            doLog( Level.CONFIG, "Se ha configurado el logueo a CONSOLA" );
            doLog( Level.CONFIG, "Nivel de log: " + cHandler.getLevel().getName() );
         }


         if ( "true".equalsIgnoreCase( props.getProperty( "SocketHandler" ) ) )
         { // Si se configuró el SocketHandler

            // SocketHandler connects at construction, so an unreachable host throws there and the
            // whole logger configuration returns false.
            String ip = props.getProperty( "SocketHandler.host" );
            int   port =  Integer.parseInt ( props.getProperty( "SocketHandler.port" ) );

            Class formatterClass = Class.forName( props.getProperty( "SocketHandler.formatter" ) );
            Constructor formatterCtor = formatterClass.getConstructor ( null );
            Formatter aFormatter = ( Formatter ) formatterCtor.newInstance( null );

            // Obtengo el Handler
            SocketHandler sHandler  = new SocketHandler( ip, port );
            sHandler.setFormatter( aFormatter );

            // Seteo el nivel de Log
            sHandler.setLevel( Level.parse (  props.getProperty( "SocketHandler.level" ) ) );

            // Anexo el Handler
            getServiceLogger().addHandler( sHandler );

            // Log...
            doLog( Level.CONFIG, "Se ha configurado el logueo a SOCKET" );
            doLog( Level.CONFIG, "Host/port destino: " + ip + "/" + port );
            doLog( Level.CONFIG, "Nivel de log: " + sHandler.getLevel().getName() );

         }

         // Must come before loggerConfigured is set, since doLog fetches the logger back from
         // ServicesLogManager by service name rather than using the serviceLogger field.
         ServicesLogManager.addLogger( getServiceLogger() );

         // Set only after the logger is registered with ServicesLogManager, because from then on
         // doLog looks the logger up there by name. Every doLog call made earlier in this method,
         // including the handler messages above, still goes to the log buffer and is flushed later
         // by configure.
         loggerConfigured = true;

        return true;
     }
     catch ( Exception ex )
     { // Manejo las posibles excepciones

         doLogException( ex, "configureLogger()" );
         return false;
     }

   }


   private boolean loggerConfigured = false;
   private int     appVersion;


   /** Configura un <code>Service</code> de acuerdo al <code>Element</code>
     * JDOM que se especifica como argumento.
     *
     * @param anElement <code>Element</code> JDOM que contendrá la
     *        configuración del servicio.
     */
   public void configure( Element anElement ) throws Exception
   {
       try
       {
           String paramStr = null;

           // ##################################################################
           // OBTENER DEL XML EL PARAMETRO SERVICE NAME
           // ##################################################################
           paramStr = JDOMUtilities.getParameter( anElement, "serviceName" );

           // The name is set first: configureLogger names its logger after it, and doLog uses it
           // as the log id.
           if ( ( paramStr != null ) && !"".equals( paramStr.trim() ) )
           { // Si hay valor y no es vacio...
            setName( paramStr.trim() );
           }
           else
           { // Si hubo algún problema en la configuración...

               // The fallback name carries the current time in milliseconds, so unnamed services
               // get different names unless they are created in the same millisecond.
               paramStr = "Unnamed_" + String.valueOf( System.currentTimeMillis() );
               doLog( Level.CONFIG, "ERROR DE CONFIGURACION --> No se ha definido el par\u00e1metro 'serviceName'" +
                                    " para el servicio: <DEFAULT: '" + paramStr +"'>" );

               setName( paramStr.trim() );
           }


           // ##################################################################
           // OBTENER DEL XML EL PARAMETRO VERSION DE APLICACION
           // ##################################################################
           paramStr = null;
           paramStr = JDOMUtilities.getParameter( anElement, "serviceVersion" );

           if ( ( paramStr != null ) && !"".equals( paramStr.trim() ) )
           { // Si hay valor y no es vacio...

              if ( paramStr.startsWith( "2." ) )
              {
                  doLog( Level.CONFIG, "Version del servicio: 2.0 (ValidatorEnginePro)" );
                  setAppVersion( APP_VERSION_VALIDATOR_ENGINE_PRO );
              }
              else if ( paramStr.startsWith( "1." ) )
              {
                  doLog( Level.CONFIG, "Version del servicio: 1.0 (ValidatorEngine)" );
                  setAppVersion( APP_VERSION_VALIDATOR_ENGINE );
              }
              else
              {
                  doLog( Level.CONFIG, "No se ha definido correctamente la version del servicio: <DEFAULT: 2.0 (ValidatorEnginePro) >" );
                  setAppVersion( APP_VERSION_VALIDATOR_ENGINE_PRO );
              }

           }
           else
           { // Si hubo algún problema en la configuración...

               doLog( Level.CONFIG, "No se ha definido la version del servicio: <DEFAULT: 2.0 (ValidatorEnginePro) >" );
               setAppVersion( APP_VERSION_VALIDATOR_ENGINE_PRO );
           }

           // ##################################################################
           // OBTENER DEL XML EL PARAMETRO DEL LOG
           // ##################################################################

           System.out.println( "Se está configurando el logger..." );

           Element loggerElement = null;
           // Without a logger element, or when its configuration fails, every message for this
           // service stays in the memory buffer.
           loggerElement = anElement.getChild( "logger" );

           if ( loggerElement == null )
           {
               doLog( Level.CONFIG, "ERROR DE CONFIGURACION --> No se ha definido el elemento 'logger' para el" +
                                    " servicio: <DEFAULT: NONE>" );

           }
           else
           {
               paramStr = null;
               paramStr = JDOMUtilities.getParameter( loggerElement, "configFile" );

               if ( ( paramStr != null ) && !"".equals( paramStr.trim() ) )
               { // Si hay valor y no es vacio...

                   if ( configureLogger( paramStr.trim() ))
                   { // Si se logró configurar el logger del Service

                      // Flushes, as a single CONFIG record, everything logged before the logger
                      // existed, including this method's own handler messages. The buffer is not
                      // cleared afterwards.
                      doLog( Level.CONFIG, "---------------- BUFFERED LOGS ------------------" +
                                            getLogBuffer().toString() );

                      doLog( Level.CONFIG, "-------------------------------------------------" );
                      doLog( Level.CONFIG, "LOGGER CONFIGURADO --> TRUE "  );

                   }
                   else
                   { // Si no se pudo configurar el logger...
                      doLog( Level.CONFIG, "LOGGER CONFIGURADO --> FALSE "  );
                   }
               }
               else
               {
                 doLog( Level.CONFIG, "ERROR DE CONFIGURACION --> No se ha definido el par\u00e1metro 'configFile'" +
                                      " para el logger del servicio: <DEFAULT: NONE>" );
               }

           }

           // ##################################################################
           // OBTENER DE LA ESTRUCTURA XML LA INFORMACION NECESARIA PARA OBTENER
           // LA CONFIGURACION DE LAS COLAS
           // ##################################################################

           List queueList = anElement.getChildren( "queue" );

           // Por cada cola definida en cfg...
           for ( int indice = 0; queueList.listIterator( indice ).hasNext(); indice++ )
           {
               // Each pass builds a fresh iterator positioned at indice, so elements are visited
               // by position.
               Element queueElement = ( Element ) queueList.listIterator( indice ).next();

               // Obtengo el className
               String className = JDOMUtilities.getAttribute( queueElement, "className" );

               // A queue without className aborts the whole configuration with the exception
               // below. Queues before it stay registered, and the database and listener steps are
               // skipped.
               if ( ( className != null ) && !"".equals( className.trim() ) )
               { // Si hay valor y no es vacio...

                   // Instancio la Queue ...de acuerdo al className que recibí
                   Class queueClass = Class.forName( className );

                   Constructor  queueClassCtor  = queueClass.getConstructor ( null );
                   // Queue classes need a public no-argument constructor. A queue that is still
                   // unconfigured after configure is dropped without a log entry; configured ones
                   // are registered globally under their own name.
                   Queue        aQueue          = ( Queue ) queueClassCtor.newInstance( null );


                   // Configuro la Queue de acuerdo a los datos del cfg
                   aQueue.configure( queueElement );

                   if ( aQueue instanceof SortedQueue )
                   {
                      // Behaviour 0 is reported as FIFO and any other value as LIFO.
                      if ( ( ( SortedQueue )aQueue ).getBehaviour() == SortedQueue.COLA )
                        doLog( Level.FINE, "Tipo de cola: < FIFO >" );
                      else
                        doLog( Level.FINE, "Tipo de cola: < LIFO >" );
                   }

                   // Registro la Queue
                   if ( aQueue.isConfigured() )
                      QueuesManager.putQueue( aQueue.getName(), aQueue );
               }
               else
               {
                   doLog( Level.SEVERE, "ERROR DE CONFIGURACION --> No se ha definido el atributo 'className'" +
                                        " para la cola" );
                   throw new Exception ( "No se ha definido correctamente un elemento queue" );
               }

           }


           // ##################################################################
           // OBTENER DEL XML EL PARAMETRO HAS DB ACCESS
           // ##################################################################
           paramStr = null;
           paramStr = JDOMUtilities.getParameter( anElement, "hasDbAccess" );

           // A missing or blank hasDbAccess defaults to "FALSE". Only "true", in any case, turns
           // database access on.
           if ( ( paramStr == null ) || "".equals( paramStr.trim() ) )
           { // Si hubo algún problema en la configuración...

               paramStr = "FALSE";
              doLog( Level.CONFIG, "ERROR DE CONFIGURACION --> No se ha definido el par\u00e1metro 'hasDbAccess'" +
                                   " para el servicio: <DEFAULT: '" + paramStr +"'>" );
           }

          if ( "true".equalsIgnoreCase( paramStr ) )
          { // Si tengo configurado el acceso a BD...

              paramStr = null;
              paramStr = JDOMUtilities.getParameter( anElement, "dbAccessConfigFile" );

              if ( ( paramStr != null ) && !"".equals( paramStr.trim() ) )
              { // Si hay valor y no es vacio...

               if ( setDBConnection( paramStr ) )
               {
                  doLog( Level.CONFIG, "POOL DE CONEXIONES A BD CONFIGURADO --> TRUE " );
               }
               else
               {
                  doLog( Level.CONFIG, "POOL DE CONEXIONES A BD CONFIGURADO --> FALSE " );
               }

              }
              else
              { // El parámetro 'dbAccessConfigFile' NO estaba definido

                  doLog( Level.CONFIG,  "ERROR DE CONFIGURACION --> No se ha definido el par\u00e1metro " +
                                        "'dbAccessConfigFile' para el servicio: <DEFAULT: NONE>" );

                  doLog( Level.CONFIG, "POOL DE CONEXIONES A BD CONFIGURADO --> FALSE " );
              }

          }
          else
          { // Si NO deseo el acceso a BD...
              doLog( Level.CONFIG, "POOL DE CONEXIONES A BD CONFIGURADO --> FALSE " );
          }



           // ##################################################################
           // OBTENER DE LA ESTRUCTURA XML LA INFORMACION NECESARIA PARA OBTENER
           // EL <CODE> LISTENER </CODE>
           // ##################################################################
           Element listenerElement = null;
           // The listener is set up last so that its configure already sees the pool and the
           // service name in the shared context.
           listenerElement = anElement.getChild( "listener" );

           if ( listenerElement == null )
           {
               doLog( Level.CONFIG, "ERROR DE CONFIGURACION --> No se ha definido el elemento 'listener' para el servicio: <DEFAULT: NONE>" );

           }
           else
           {
             String className = null;

             // Obtengo el className
             className = JDOMUtilities.getAttribute( listenerElement, "className" );

             if ( ( className != null ) && !"".equals( className.trim() ) )
             { // Si hay valor y no es vacio...

               // Instancio el <code> Listener </code> ...de acuerdo al className que recibí
               Class processClass  = Class.forName( className );
               Constructor  listenerClassCtor  = processClass.getConstructor ( null );

               // The listener needs a public no-argument constructor. It receives this same
               // context map before configure, so entries added later by either side are visible
               // to both.
               setListener( ( Listener ) listenerClassCtor.newInstance( null ) );

               // Le establezco el contexto del servicio
               getListener().setServiceContext( getServiceContext() );

               // Configuro al <code> Listener </code> de acuerdo a los datos del cfg
               if ( getListener().configure( listenerElement ) )
               { // Si se configuró el Listener...
                   doLog( Level.CONFIG,  "LISTENER CONFIGURADO --> TRUE " );
               }
               else
               { // Si no se pudo configurar el Listener...

                   doLog( Level.CONFIG,  "LISTENER CONFIGURADO --> FALSE " );
               }

             }
             else
             {
              doLog( Level.CONFIG, "ERROR DE CONFIGURACION --> No se ha definido el par\u00e1metro 'className'" +
                                   " para el listener del servicio: <DEFAULT: NONE>" );
              doLog( Level.CONFIG,  "LISTENER CONFIGURADO --> FALSE " );
             }
           }

       }
       catch( Exception ex )
       {
           // Logged and then rethrown, so a failed configuration still stops the caller.
           doLogException( ex, "configure( Element anElement )" );
           throw ex;
       }
   }


  /** Inicia la ejecución del listener configurado del servicio.
   *  Ejecución que normalmente se configurará para que se ejecute por separado logrando asi
   *  el paralelismo en la aplicación.
  */
  public void runService( )
  {
     // Needs a listener. When configure found no usable listener element this is null and the call
     // fails.
     getListener().start();
     doLog( Level.FINE, "Ha finalizado la inicializaci\u00f3n del servicio" );
  }



  /** Realiza el log de un mensaje de acuerdo al log-level recibido.
   */
  protected void doLog( Level logLevel, String message )
  {

    // Log provisorio ... si aun no está configurado el logger
     try
     {
        // Until configureLogger finishes, messages are only kept in memory. If the logger is never
        // configured they are never written anywhere.
        if ( !loggerConfigured )
        {
         // The pre-logger line layout is fixed by the replace offsets: columns 0-34 hold the date,
         // 35 holds "[", 36-42 hold the level name padded to 7, and 43-46 hold "]   ". The text is
         // appended after that. The header must be at least 47 characters long for these offsets.
         // A 7-wide field fits the standard level names up to "WARNING".
         StringBuffer strBuffer = new StringBuffer( BASE_LOG_HEADER );

         Date logDate = new  Date( System.currentTimeMillis() );

         strBuffer.replace( 0 , 35, StringUtilities.toLeftAlignedFormat( logDate.toString(), 35, ' ' ).toString() );
         strBuffer.replace( 35 , 36, "[" );

         strBuffer.replace( 36 , 43, StringUtilities.toLeftAlignedFormat( logLevel.getName(), 7, ' ' ).toString() );
         strBuffer.replace( 43 , 47, "]   " );

         strBuffer.append( getLogId() );
         strBuffer.append( "   > "  );
         strBuffer.append( message );


         // Lo grabo en el buffer de log hasta que el logger esté listo
        getLogBuffer().append( "\n" );
        getLogBuffer().append( strBuffer );
        }
        else
        { // Si ya se configuró el logger

          try
          {
              StringBuffer buff = new StringBuffer( "" );
              buff.append( getLogId() );
              buff.append( "   > "  );
              buff.append( message );

              // Busco en el Manager el Logger del servicio, y llamo a su método log
              ServicesLogManager.getLogger( getName() ).log( logLevel, buff.toString() );
          }
          catch( Exception ex )
          {
              System.out.println( "ERROR: NO SE PUDO REALIZAR EL LOG DEL MENSAJE\n" +
                                   "*** Mensaje fallido: " + message + "\n" );
              ex.printStackTrace();
          }

        }
     }
     catch( Exception ex )
     {
         System.out.println( "ERROR: NO SE PUDO REALIZAR EL LOG DEL MENSAJE\n" +
                              "*** Mensaje fallido: " + message + "\n" );
         ex.printStackTrace();
     }

  }

  /** Realiza el log de una excepcion
   */
  protected void doLogException( Exception ex, String methodName )
  {
     StringBuffer buff = new StringBuffer();
     String newLine    = "\n\t";

      buff.append( newLine );
      buff.append( newLine );
      buff.append( "$$$ EXCEPCION --> CLASE: " );
      buff.append( getClass().getName() );
      buff.append( " - METODO: " );
      buff.append( methodName );

      buff.append( newLine );
      buff.append( "$$$ MENSAJE: " );
      buff.append( ex.getMessage() );

      buff.append( newLine );
      buff.append( "$$$ STACK: " );
      buff.append( StringUtilities.Stack2String( ex ) );

      buff.append( "\n" );

      // Goes through doLog, so an exception raised before the logger is configured is only
      // buffered, at WARNING level.
      doLog( Level.WARNING, buff.toString() );
  }

}
