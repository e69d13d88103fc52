package ar.com.cyrirel.daemon.common.process;

import ar.com.cyrirel.daemon.common.Constants;

import java.io.File;
import java.util.HashMap;

import org.jdom.Element;

/**
 * En el contexto <b>__DAEMON_TERMINAL_ID</b> se guarda el id de la terminal.
 * 
 * Parametros :
 * 
 * <pre>
 * &lt;parameters&gt; 
 * 
 * 
 * &lt;parameter type=&quot;[fileName|extension|dispatcherFileName|path|nothing]&quot; initPos = &quot;&quot; length = &quot;&quot; /&gt;
 * &lt;/parameters&gt;
 * 
 *  El tipo es el tipo de terminal identifier que se quiere utilizar.
 *  fileName | extension
 *  	Obtiene la terminal ID del nombre o de la extension de __DAEMON_FILE_NAME, a partir de initPos y length.
 * 	
 *  dispatcherFileName
 *  	Recibe un <code>File</code> a través del Syscontext <b>__DAEMON_FILE</b>, reemplaza todo lo que se encuentre luego del ultimo punto, exclusivamente.
 *  	En el caso de no existir punto alguno, utiliza todo el nombre del file como terminal.
 *  	Ejecucion :
Para el filename fileNameSample.proc.not La terminalID sera fileNameSample.proc
Para el filename fileNameSample.proc La terminalID sera fileNameSample
Para el filename fileNameSample La terminalID sera fileNameSample
 *   
 *   nothing
 *   	Utiliza UNIQUE como terminalID.
 * </pre>
 */
public class TerminalIdenfier extends ar.com.cyrirel.common.service.process.Process {
	
	/**
	 * Value published as the terminal ID when the type is "nothing".
	 */
	public static final String TERMINAL_ID_UNIQUE = "UNIQUE";

	private final static String TYPE__EXTENSION = "extension";
	private final static String TYPE__FILENAME  = "fileName";
	private final static String TYPE__DISPAPTCHER_FILENAME = "dispatcherFileName";
	private final static String TYPE__PATH  = "path";
    private final static String TYPE__NOTHING  = "nothing";	
	
    private String  type; 
	
    /**
     * Kept across executions. A branch that does not assign it publishes whatever value is already
     * held, starting with "".
     */
    private String terminalID = "";
    
	private int initPos  = 0;
	private int length = 0; 
	  
	/**
	 * Permite realizar la configuracion desde un objeto <code>Element</code>.
	 * 
	 * @param processElement El <code>Element</code> donde estan los parametros
	 *        para configurar el proceso.
	 * @throws Exception Si no puede obtener el valor de alguno de los parametros, o
	 *         fallo algo en la configuracion
	 */
	@Override
	public void configure(Element processElement) throws Exception {
		try {
			super.configure(processElement); 
			// Only the first parameter element is read. A missing parameters element, parameter
			// element or type attribute throws NullPointerException out of configure.
			Element parameter = processElement.getChild("parameters").getChild("parameter"); 
			this.setType (parameter.getAttribute("type").getValue());
			if (getType().equals(TYPE__FILENAME) || getType().equals(TYPE__EXTENSION) ) { 
			    String initPosString = parameter.getAttributeValue("initPos"); 
			    if (initPosString != null) {
			    	// A non-numeric value throws NumberFormatException. Absent attributes keep 0,
			    	// which means from the start and to the end.
			    	this.setInitPos(Integer.parseInt(initPosString)); 
			    }
			    String lengthString = parameter.getAttributeValue("length"); 
			    if (lengthString != null) {
			        this.setLength((Integer.parseInt(lengthString)));
			    }   
			} else if ( getType().equals(TYPE__DISPAPTCHER_FILENAME) || getType().equals(TYPE__PATH) ) { 
				
			}  else if (getType().equals(TYPE__NOTHING)) {
				
			}
		} catch (Exception ex) {
			throw ex;
		}
	}

	/**
	 * Always returns 0. Missing context entries or out-of-range positions surface as exceptions to
	 * the caller.
	 */
	public int execute(HashMap aContext, boolean errorFree ) throws Exception  {

		if (getType().equals(TYPE__FILENAME) ) {

			String fileName = (String) aContext.get(Constants.DAEMON_FILE_NAME);
			
			// The dot is escaped because split takes a regex. "ABC123.proc.not" gives ["ABC123",
			// "proc", "not"], and only "ABC123" is kept.
			String[] terminalID = fileName.split("\\.");
			
			fileName = terminalID[0];
			
			// en el caso que tenga un tamaño del filename, se calcula la terminalID como un substr.
			if (getLength() != 0) {
				// With initPos 2 and length 3, "ABC123" gives "C12". A range past the end throws
				// StringIndexOutOfBoundsException.
				setTerminalID( fileName.substring( getInitPos(), getInitPos() + getLength() ) );   
			} else {
				setTerminalID( fileName.substring( getInitPos() ) );
			}
		} else if ( getType().equals(TYPE__EXTENSION)) {

			String fileName = (String) aContext.get(Constants.DAEMON_FILE_NAME);
			
			String[] terminalID = fileName.split("\\.");
			
			// Takes the second dot-separated segment only. A name without a dot throws
			// ArrayIndexOutOfBoundsException.
			String ext = terminalID[1];
			
			// en el caso que tenga un tamaño del filename, se calcula la terminalID como un substr.
			if (getLength() != 0) {
				setTerminalID( ext.substring( getInitPos(), getInitPos() + getLength() ) );   
			} else {
				setTerminalID( ext.substring( getInitPos() ) );
			}
		} else if ( getType().equals(TYPE__PATH)) {

		} else if ( getType().equals(TYPE__DISPAPTCHER_FILENAME)) {

			String fileName = ((File) aContext.get(Constants.DAEMON_FILE) ).getName();
			
			if ( fileName.lastIndexOf(".") != -1) {
				setTerminalID( fileName.substring(0,fileName.lastIndexOf(".")));
			} else {
				setTerminalID( fileName );
			}
		} else if (getType().equals(TYPE__NOTHING )) {
			setTerminalID(TERMINAL_ID_UNIQUE);
		}
		
		// Later processes read the ID from this key, and DaemonCleaner removes it.
		aContext.put( Constants.DAEMON_TERMINAL_ID, getTerminalID() );
		doLog(LOG_INFO, "Ha identificado la terminal " + getTerminalID() );
		return 0;
	}

	private void setTerminalID(String string) {
		terminalID = string;
	}

	/**
	 * @return Returns the terminalID.
	 */
	private String getTerminalID() {
		return terminalID;
	}

	private void setType(String string) {
		type = string;
	}

	/**
	 * @return Returns the type.
	 */
	private String getType() {
		return type;
	}

	private void setInitPos(int i) {
		initPos = i;
	}

	/**
	 * @return Returns the initPos.
	 */
	private int getInitPos() {
		return initPos;
	}

	private void setLength(int i) {
		length = i;
	}

	/**
	 * @return Returns the length.
	 */
	private int getLength() {
		return length;
	}

}
