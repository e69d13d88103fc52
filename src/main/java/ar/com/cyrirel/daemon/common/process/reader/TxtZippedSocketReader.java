/*
 * Adds a configurable recovery mode to the shared zipped text socket reader. When recovery is on,
 * the inherited read is skipped and 0 returned unless RecoveryFileReader has placed a recovery
 * file under DAEMON_RECOVERY_FILE in the context; outside recovery mode the inherited read runs
 * whenever errorFree is true.
 */
package ar.com.cyrirel.daemon.common.process.reader;

import ar.com.cyrirel.common.utils.JDOMUtilities;
import ar.com.cyrirel.daemon.common.Constants;

import java.util.HashMap;

import org.jdom.Element;

public class TxtZippedSocketReader extends ar.com.cyrirel.common.service.process.reader.TxtZippedSocketReader
{ 
	private boolean isRecovery = false;
	public TxtZippedSocketReader() 
	{
		super();
	}//Constructor
	
	public void configure(Element processElement) throws Exception 
	{
		try
		{
			super.configure(processElement);
			// Any value other than YES, ignoring case, leaves the reader in normal mode.
			this.setRecovery( JDOMUtilities.getAttribute(processElement, "isRecoveryProcess").equalsIgnoreCase("YES") );
		}
		catch (Exception ex)
		{
			doLogException(ex, this.getClass().getName(), "configure( Element processElement )");
			throw ex;
		}
	}//configure

	public int execute(HashMap aContext, boolean errorFree)
	{
		// With errorFree false the result stays 1 and nothing is read.
		int result = 1;
		if ( errorFree )
		{
			if ( this.isRecovery() )
			{
				if ( aContext.containsKey(Constants.DAEMON_RECOVERY_FILE) )
					result = super.execute(aContext, errorFree);
				else
					result = 0;
			}//if
			else				
				result = super.execute(aContext,errorFree);
		}
		return result;
	}//execute

	//Metodos("Setters y Getters") relacionados con recupero
	private void setRecovery( boolean isRecoveryReader )
	{
		isRecovery = isRecoveryReader;
	}//setRecovery

	private boolean isRecovery()
	{
		return this.isRecovery;
	}//isRecovery
    
}//TxtZippedSocketReader
