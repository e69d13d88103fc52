/*
 * Holds one daemon's configuration, filled from a JDOM element by setParameters, and derives from
 * it the file filters and folder mode that file scanning uses. setParameters reads values in an
 * order that matters: the dispatcher flag and name filter come before the dispatcher filter is
 * built, and the detail filter comes before choosing between single-file and header-detail mode.
 * The server address, port and timeout are also copied into a static map shared by every instance,
 * so the last setParameters call decides what the static getParameter returns.
 */
package ar.com.cyrirel.daemon.common.config;

import ar.com.cyrirel.common.utils.JDOMUtilities;
import ar.com.cyrirel.daemon.common.Constants;
import ar.com.cyrirel.daemon.common.fileScanner.PatternDetailFileFilter;
import ar.com.cyrirel.daemon.common.fileScanner.PatternFileFilter;

import java.util.HashMap;

import org.jdom.Element;

public class ConfigParameter {
	
	/**
	 * Shared across all instances and keyed by the SERVER_* names below; each setParameters call
	 * overwrites those three entries.
	 */
	private static HashMap parameters = new HashMap();
	
	public static String SERVER_IP = "server_ip";
	public static String SERVER_PORT = "server_port";
	public static String SERVER_TIMEOUT = "server_timeout";
	
	private int delay;
	
	//Parametros. Flujo Sin Uso de Relacion de Terminales
	private String terminalDirectoryHome;
	
	//Parametros. Flujo Con Uso de Relacion de Terminales
	
	// Ubicacion del archivo que actua de dispatcher  
	private String dispatcherPath;
	
	//Parametros. Flujo Multiple: Tanto para dispatcher como para fichero de mensajes
	
	// Define si se utiliza un archivo o varios para format de cola
	private boolean dispatcherFile;
	// Filtro sobre el nombre del fichero de relacion
	private String dispatcherFileNameFilter;
	// Filtro para archivos de mensajes
	private String fileFilter;
	// Filtro para archivos de mensajes detalle
	private String detailFileFilter;
	// Ubicacion de ficheros de entrada
	private String fileInPath;
	// Ubicacion de ficheros de salida
	private String fileOutPath;
	
	// Ubicacion del servidor socket
	private String serverIP;
	private String serverPort;
	private String serverTimeout;
	
	/**
	 * Stays false until setParameters finds an empty detail filter; nothing in this class sets it
	 * back to false.
	 */
	private boolean isSingleFile = false;
	
	private PatternFileFilter dispatcherPatternFileFilter = null;
	
	private PatternFileFilter filePatternFileFilter = null;
	
	//Para informar la posicion inicial de relacion Header-detalle de la lista detalle
	private int headerDetailRelationInitPosition = 0;
	//Para informar el tamano de relacion Header-detalle de la lista detalle; -1 para todo
	private int headerDetailRelationSize = -1;
	
	private String recoveryPath = "";
	
