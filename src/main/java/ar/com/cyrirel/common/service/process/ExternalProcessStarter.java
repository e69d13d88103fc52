package ar.com.cyrirel.common.service.process;

import ar.com.cyrirel.common.log.ServicesLogManager;
import ar.com.cyrirel.common.service.processor.Processor;
import ar.com.cyrirel.common.utils.JDOMUtilities;

import java.util.HashMap;
import java.util.Timer;

import org.jdom.Element;

/**
 * Este proceso especial invoca a una aplicacion, local o remotamente, mediante la herramienta psexec.
 * <code><pre>
 *	&lt;process&gt;
 * 		&lt;class name=&quot;ar.com.cyrirel.common.service.process.ExternalProcessStarter&quot;/&gt;
 * 		&lt;params &gt;
 * 			&lt;param 
 * 				application=&quot; &quot;
 * 				host=&quot; &quot;
 * 				user=&quot;&quot;
 * 				password=&quot;&quot;
 * 				waitTime=&quot;5000&quot;/&gt;	
 * 		&lt;/params&gt;
 * 	&lt;/process&gt;
 * </pre></code>
 */
public class ExternalProcessStarter extends Processor {

	/** Nombre o ruta completa de la aplicacion a ejecutar */
	private String application;
	
	/** Nombre del servidor (host) remoto en donde se desea ejecutar la aplicacion */
	private String remoteHost;
	
	/** Usuario para poder acceder al host remoto */
	private String user;
	
	/** Password del usuario para poder acceder al host remoto */
	private String password;
	
	/** Tiempo de espera (en milisegundos) para eliminar psexec si no finaliza: autokill */
	private long waitTime;
	
	/** Recupera el password del usuario para poder acceder al host remoto */
	protected String getPassword() {
		return password;
	}

	/** Define el password del usuario */
	protected void setPassword(final String password) {
		this.password = password;
	}

	/** Recupera la aplicacion a ejecutar */
	protected String getApplication() {
		return application;
	}

	/** Define el nombre o ruta completa de la aplicacion a ejecutar */
	protected void setApplication(final String application) {
		this.application = application;
	}

	/** Recupera el nombre del servidor (maquina) remoto */
	protected String getRemoteHost() {
		return remoteHost;
	}

	/** Define el nombre del servidor (maquina) remoto */
	protected void setRemoteHost(final String remoteHost) {
		this.remoteHost = remoteHost;
	}

	/** Recupera el nombre de usuario del servidor remoto */
	protected String getUser() {
		return user;
	}

	/** Define el nombre de usuario del servidor remoto */
	protected void setUser(final String user) {
		this.user = user;
	}

	/** Retorna el tiempo a esperar para finalizar el proceso en caso de cuelgue */
	protected long getWaitTime() {
		return waitTime;
	}

	/** 
	 * Establece el tiempo necesario para cerrar el proceso en caso de cuelgue en milisegundos 
	 * (ej.: 60 segundos son 60000 milisegundos).
	 */
	protected void setWaitTime(final long waitTime) {
		this.waitTime = waitTime;
	}

