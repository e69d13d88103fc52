package ar.com.cyrirel.common.service.process;

import ar.com.cyrirel.common.log.ServicesLogManager;
import ar.com.cyrirel.common.service.processor.Processor;
import ar.com.cyrirel.common.utils.JDOMUtilities;

import java.util.HashMap;
import java.util.Timer;

import org.jdom.Element;

/**
 * Este proceso especial tiene como objetivo eliminar un proceso externo (no Java) mediante la
 * herramienta pskill, local o remotamente.
 * <code><pre>
 *	&lt;process&gt;
 * 		&lt;class name=&quot;ar.com.cyrirel.common.service.process.ExternalProcessKiller&quot;/&gt;
 * 		&lt;params &gt;
 * 			&lt;param 
 * 				process=&quot; &quot;
 * 				host=&quot; &quot;
 * 				user=&quot;&quot;
 * 				password=&quot;&quot;
 * 				waitTime=&quot;5000&quot;/&gt;	
 * 		&lt;/params&gt;
 * 	&lt;/process&gt;
 * </pre></code>
 */
public class ExternalProcessKiller extends Processor {

	/** Nombre del proceso a eliminar */
	private String process;
	
	/** Nombre del servidor (host) remoto en donde se desea eliminar el proceso */
	private String remoteHost;
	
	/** Usuario para poder acceder al host remoto */
	private String user;
	
	/** Password del usuario para poder acceder al host remoto */
	private String password;
	
	/** Tiempo de espera (en milisegundos) para eliminar pskill si no finaliza: autokill */
	private long waitTime;
	
	/** Recupera el password del usuario para poder acceder al host remoto */
	protected String getPassword() {
		return password;
	}

	/** Define el password del usuario */
	protected void setPassword(final String password) {
		this.password = password;
	}

	/** Recupera el proceso a eliminar */
	protected String getProcess() {
		return process;
	}

	/** Define el nombre del proceso a eliminar */
	protected void setProcess(final String process) {
		this.process = process;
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
			String process = JDOMUtilities.getAttribute(anElement, "process");
			String host = JDOMUtilities.getAttribute(anElement, "host");
			String user = JDOMUtilities.getAttribute(anElement, "user");
			String password = JDOMUtilities.getAttribute(anElement, "password");
			String time = JDOMUtilities.getAttribute(anElement, "waitTime");

			// A missing or empty process attribute throws. The catch below logs it, and every
			// field keeps its previous value.
			if(process == null || "".equals(process)) {
				throw new Exception("Process to kill no configured");
			}
			
			//Seteo del Process a eliminar
			setProcess(process.trim());
			
			//Se configura el host, user y password en 'vacio' si se omiten, por haberse configurado
			//como locales.
			host = ((host == null) ? "" : host);
			user = ((user == null) ? "" : user);
			password = ((password == null) ? "" : password);
			
			//Se define el waitTime
			try {
				// A missing attribute makes parseLong throw NumberFormatException, as does text
				// like "abc". Both, and any negative number, fall back to 5000 ms. Zero is kept.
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
	 * Ejecuta el Proceso especial, invocando a pskill para eliminar el proceso configurado.
	 * @param queueContext HashMap conteniendo la informacion compartida entre los Procesos.
	 * @param errorFree boolean definiendo si durante el curso de la invocacion se ha producido algun error.
	 * @return Siempre 0.
	 */
	public int execute(final HashMap queueContext, final boolean errorFree) throws Exception { 

		Timer timer = null;
		try {
			//Objeto contenedor del valor retornado por la aplicacion a ejecutar
			final StringBuffer processResult = new StringBuffer("");
			
			//Integradores para la aplicacion PSKILL - tool PsTools
			String command = "pskill";
			// Example: host "srv1", user "adm", password "x", process "app.exe" gives: pskill
			// \\srv1 -u adm -p x app.exe. The Java literal " \\\\" yields two backslashes.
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
			command = command + " " + getProcess();

			//Se muestra el comando sin el password
			System.out.println("".equals(getPassword()) ? command : command.replace(" -p " + getPassword(), " -p ****"));
			
			//Timer que por fuerza bruta elimina al proceso pskill si no finaliza en el tiempo de espera
			timer = new Timer();
			// After waitTime ms the timer runs ProcessKillerTask, unless timer.cancel() below runs
			// first.
			timer.schedule(new ProcessKillerTask(),getWaitTime()); 
			
			//Se ejecuta el comando
			java.lang.Process aProcess = null;
			final Runtime run = Runtime.getRuntime();

			int errorChar;
			
			aProcess = run.exec(command);
			// waitFor blocks until pskill exits. Its error stream is read and logged as a warning
			// only for a nonzero exit code.
			if(aProcess.waitFor() != 0) {
				while((errorChar=aProcess.getErrorStream().read()) != -1) {
					processResult.append((char)errorChar);
				}
				processResult.append("\n");
				
				ServicesLogManager.getLogger(getServiceName()).warning(" >> No se pudo eliminar el proceso: " + getProcess() + "\n" + processResult.toString() + "\n");
			}
			else {
				ServicesLogManager.getLogger(getServiceName()).fine(">> Proceso eliminado: " + getProcess());
			}

			timer.cancel();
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

}//-- Fin de ExternalProcessKiller