	public void setParameters(Element anElement) {
		
		this.setDelay(JDOMUtilities.getParameterAsInt(anElement, "delay"));
		this.setTerminalDirectoryHome(JDOMUtilities.getParameter(anElement, "terminalDirectoryHome"));
		this.setDispatcherPath(JDOMUtilities.getParameter(anElement, "dispatcherPath"));
		this.setDispatcherFile(JDOMUtilities.getParameter(anElement, "dispatcherFile"));
		this.setDispatcherFileNameFilter(JDOMUtilities.getParameter(anElement, "dispatcherFileNameFilter"));
		
		// A dispatcher filter is built only in dispatcher mode; otherwise the field keeps its null
		// default.
		if ( this.dispatcherFile ) {
			this.setDispatcherPatternFileFilter(new PatternFileFilter(this.getDispatcherFileNameFilter()));
		}
		
		this.setFileFilter(JDOMUtilities.getParameter(anElement, "fileFilter"));
		this.setDetailFileFilter(JDOMUtilities.getParameter(anElement, "detailFileFilter"));
		
		// An empty detail filter means messages come in single files, so the header-detail start
		// position and size are not read and keep their defaults 0 and -1.
		if (!this.getDetailFileFilter().equals("")) {
			//Parametros de posicion inicial y size de la relacion entre archivo header y detalle
			this.setHeaderDetailRelationInitPosition(JDOMUtilities.getParameter(anElement, "headerDetailRelationInitPosition"));
			this.setHeaderDetailRelationSize(JDOMUtilities.getParameter(anElement, "headerDetailRelationSize"));
		} else {
			this.isSingleFile = true;
		}
		
		// The message filter is built in every mode, after its pattern has been read.
		this.setFilePatternFileFilter(new PatternFileFilter(this.getFileFilter()));
		
		this.setFileInPath(JDOMUtilities.getParameter(anElement, "fileInPath"));
		this.setFileOutPath(JDOMUtilities.getParameter(anElement, "fileOutPath"));
		
		this.setServerIP(JDOMUtilities.getParameter(anElement, "serverIP"));
		this.setServerPort(JDOMUtilities.getParameter(anElement, "serverPort"));
		this.setServerTimeout(JDOMUtilities.getParameter(anElement, "serverTimeout"));
		
		// Published under the static keys so other code can read them through getParameter without
		// holding an instance.
		ConfigParameter.parameters.put(SERVER_IP, this.getServerIP());
		ConfigParameter.parameters.put(SERVER_PORT, this.getServerPort());
		ConfigParameter.parameters.put(SERVER_TIMEOUT, this.getServerTimeout());
		
		this.setRecoveryPath(JDOMUtilities.getParameter(anElement, "recoveryPath"));
	}
	
	/**
	 * Returns null for a key never stored, or before any setParameters call, since HashMap.get
	 * gives null for absent keys.
	 */
	public static String getParameter(String parameter) {
		return (String)ConfigParameter.parameters.get(parameter);
	}
	
	public void setDelay(int delay) {
		this.delay = delay;
	}
	public int getDelay() {
		return this.delay;
	}

	public void setTerminalDirectoryHome(String terminalDirectoryHome) {
		this.terminalDirectoryHome = terminalDirectoryHome;
	}
	public String getTerminalDirectoryHome() {
		return this.terminalDirectoryHome;
	}
	
	/**
	 * Boolean.valueOf yields true only for "true" in any letter case; any other text, such as
	 * "yes" or "1", and null both give false.
	 */
	public void setDispatcherFile(String dispatcherFile) {
		if ( dispatcherFile != null ) {
			this.dispatcherFile = Boolean.valueOf(dispatcherFile).booleanValue();
		} else {
			this.dispatcherFile = false;
		}
	}
	public boolean isDispatcherFile() {
		return this.dispatcherFile;
	}
	
	public void setDispatcherPath(String dispatcherPath) {
		this.dispatcherPath = dispatcherPath;
	}
	public String getDispatcherPath() {
		return this.dispatcherPath;
	}
	
	public void setDispatcherFileNameFilter(String dispatcherFileNameFilter) {
		this.dispatcherFileNameFilter = dispatcherFileNameFilter;
	}
	public String getDispatcherFileNameFilter() {
		return this.dispatcherFileNameFilter;
	}

	public void setFileFilter(String fileFilter) {
		this.fileFilter = fileFilter;
	}
	public String getFileFilter() {
		return this.fileFilter;
	}

	public void setDetailFileFilter(String detailFileFilter) {
		this.detailFileFilter= detailFileFilter;
	}
	public String getDetailFileFilter() {
		return this.detailFileFilter;
	}

	public void setFileInPath(String fileInPath) {
		this.fileInPath = fileInPath;
	}
	public String getFileInPath() {
		return this.fileInPath;
	}

	public void setFileOutPath(String fileOutPath) {
		this.fileOutPath = fileOutPath;
	}
	public String getFileOutPath() {
		return this.fileOutPath;
	}

	public void setServerIP(String serverIP) {
		this.serverIP = serverIP;
	}
	public String getServerIP() {
		return this.serverIP;
	}

	public void setServerPort(String serverPort) {
		this.serverPort = serverPort;
	}
	public String getServerPort() {
		return this.serverPort;
	}
	
