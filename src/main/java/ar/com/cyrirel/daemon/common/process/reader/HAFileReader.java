/*
 * Reads a terminal's main file and, unless in single-file mode, its detail file, then puts their
 * text into the TxtMessage under the message context key along with the content and name entries.
 * Unlike the parent, each main file is deleted as soon as it is read. The main content alone is
 * enough for success, with the fixed text nada used when no detail was read. The readFiles
 * override picks the folder mode and calls this class's own readFromPath variants, which scan,
 * read and delete at most one file of each kind.
 */
package ar.com.cyrirel.daemon.common.process.reader;

import ar.com.cyrirel.common.service.message.TxtMessage;
import ar.com.cyrirel.daemon.common.Constants;
import ar.com.cyrirel.daemon.common.config.ConfigParameter;
import ar.com.cyrirel.daemon.common.fileScanner.FileDetailScanner;
import ar.com.cyrirel.daemon.common.fileScanner.FileScanner;

import java.io.File;
import java.util.HashMap;
import java.util.List;

/**
 * Proceso que se encarga de leer un archivo que se encuentra a través de la configuración del parámetro __DAEMON_CONFIG_PARAMTERS.
 * Coloca un objeto TxtMessage en el contexto especificado en messageContextKey.
 * 
 */
public class HAFileReader extends FileReader {

	/**
	 * Hides the parent's private field of the same name and is filled at the start of readFiles.
	 * The inherited getPathToRead still reads the parent's copy, which FileReader.execute loads
	 * from the same context key before calling readFiles.
	 */
	private ConfigParameter configParameter;
 
	/**
	 * Lee el contenido de los archivos y genera un txtMessage.
	 */
	@Override
	protected boolean readFiles( HashMap appContext ) {
		boolean hResult = false; 
    	// Must be set before any scan, since both readFromPath variants take their filters from
    	// this field.
    	configParameter = (ConfigParameter) appContext.get( Constants.DAEMON_CONFIG_PARAMTERS );
    	try {    
    		File processFile = (File) appContext.get( Constants.DAEMON_FILE );
    		StringBuffer filename 		 = new StringBuffer();	
    		StringBuffer fileDetailName = new StringBuffer();
      
    		StringBuffer fileContent = new StringBuffer();
    		StringBuffer fileDetail= new StringBuffer();
    
    		// Dispatcher mode: the path is the terminal home plus the trigger file name without
    		// its last extension, plus the optional file-in path; for example, T01.go gives
    		// home/T01. The trigger file is then deleted.
    		if ( configParameter.getFolderType() == Constants.TERMINAL_FOLDER_DISPATCHER ) {
    			String pathToRead = getPathToRead( processFile, true);   
    			appContext.put(Constants.DAEMON_DISPATCHER_FILE_NAME, processFile.getName());	
    			readFromPath( pathToRead, fileContent, filename, fileDetail, fileDetailName );
    			processFile.delete();  
    		} else if ( configParameter.getFolderType() == Constants.TERMINAL_FOLDER ) {
    			String pathToRead = getPathToRead( processFile, false);   
    			readFromPath( pathToRead, fileContent, filename, fileDetail, fileDetailName );
    		} else { 
    			String pathToRead = processFile.getAbsoluteFile().getParent();  
    			filename.append( processFile.getName() );				
    			fileContent.append( read(processFile) );   	
    			processFile.delete();
    			readFromPath( pathToRead, filename.toString(), fileDetail, fileDetailName );
    		}  
            
    		if ( configParameter.isSingleFile() ) {
    			if ( fileContent.length() != 0 ) {
    				hResult = true;
    				((TxtMessage) appContext.get( getMessageContextKey() )).getBody().setValue( fileContent.toString() ); 
    				appContext.put( Constants.DAEMON_FILE_CONTENT, fileContent );
    				appContext.put( Constants.DAEMON_FILE_NAME, filename.toString() );
    			}
    		} else {
    			// Success needs only main content; an empty detail gets nada appended, so the
    			// detail entry put below is never empty.
    			if ( fileContent.length() != 0 ) {
    				hResult = true;
    				if ( fileDetail.length() == 0 ) {
    					fileDetail.append("nada");
    				}
    				((TxtMessage) appContext.get( getMessageContextKey() )).getBody().setValue( fileContent.toString() + fileDetail.toString() );   
    				appContext.put( Constants.DAEMON_FILE_CONTENT, fileContent );
    				appContext.put( Constants.DAEMON_FILE_NAME, filename.toString() );
    				appContext.put( Constants.DAEMON_FILE_DETAIL_CONTENT, fileDetail );
    				appContext.put( Constants.DAEMON_FILE_DETAIL_NAME, fileDetailName.toString() );      	  
    			}    
    		}
    	} catch ( Exception ex ) {    
    		ex.printStackTrace();
    		doLogException(ex, this.getClass().getName(), "readFiles(HashMap appContext)");
    	}
    	return  hResult;
    }

