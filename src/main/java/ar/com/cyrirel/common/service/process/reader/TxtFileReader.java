/*
 * Loads the text of a file found by scanning a configured folder with a pattern filter, and sets
 * it as the body of the TxtMessage stored in the context. configure needs a 'file' child with path
 * and pattern attributes plus a messageContextKey on the process element; each missing value marks
 * the reader unconfigured. execute builds a new FileScanner on every call, uses only the first
 * file in the returned list, and reads it line by line. It sets an empty body when no file is
 * found or the file cannot be read. The result is 0 unless an exception escapes, such as a missing
 * message in the context.
 */
package ar.com.cyrirel.common.service.process.reader;

import ar.com.cyrirel.daemon.common.fileScanner.FileScanner;
import ar.com.cyrirel.daemon.common.fileScanner.PatternFileFilter;
import ar.com.cyrirel.common.service.message.TxtMessage;
import ar.com.cyrirel.common.utils.JDOMUtilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import org.jdom.Element;

public class TxtFileReader extends Reader {

    private String path;
    private String filePattern;
    /**
     * Only filled through its setter; configure never reads a socket key for this reader.
     */
    private String socketContextKey;


    public String getFilePattern() {
        return filePattern;
    }
    
    
    public void setFilePattern(String filePattern) {
        this.filePattern = filePattern;
    }
    
    
    public String getPath() {
        return path;
    }
    
    
    public void setPath(String path) {
        this.path = path;
    }
    
    public String getSocketContextKey() {
        return this.socketContextKey;
    }
    
    
    public void setSocketContextKey(String socketContextKey) {
        this.socketContextKey = socketContextKey;
    }
    
    
    
    public void configure(Element processElement) throws Exception {
        Element elem = null;
        
        try {
            super.configure(processElement);
            
            if (this.isConfigured()) {
                // Without the 'file' child, none of the attributes are read and the reader stays
                // unconfigured.
                elem = processElement.getChild("file");
                
                if (elem == null) {
                    this.setConfigured(false);
                    doLog( LOG_WARNING, "No se ha encontrado el elemento 'file' en el archivo de configuracion");
                }
                else {
                    String confPath = JDOMUtilities.getAttribute(elem, "path");
                    String confPattern = JDOMUtilities.getAttribute(elem, "pattern");
                    // Unlike the socket readers, the message key is trimmed before being stored.
                    String messageKey = JDOMUtilities.getAttribute(processElement, "messageContextKey");

                    // The three checks are independent, so one configure pass logs every missing
                    // value, not only the first.
                    if (messageKey == null || "".equals(messageKey)) {
                        this.setConfigured(false);
                        doLog( LOG_WARNING, "No se ha configurado correctamente el atributo 'messageContextKey' que indica en donde el reader almacena el contenido del archivo leido");
                    }
                    else {
                        this.setMessageContextKey(messageKey.trim());
                        doLog( LOG_CONFIG, "El contenido del archivo leido se almacenara con la clave: '" + this.getMessageContextKey() + "'");
                    }
                    
                    if ((confPath == null) || ("".equals(confPath.trim())) ) {
                        this.setConfigured(false);
                        doLog( LOG_WARNING, "No se ha configurado el path para la lectura del archivo");
                    }
                    else {
                        this.setPath(confPath.trim());
                        doLog( LOG_CONFIG, "El archivo se tomara desde la carpeta '" + this.getPath() + "'");
                    }
                    
                    
                    if ((confPattern == null) || ("".equals(confPattern.trim())) ) {
                        this.setConfigured(false);
                        doLog( LOG_WARNING, "No se ha configurado el pattern para la lectura del archivo");
                    }
                    else {
                        this.setFilePattern(confPattern.trim());
                        doLog( LOG_CONFIG, "El archivo se tomara desde la carpeta '" + this.getFilePattern() + "'");
                    }
                }
            }
        }
        catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * Line terminators are dropped, so a file holding "a", a newline, then "b" yields "ab". On an
     * IOException the error is logged and the text read so far is returned, so the caller still
     * treats the read as successful.
     */
    private StringBuffer read(File file) {
        StringBuffer stringBuffer = new StringBuffer();
        String line="";
        // The FileReader opened here is closed automatically when the block ends, including when
        // reading fails.
        try( FileReader fileReader = new FileReader(file) ){
            BufferedReader bufferedReader = new BufferedReader(fileReader);
            while ((line=bufferedReader.readLine())!=null){
                stringBuffer.append(line);
            }
            bufferedReader.close();
            fileReader.close();
            return stringBuffer;
        }
        catch (IOException ex){
            doLogException(ex, this.getClass().getName(), "read(File file)");
        }
        return stringBuffer;
    }

    public int execute(HashMap aContext, boolean errorFree) {
        
        int result;
        StringBuffer sbBody;
        
        if ( errorFree ) {
            // Starts empty so the message body is set to "" when no file is read.
            sbBody = new StringBuffer("");
            result = 0;
            try {
                // If the key holds nothing, message is null and setting the body below throws,
                // giving result 1.
                TxtMessage message = (TxtMessage) aContext.get(getMessageContextKey());

                FileScanner fileScanner = new FileScanner();
                
                fileScanner.setPath(getPath());
                fileScanner.setFilter(new PatternFileFilter(getFilePattern()));
                
                List filesList = fileScanner.scan();
                
                if (filesList.isEmpty() == true) {
                    doLog( LOG_WARNING, "*** NO SE HA ENCONTRADO ARCHIVO PARA LEER ***");                        
                }
                else {
                    // Only the first file of the scan is used, so which one is read depends on the
                    // order FileScanner returns. This method neither moves nor deletes it.
                    File aFile = (File) filesList.get( 0 );
                    // An unreadable file leaves the body empty and the result still 0.
                    if (aFile.canRead() == true) {
                        sbBody = this.read(aFile);
                    }
                }
                
                // The body is overwritten on every successful call, even with an empty string.
                message.getBody().setValue(sbBody.toString());
            }
            catch ( Exception ex ) {
                doLogException(ex, this.getClass().getName(), "execute( HashMap aContext, boolean errorFree )");                
                
                result = 1;
            }
        } else {
            doLog( LOG_WARNING, "No se pudo ejecutar el proceso " + this.getClass().getName() + " debido a errores anteriores");            
            // When an earlier step failed, no scan is done and the message is left unchanged.
            result = 1;
        }
        return result;
    }
    
}