	/**
	 * Realiza la configuracion del Proceso en forma basica, en caso de fallar, se registra
	 * una advertencia en el Log de Eventos.
	 * @param anElement Objeto JDOM conteniendo la informacion de configuracion del proceso.
	 */
	public void configure(final Element anElement) {

		try {
			super.configure(anElement);
			String app = JDOMUtilities.getAttribute(anElement, "application");
			String host = JDOMUtilities.getAttribute(anElement, "host");
			String user = JDOMUtilities.getAttribute(anElement, "user");
			String password = JDOMUtilities.getAttribute(anElement, "password");
			String time = JDOMUtilities.getAttribute(anElement, "waitTime");

			// A missing or empty application attribute throws. The catch below logs it, and every
			// field keeps its previous value.
			if(app == null || "".equals(app)) {
				throw new Exception("Process to kill no configured");
			}
			
			//Seteo de la aplicacion a ejecutar
			setApplication(app.trim());
			
			//Se configura el host, user y password en 'vacio' si se omiten, por haberse configurado
			//como locales.
			host = ((host == null) ? "" : host);
			user = ((user == null) ? "" : user);
			password = ((password == null) ? "" : password);
			
			//Se define el waitTime
			try {
				// A missing or non-numeric waitTime, or a negative one, becomes 5000 ms. Zero is
				// kept.
				setWaitTime(Long.parseLong(time));
				if(getWaitTime()<0) {
					setWaitTime(5000);
				}
			}
			catch(NumberFormatException nfex) {
				setWaitTime(5000);
			}

			//Se definene los demas parametros:
			setRemoteHost(host.trim());
			setUser(user.trim());
			setPassword(password.trim());
			
		}
		catch(final Exception ex) {
			setConfigured(false);
			ServicesLogManager.getLogger(getServiceName()).warning(
					"No se pudo configurar el proceso " + getClass().getName());

			ex.printStackTrace();
			
		}
	}

	/**
	 * Ejecuta el Proceso especial, invocando a la aplicacion mediante psexec.
	 * @param queueContext HashMap conteniendo la informacion compartida entre los Procesos.
	 * @param errorFree boolean definiendo si durante el curso de la invocacion se ha producido algun error.
	 * @return Siempre 0.
	 */
	public int execute(final HashMap queueContext, final boolean errorFree) throws Exception { 

		Timer timer = null;
		try {
			//Objeto contenedor del valor retornado por la aplicacion a ejecutar
			final StringBuffer processResult = new StringBuffer("");
			
			//Integradores para la aplicacion de inicio remoto
			String command = "psexec";
			// A remote host is prefixed with two backslashes. The password is only added when a
			// user is set.
			if(!"".equals(getRemoteHost())) {
				command = command + " \\\\" + getRemoteHost();
			}
			if(!"".equals(getUser())) {
				command = command + " -u " + getUser();

				//Solo se configura el password si existe el user
				if(!"".equals(getPassword())) {
					command = command + " -p " + getPassword();
				}
			}
			// -i and -d are psexec's interactive and don't-wait options. Example: application
			// C:\a.exe gives: psexec -i -d "C:\a.exe ". The space before the closing quote is
			// inside the quoted argument.
			command = command + " -i -d \"" + getApplication() + " \"";
			
			//Se muestra el comando sin el password
			System.out.println("".equals(getPassword()) ? command : command.replace(" -p " + getPassword(), " -p ****"));
			
			//Timer que por fuerza bruta elimina al proceso psexec si no finaliza en el tiempo de espera
			timer = new Timer();
			// After waitTime ms the timer runs ProcessStarterTask, unless timer.cancel() below
			// runs first.
			timer.schedule(new ProcessStarterTask(),getWaitTime()); 
			
			//Se ejecuta el comando
			java.lang.Process aProcess = null;
			final Runtime run = Runtime.getRuntime();

			int errorChar;
			
			aProcess = run.exec(command);
			// The error stream is read until it closes, and the exit code is never checked. The
			// collected text goes to standard output, not to the service log.
			while((errorChar=aProcess.getErrorStream().read()) != -1) {
				processResult.append((char)errorChar);
			}
			System.out.println(processResult.toString());
			
			timer.cancel();
			
			// Success and failure both return 0.
			return 0;
		}
		catch(final Exception ex) {
			if(timer != null) {
				timer.cancel();
			}
			ServicesLogManager.getLogger(getServiceName()).warning(
					getControllerName() + " >> " +
					"No se pudo ejecutar el proceso " + getClass().getName() + 
					" en forma correcta. " + ex.getClass().getName() + " - " + ex.getMessage());				
		}

		return 0;
	}

}//-- Fin de ExternalProcessStarter
