package ar.com.cyrirel.daemon.common.process.reader;

import ar.com.cyrirel.common.service.message.TxtMessage;
import ar.com.cyrirel.common.service.process.reader.Reader;
import ar.com.cyrirel.common.utils.JDOMUtilities;
import ar.com.cyrirel.daemon.common.Constants;
import ar.com.cyrirel.daemon.common.config.ConfigParameter;
import ar.com.cyrirel.daemon.common.fileScanner.FileDetailScanner;
import ar.com.cyrirel.daemon.common.fileScanner.FileScanner;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.jdom.Element;

/**
 * Proceso que se encarga de leer un archivo que se encuentra a través de la configuración del parámetro __DAEMON_CONFIG_PARAMTERS.
 * Coloca un objeto TxtMessage en el contexto especificado en <b>messageContextKey</b>.
 * 
 * messageContextKey : identifica el nombre del <code>TxtMessage</code> que va a quedar en el context. 
 * 
 */
public class FileReader extends Reader {

	/**
	 * Taken from the context on every execute. The other methods require execute to have set it
	 * first.
	 */
	private ConfigParameter configParameter;

	/**
	 * Configura los parametros especificados
	 */
	@Override
	public void configure(Element processElement) throws Exception {
		try {
			super.configure(processElement);
			setMessageContextKey(JDOMUtilities.getAttribute(processElement, "messageContextKey"));
		} catch (Exception ex){ 
			doLogException(ex, this.getClass().getName(), "configure( Element processElement )");	
			throw ex;
		}
	}

	/**
	 * Lee el contenido de los archivos
	 */
	protected boolean readFiles( HashMap appContext ) {
		// False unless the required content was found and stored. Any exception is logged and also
		// yields false.
		boolean hResult = false;
		try {    
			File processFile = (File) appContext.get( Constants.DAEMON_FILE );
			StringBuffer filename 		 = new StringBuffer();	
			StringBuffer fileDetailName = new StringBuffer();

			StringBuffer fileContent = new StringBuffer();
			StringBuffer fileDetail= new StringBuffer();

			/**
			 * Si el archivo creado por el schedule requiere del dispatcher para ser levantado. Sino es leido directamente de su directorio
			 */ 
			if ( configParameter.getFolderType() == Constants.TERMINAL_FOLDER_DISPATCHER ) {
				// Folder type 1: the read path is built from the terminal home, and the dispatcher
				// file is deleted afterwards even when nothing was read.
				String pathToRead = getPathToRead( processFile, true);
				appContext.put(Constants.DAEMON_DISPATCHER_FILE_NAME, processFile.getName());	
				readFromPath( pathToRead, fileContent, filename, fileDetail, fileDetailName );
				processFile.delete();  
			} else if ( configParameter.getFolderType() == Constants.TERMINAL_FOLDER ) {
				// Folder type 0: the main and detail files are searched in the same directory as
				// __DAEMON_FILE.
				String pathToRead = getPathToRead( processFile, false);
				readFromPath( pathToRead, fileContent, filename, fileDetail, fileDetailName );
			} else {
				// Any other folder type: __DAEMON_FILE itself is the main file, and only its
				// detail is searched beside it.
				String pathToRead = processFile.getAbsoluteFile().getParent();
				filename.append( processFile.getName() );				
				fileContent.append( read(processFile) );   	
				readFromPath( pathToRead, filename.toString(), fileDetail, fileDetailName );
				// The main file is deleted only once the detail it needs was read.
				if ( configParameter.isSingleFile() || fileDetail.length() != 0 )
					processFile.delete();
			}  
        
			if ( configParameter.isSingleFile() ) {
				// Single-file mode needs only the main content.
				if ( fileContent.length() != 0 ) {
					hResult = true;
					((TxtMessage) appContext.get(getMessageContextKey())).getBody().setValue( fileContent.toString() ); 
					// The buffers themselves go into the context, not String copies.
					appContext.put( Constants.DAEMON_FILE_CONTENT, fileContent );
					appContext.put( Constants.DAEMON_FILE_NAME, filename.toString() );
				}
			} else {
				// Both parts are required. When this is false, a main file read above is kept for a
				// later try.
				if ( fileContent.length() != 0 && fileDetail.length() != 0 ) {
					hResult = true;
					((TxtMessage) appContext.get(getMessageContextKey())).getBody().setValue( fileContent.toString() + fileDetail.toString() ); 
					appContext.put( Constants.DAEMON_FILE_CONTENT, fileContent );
					appContext.put( Constants.DAEMON_FILE_NAME, filename.toString() );
					appContext.put( Constants.DAEMON_FILE_DETAIL_CONTENT, fileDetail );
					appContext.put( Constants.DAEMON_FILE_DETAIL_NAME, fileDetailName.toString() );      	  
				}
			}
		} catch ( Exception ex ) {   
			doLogException(ex, this.getClass().getName(), "readFiles(HashMap appContext)");
		}
		return  hResult;
	}

