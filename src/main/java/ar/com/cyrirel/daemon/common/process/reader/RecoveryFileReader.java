package ar.com.cyrirel.daemon.common.process.reader;

import ar.com.cyrirel.common.service.message.TxtMessage;
import ar.com.cyrirel.common.service.process.reader.Reader;
import ar.com.cyrirel.common.utils.JDOMUtilities;
import ar.com.cyrirel.daemon.common.Constants;
import ar.com.cyrirel.daemon.common.config.ConfigParameter;
import ar.com.cyrirel.daemon.common.fileScanner.PatternFileFilter;

import java.io.BufferedReader;
import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

public class RecoveryFileReader extends Reader 
{
	String recoveryPath = null;

	public void configure(Element processElement) throws Exception
	{
		try
		{
			//Seteo el key bajo el cual se encuentra el mensaje en el contexto
			setMessageContextKey( JDOMUtilities.getAttribute(processElement, "messageContextKey") );
			//Indico que fue configurado correctamente
			setConfigured(true);
		}
		catch (Exception ex)
		{
			throw ex;
		}
	}//configure
	
	/** Este metodo es el punto de entrada para el proceso. El mismo se ejecuta
	 *  en base a lo configurado en el xml correspondiente
	 * 
     * @param aContext HashMap conteniendo el contexto de ejecucion con los parametros necesarios para la ejecucion de las instrucciones
     * @param errorFree Indica si en procesos anteriores al actual se produjeron o no errores
	 * @return Integer con el resultado de la ejecucion
	 */	
	public int execute(HashMap aContext, boolean errorFree )
	{
      int hResult = 0;
      ConfigParameter configParameter = (ConfigParameter) aContext.get(Constants.DAEMON_CONFIG_PARAMTERS); 
	
      	if ( errorFree )
      	{
      		doLog(LOG_FINER,"Iniciando " + this.getClass().getName());
		
      		//Codigo del proceso
      		try
      		{
				String terminalID = (String) aContext.get(Constants.DAEMON_TERMINAL_ID);
				File recoveryFolderFile = new File(configParameter.getRecoveryPath());
				// Only files whose names start with the terminal ID are matched. When several
				// match, only the first one is used, and listFiles gives no order.
				File[] recoverFileArray = recoveryFolderFile.listFiles(new PatternFileFilter(terminalID+".*"));
				StringBuffer stringBuffer = new StringBuffer();
				// If the folder has no matching file or cannot be listed, the recovery message stays
				// empty and the process still returns 0.
				aContext.put(Constants.DAEMON_RECOVERY_MESSAGE, "");
				if ((recoverFileArray != null) && (recoverFileArray.length > 0)){
					java.io.FileReader fileReader = new java.io.FileReader(recoverFileArray[0]);
					BufferedReader bufferedReader = new BufferedReader(fileReader);
					
					String line = "";
					// readLine drops line terminators, so the body is the file's lines joined with
					// no separators.
					while( (line = bufferedReader.readLine()) != null  ) {
						stringBuffer.append(line);
					}
					
					bufferedReader.close();
					fileReader.close();

					// The socket readers in recovery mode read only when this key is present in
					// the context.
					aContext.put(Constants.DAEMON_RECOVERY_FILE, recoverFileArray[0]);
					doLog(LOG_FINER, this.getClass().getName() + " Ha encontrado un archivo de reverso -> " + recoverFileArray[0].getName());
					Map headerInfoMap = (Map) aContext.get(Constants.DAEMON_HEADER_INFO_MAP);
					//Cargo los parametros que representan el CAMPO recoveryFlag
					List headerPrameterList = (List) headerInfoMap.get(Constants.DAEMON_HEADER__RECOVERY_FLAG); 
					// Entries 1 and 2 of the recoveryFlag list hold the field's start position and
					// size as strings.
					int initPosition = Integer.parseInt((String)headerPrameterList.get(Constants.DAEMON_HEADER_INFO__INIT_POSITION__POSITION));
					int size = Integer.parseInt((String)headerPrameterList.get(Constants.DAEMON_HEADER_INFO__SIZE__POSITION));
					((TxtMessage) aContext.get(getMessageContextKey())).getBody().setValue(stringBuffer.replace(initPosition,initPosition+size,"1").toString());
					aContext.put(Constants.DAEMON_RECOVERY_MESSAGE, stringBuffer.toString());
				}
				doLog(LOG_FINER,this.getClass().getName() + " Terminado");
		   }
		   catch ( Exception ex )
		   {
				hResult = 1;
				doLogException(ex, this.getClass().getName(), "execute( HashMap aContext, boolean errorFree )");
		   }
		   //Fin del proceso
        }//if
	    else
	    {
			hResult = 1;
			doLog(LOG_INFO,"No se ha ejecutado el proceso " + this.getClass().getName() + " debido a errores en procesos anteriores." );
		}//else
		return hResult;
	}//execute
}//RecoveryFileReader