    /**
     * Not an override, because the parent's methods with this signature are private; only this
     * class's readFiles reaches these.
     */
    protected void readFromPath( String path, StringBuffer fileContent, StringBuffer filename, StringBuffer fileDetail, StringBuffer fileDetailName ) {
		
		FileScanner fileTopScanner = new FileScanner();
		fileTopScanner.setPath(path); 
		fileTopScanner.setFilter( configParameter.getFilePatternFileFilter()  );
		List terminalFiles= fileTopScanner.scan();
    	
		doLog( LOG_FINER, "FileReader ha encontrado " + terminalFiles.size() + " archivo/s" );
		// Only an exact single match is read; zero or several matches leave fileContent empty, so
		// readFiles returns false.
		if ( terminalFiles.size() == 1 ) {
			File terminalTopFile = (File) terminalFiles.get(0);
			
			filename.append( terminalTopFile.getName() );				
			fileContent.append( read(terminalTopFile) );      
				
			// Deleted right after reading, whether or not a detail file turns up later.
			if ( ! terminalTopFile .delete() ) {
				doLog(LOG_FINER, "FileReader no se pudo borrar el archivo " + terminalTopFile.getAbsolutePath() );
			} 
		}

		if ( terminalFiles.size() > 1  ) {
			doLog( LOG_FINER, "FileReader no se puede procesar mas de un archivo por vez"  );
		}
        
		if ( configParameter.isSingleFile() == false ) {
			FileDetailScanner fileDetailScanner = new FileDetailScanner();
			fileDetailScanner.setPath(path); 
			// The detail filter is built from the main file name just read, or from an empty name
			// if nothing matched.
			fileDetailScanner.setFilter( configParameter.getPatternDetailFileFilter( filename.toString() ) );
			terminalFiles = fileDetailScanner.scan();
			doLog( LOG_FINER, "FileReader ha encontrado " + terminalFiles.size() + " archivo/s" );
			if ( terminalFiles.size() == 1 ) {
				File terminalDetailFile = (File) terminalFiles.get(0);
				fileDetailName.append( terminalDetailFile.getName() );
				fileDetail.append( read( terminalDetailFile) );       
			
				if ( ! terminalDetailFile.delete() ) {
					doLog( LOG_FINER, "FileReader no se pudo borrar el archivo " + terminalDetailFile.getAbsolutePath() );
				} 
			}
			if ( terminalFiles.size() > 1) {
				doLog( LOG_FINER, "FileReader no se puede procesar mas de un archivo por vez"  );
			}
		}  
	}
	
	/**
	 * Used when the main file is already known; it only looks for that file's detail in the same
	 * directory.
	 */
	protected void readFromPath( String path, String filename, StringBuffer fileDetail, StringBuffer fileDetailName ) {
		
		FileDetailScanner fileDetailScanner = new FileDetailScanner();
		fileDetailScanner.setPath(path); 
		fileDetailScanner.setFilter( configParameter.getPatternDetailFileFilter( filename.toString() ) );
		List terminalFiles = fileDetailScanner.scan();
		doLog( LOG_FINER, "FileReader ha encontrado " + terminalFiles.size() + " archivo/s de detalle" );
		if ( terminalFiles.size() == 1 ) {
			File terminalDetailFile = (File) terminalFiles.get(0);
			fileDetailName.append( terminalDetailFile.getName() );
			fileDetail.append( read( terminalDetailFile) );       
			
			if ( ! terminalDetailFile.delete() ) {
				doLog( LOG_FINER, "FileReader no se pudo borrar el archivo " + terminalDetailFile.getAbsolutePath() );
			} 
		}
		if ( terminalFiles.size() > 1 ) {
			doLog( LOG_FINER, "FileReader no se puede procesar mas de un archivo por vez"  );
		}
	}
}