    /**
     * Obtiene la ubicación de donde deberán ser leídos los archivos. 
     * En este caso pueden ser leídos de dos formas donde la bandera recibida indicará el modo.
     *  
	 * @return donde se encuentran los archivos generados por la terminal identificada.
	 */ 
	protected String getPathToRead( File terminalFile, boolean isDispatcher ) {
		// Stays empty in dispatcher mode when no terminal home is configured.
		String path = "";
		String terminalFileName = terminalFile.getName();

		if ( terminalFileName.lastIndexOf(".") != -1 ) {
			// Drops only the last extension: "T01.proc" becomes "T01".
			terminalFileName = terminalFileName.substring(0,terminalFileName.lastIndexOf("."));
		}
   
		if ( isDispatcher ) {
			if ( configParameter.getTerminalDirectoryHome() != null ) { 
        
				// For home "/h", name "T01" and fileInPath "in", this gives "/h/T01/in" (with "/"
				// as separator).
				path = configParameter.getTerminalDirectoryHome()
				+ File.separator
				+ terminalFileName
				+ (configParameter.getFileInPath() == null ? "" : File.separator + configParameter.getFileInPath() );
			}
		} else {
			path = terminalFile.getAbsoluteFile().getParent();
		}
		return path;
	}
	
	private void readFromPath( String path, StringBuffer fileContent, StringBuffer filename, StringBuffer fileDetail, StringBuffer fileDetailName ) {
		
		// Busca el archivo principal (top)
		FileScanner fileTopScanner = new FileScanner();
		fileTopScanner.setPath(path); 
		fileTopScanner.setFilter( configParameter.getFilePatternFileFilter()  );
		List terminalFiles= fileTopScanner.scan();
		doLog( LOG_FINER, "FileReader ha encontrado " + terminalFiles.size() + " archivo/s" );
		// Exactly one match is required. Zero or several matches leave the buffers empty, so
		// readFiles returns false.
		File terminalTopFile = null;
		if ( terminalFiles.size() == 1 ) {
			terminalTopFile = (File) terminalFiles.get(0);
			filename.append( terminalTopFile.getName() );				
			fileContent.append( read(terminalTopFile) );       
		} 
		if ( terminalFiles.size() > 1 ) {
			doLog( LOG_FINER, "FileReader no se puede procesar mas de un archivo por vez"  );
		}
        
		if ( configParameter.isSingleFile() == false ) {
			FileDetailScanner fileDetailScanner = new FileDetailScanner();
			fileDetailScanner.setPath(path); 
			// The detail filter is derived from the main file name, which is empty when no single
			// main file was found.
			fileDetailScanner.setFilter( configParameter.getPatternDetailFileFilter( filename.toString() ) );
			terminalFiles = fileDetailScanner.scan();
			doLog( LOG_FINER, "FileReader ha encontrado " + terminalFiles.size() + " archivo/s" );
			if ( terminalFiles.size() == 1 ) {
				File terminalDetailFile = (File) terminalFiles.get(0);
				fileDetailName.append( terminalDetailFile.getName() );
				fileDetail.append( read( terminalDetailFile) );       
				if ( fileDetail.length() == 0 ) {
					doLog( LOG_FINER, "FileReader no se pudo obtener ningun contenido del archivo " + terminalDetailFile.getAbsolutePath() );
				}
				if ( ! terminalDetailFile.delete() ) {
					doLog( LOG_FINER, "FileReader no se pudo borrar el archivo " + terminalDetailFile.getAbsolutePath() );
				} 
			}
			if ( terminalFiles.size() > 1 ) {
				doLog( LOG_FINER, "FileReader no se puede procesar mas de un archivo por vez"  );
			}
		}  
		// The main file is deleted only once the detail it needs was read.
		if ( terminalTopFile != null && ( configParameter.isSingleFile() || fileDetail.length() != 0 ) ) {
			if ( ! terminalTopFile .delete() ) {
				doLog(LOG_FINER, "FileReader no se pudo borrar el archivo " + terminalTopFile.getAbsolutePath() );
			} 
		}
	}
	