	public void setServerTimeout(String serverTimeout) {
		this.serverTimeout = serverTimeout;
	}
	public String getServerTimeout() {
		return this.serverTimeout;
	}
	
	/**
	 * Picks the folder mode by precedence: dispatcher mode wins, then a non-empty terminal home
	 * directory, else a simple folder. For example, dispatcherFile "true" with a terminal home set
	 * still gives TERMINAL_FOLDER_DISPATCHER. The initial -1 is always replaced by one of the
	 * branches.
	 */
	public int getFolderType() {
		
		int folderType = -1;
		
		if ( this.isDispatcherFile() ) {
			folderType = Constants.TERMINAL_FOLDER_DISPATCHER;
		} else if ( this.getTerminalDirectoryHome() != null && !this.getTerminalDirectoryHome().equals("") ) {
			folderType = Constants.TERMINAL_FOLDER;
		} else {
			folderType = Constants.SIMPLE_FOLDER;
		}
		
		return folderType;
	}
	
	public boolean isSingleFile() {
		return this.isSingleFile;
	}
	
	public void setDispatcherPatternFileFilter(PatternFileFilter dispatcherPatternFileFilter) {
		this.dispatcherPatternFileFilter = dispatcherPatternFileFilter;
	}
	public PatternFileFilter getDispatcherPatternFileFilter() {
		return this.dispatcherPatternFileFilter;
	}
	
	public void setFilePatternFileFilter(PatternFileFilter filePatternFileFilter) {
		this.filePatternFileFilter = filePatternFileFilter;
	}
	public PatternFileFilter getFilePatternFileFilter() {
		return this.filePatternFileFilter;
	}

	public void setRecoveryPath(String recoveryPath) {
		this.recoveryPath = recoveryPath;
	}
	public String getRecoveryPath() {
		return this.recoveryPath;
	}
	
	/**
	 * An empty string leaves the current value, 0 by default; non-numeric text makes
	 * Integer.parseInt throw NumberFormatException.
	 */
	public void setHeaderDetailRelationInitPosition(String headerDetailRelationInitPosition) {
		if (!headerDetailRelationInitPosition.equals("")) {
			this.headerDetailRelationInitPosition = Integer.parseInt(headerDetailRelationInitPosition);
		}
	}
	public int getHeaderDetailRelationInitPosition() {
		return this.headerDetailRelationInitPosition;
	}

	/**
	 * Same rule as the start position; the default -1 tells the detail filter to take the rest of
	 * the name from the start position.
	 */
	public void setHeaderDetailRelationSize(String headerDetailRelationSize) {
		if (!headerDetailRelationSize.equals("")) {
			this.headerDetailRelationSize = Integer.parseInt(headerDetailRelationSize);
		}		
	}
	public int getHeaderDetailRelationSize() {
		return this.headerDetailRelationSize;
	}


	/**
	 * Builds a new filter on each call, so callers scanning for different headers do not share a
	 * header name. The filter drops each name's last extension, then compares the slice at the
	 * start position with the given size. For example, with start 3 and size 5, header
	 * "ABC12345.txt" gives "ABC12345" then "12345", and detail file "DET12345.dat" also gives
	 * "12345", so it is accepted.
	 */
	public synchronized PatternDetailFileFilter getPatternDetailFileFilter(String headerFileName) {

		PatternDetailFileFilter patternDetailFileFilter = new PatternDetailFileFilter(this.getDetailFileFilter());
		//aca seteo los parametros que se deben utilizar para interceptar los nombres de archivos detalles (posicion inicial y tamendo)
		patternDetailFileFilter.setHeaderDetailRelationInitPosition(this.getHeaderDetailRelationInitPosition());
		patternDetailFileFilter.setHeaderDetailRelationSize(this.getHeaderDetailRelationSize());
		//aca seteo el nombre del archivo header para comparar contra el nombre generico de los archivos detalle
		patternDetailFileFilter.setHeaderFileName(headerFileName);
		
		return patternDetailFileFilter;
	}
	
}
