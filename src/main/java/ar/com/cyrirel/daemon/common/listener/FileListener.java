package ar.com.cyrirel.daemon.common.listener;

import ar.com.cyrirel.common.service.controller.FlowController;
import ar.com.cyrirel.common.service.listener.Listener;
import ar.com.cyrirel.daemon.common.Constants;
import ar.com.cyrirel.daemon.common.config.ConfigParameter;
import ar.com.cyrirel.daemon.common.fileScanner.FileScanner;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import org.jdom.Element;

/**
 * Listener generico que lee archivos en el directorio de entrada.
 */
public class FileListener extends Listener {

	private ConfigParameter configParameter = new ConfigParameter();
	private FileScanner fileScanner;

	/**
	 * Hands one file to a controller from the pool. A controller that is not yet configured gets
	 * the next sequential name, "<serviceName>_<count>", so the third is "svc_3" when serviceName
	 * is "svc". If configure fails, the controller is invalidated in the pool and the file is
	 * dropped without an exception.
	 */
	private void createFileController(File file) throws Exception {
		FlowController aController = null;

		doLog(Level.FINER, "Se ha recibido un nuevo mensaje");

		// Obtiene un Controlador desde el pool o lo crea si es necesario
		aController = getPool().borrowController();
		doLog(Level.FINER, "Se ha obtenido un objeto desde el pool");

		if (! aController.isConfigured()) {
			setControllerCount(getControllerCount() + 1);
			String controllerId = getServiceContext().get("serviceName") + "_" + getControllerCount();

			aController.setServiceName(getServiceName());
			aController.setControllerName(controllerId);

			if (! aController.configure(getControllerElement())) {
				getPool().invalidateObject(aController);
				doLog(Level.WARNING, "ERROR DE CONFIGURACION: La transaccion ha fallado. No se pudo configurar el FlowController");
				return;
			}

			aController.initialize();
			// Spins with yield until the controller reports it is waiting, so activate() is only
			// called on a ready controller.
			while (! aController.isWaiting())
				Thread.yield();
		}
		// These entries must be in the context before activate().
		aController.getContext().put("serviceContext", getServiceContext());
		aController.getContext().put(Constants.DAEMON_CONFIG_PARAMTERS, getConfigParameter());
		aController.getContext().put(Constants.DAEMON_FILE, file);
		aController.activate();
		Thread.yield();// Da prioridad a Controller
		doLog(Level.FINER, "El controller ha sido configurado y activado");
	} // end createFileController()

	/**
	 * Escanea el directorio configurado y procesa cada archivo encontrado hasta que se detenga el Listener.
	 */
	public synchronized void run() {

		setListening(true);
		doLog(Level.FINER, "Se ha iniciado el Listener, ya puede leer archivos.");
		if (fileScanner != null)
			doLog(Level.FINER, "Pooling " + fileScanner.getPath());

		try {
			// Each pass sleeps getDelay() before scanning. A folder type with no scanner (any but
			// 1 and 2) skips the scan. Any exception, from sleep or from a file, leaves the loop
			// and clears listening.
			while (isListening()) {
				sleep(getDelay());

				if (fileScanner != null) {
					List files = fileScanner.scan();
					Iterator iter = files.iterator();
					while (iter.hasNext()) {
						createFileController((File) iter.next());
					}
				}

			}
		} catch (Exception exc) {
			setListening(false);
			doLogException(exc, "run()");
		}

	} // end run()

	@Override
	public boolean configure(Element anElement) {
		boolean result = true;

		try {
			result = super.configure(anElement);

			if (result) {

				configParameter.setParameters(anElement);

				// Type 1 scans the dispatcher path and filter, type 2 the input path and filter.
				// Type 0 creates no scanner.
				if (configParameter.getFolderType() == Constants.TERMINAL_FOLDER_DISPATCHER) {

					fileScanner = new FileScanner();
					fileScanner.setPath(configParameter.getDispatcherPath());
					fileScanner.setFilter(configParameter.getDispatcherPatternFileFilter());

				} else if (configParameter.getFolderType() == Constants.SIMPLE_FOLDER) {

					fileScanner = new FileScanner();
					fileScanner.setPath(configParameter.getFileInPath());
					fileScanner.setFilter(configParameter.getFilePatternFileFilter());

				} else if (configParameter.getFolderType() == Constants.TERMINAL_FOLDER) {

					// do nothing
				}
				doLog(Level.FINE, "Se ha configurado el file listener");
			}
			
		} catch (Exception e) {
			doLogException(e, "configure( Element anElement )");
			return false;
		}
		return result;
	}// end configure()
	public int getDelay() {
		return configParameter.getDelay();
	}
	
	public ConfigParameter getConfigParameter(){
		return configParameter;
	}

	/**
	 * The interrupt reaches run() through its catch, which ends the loop.
	 */
	public void shutdown() throws Exception {
		// Termina el thread
		try {
			isListening();
			interrupt();
		} catch (Exception anEx) {
			throw new Exception(" >> ERROR al bajar el LISTENER "
					+ " -  " + anEx.getClass().getName() + " => "
					+ anEx.getMessage());
		}

	}// end shutdown

}