	/**
	 * Used when the main file is __DAEMON_FILE itself, so only the detail is searched.
	 */
	private void readFromPath( String path,  String filename, StringBuffer fileDetail, StringBuffer fileDetailName ) {
		
		FileDetailScanner fileDetailScanner = new FileDetailScanner();
		fileDetailScanner.setPath(path); 
		fileDetailScanner.setFilter( configParameter.getPatternDetailFileFilter( filename.toString() ) );
		List terminalFiles = fileDetailScanner.scan();
		doLog( LOG_FINER, "FileReader ha encontrado " + terminalFiles.size() + " archivo/s de detalle" );
		if ( terminalFiles.size() == 1 ) {
			File terminalDetailFile = (File) terminalFiles.get(0);
			fileDetailName.append( terminalDetailFile.getName() );
			fileDetail.append( read( terminalDetailFile) );       
			if ( fileDetail.length() == 0 ) {
				doLog( LOG_FINER, "FileReader no se pudo obtener ningun contenido del archivo " + terminalDetailFile.getAbsolutePath() );
			}
			if ( ! terminalDetailFile.delete() ) {
				doLog( LOG_FINER, "FileReader no se pudo borrar el archivo " + terminalDetailFile.getAbsolutePath() );
			} 
		}
		if ( terminalFiles.size() > 1 ) {
			doLog( LOG_FINER, "FileReader no se puede procesar mas de un archivo por vez"  );
		}
	}
	
	/**
	 * Lee un archivo que se encuentra en __DAEMON_FILE.
	 * Coloca en el contexto con messageContextKey un TxtMessage, leyendo el archivo.
	 * Guarda en el contexto con el id definidos las siguientes constantes :
	 * 	
	 * 	__DAEMON_FILE_CONTENT : contenido del header.
	 *  __DAEMON_FILE_NAME : es el nombre del archivo de header
	 *  __DAEMON_FILE_DETAIL_CONTENT : contenido del detalle, que deberá estar guardado en otro archivo.
	 *  __DAEMON_FILE_DETAIL_NAME : es el nombre del archivo con el detalle.
	 * 
	 * Utilizando el parametro de configuración __DAEMON_CONFIG_PARAMTERS obtiene el patrón de nombre del archivo de detalle.
	 */
	public int execute(HashMap aContext, boolean errorFree) {
		int hResult = 0;
		// Set before the errorFree check, so it is refreshed even when this process is skipped.
		configParameter = (ConfigParameter) aContext.get( Constants.DAEMON_CONFIG_PARAMTERS );
		if (errorFree) {
			doLog( LOG_FINER, "Iniciando FileReader" );
			try { 
				// Milliseconds since the epoch, stored as a String.
				aContext.put( "requestTime" , String.valueOf(new Date().getTime()));
				if ( !readFiles(aContext) ) {
					hResult = 1; 
				}
				doLog( LOG_FINER, "FileReader Terminado" );
			} catch ( Exception ex ){
				doLogException(ex, this.getClass().getName(), "execute( HashMap aContext, boolean errorFree )");
			}
		} else {
			doLog( LOG_INFO, "No se ha ejecutado el proceso " + this.getClass().getName() + " debido a errores en procesos anteriores" );
		}
		return hResult;
	}

	/**
	 * @return El contenido de archivo
	 */
	protected StringBuffer read( File file ) {
		StringBuffer sbFileContent = new StringBuffer();
		java.io.FileReader freader = null;
		try {
			freader = new java.io.FileReader( file );
			BufferedReader reader = new BufferedReader( freader );
			String lines = "";
			// readLine strips line terminators and the lines are joined without separators, so
			// "AB\nCD" becomes "ABCD".
			while ( (lines = reader.readLine()) != null) {
				sbFileContent.append( lines );
			}
			reader.close();
			freader.close();
		} catch ( IOException ex) {
			// On an IOException the content read so far is returned.
			doLog( LOG_WARNING, "No se pudo ejecutar el FileReader en forma correcta" );
			doLogException(ex, this.getClass().getName(), "read(File file)" );
			try { if ( freader != null ) freader.close(); } catch ( IOException closeEx ) {}
		}
		return sbFileContent;
	}
}
