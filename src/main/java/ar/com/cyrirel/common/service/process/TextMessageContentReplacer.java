package ar.com.cyrirel.common.service.process;

import ar.com.cyrirel.common.service.message.TxtMessage;
import ar.com.cyrirel.common.service.processor.Processor;
import ar.com.cyrirel.common.utils.JDOMUtilities;
import ar.com.cyrirel.common.utils.StringUtilities;

import java.util.HashMap;

import org.jdom.Element;

/**
 * Es un Proceso que permite remplazar el contenido de un
 * mensaje de texto por otro valor. <br>
 * Ej: Si el mensaje tiene el contenido <i>"algo a modificar"</i>, el
 * valor a buscar es <i>"modificar"</i> y el
 * valor a remplazar es <i>"modificada"</i> obtendremos a la salida un 
 * mensaje con contenido <i>"algo a modificada"</i><br>
 *  
 */
public class TextMessageContentReplacer extends Processor 
{
	private String messageKey = "";	/* Clave del mensaje a modificar */
	private String chainToReplace = ""; /* Cadena a encontrar */
	private String chainToSet = ""; /* Cadena para reemplazar a la anterior */
	
	/* Setters and Getters */
    public String getMessageKey() 
    {
        return messageKey;
    }

    public void setMessageKey(String idKey) 
    {
        this.messageKey = idKey;
    }
    
    public String getChainToReplace()
    {
    	return this.chainToReplace;
    }
    
    public void setChainToReplace(String chainToReplace)
    {
    	this.chainToReplace = chainToReplace;
    }
    
    public String getChainToSet()
    {
    	return this.chainToSet;
    }
    
    public void setChainToSet(String chainToSet)
    {
    	this.chainToSet = chainToSet;
    }
    /*---------------------------------------------------------------------------*/
    
    @Override
    public void configure( Element anElement ) throws Exception
    {
        super.configure( anElement );

        /* Atributos requeridos en el Processor Element: modifyMessage,searchFor,replaceWith */
        setMessageKey( JDOMUtilities.getAttribute( anElement, "modifyMessage" ).trim() );
        // Values are trimmed, so leading or trailing spaces in the search or replacement text
        // cannot be configured.
        setChainToReplace( JDOMUtilities.getAttribute( anElement, "searchFor" ).trim() );
        setChainToSet( JDOMUtilities.getAttribute( anElement, "replaceWith" ).trim() );
    }
    
    @Override
    public int execute( HashMap aContext, boolean errorFree ) throws Exception   
    {
    	int executeResult = 0;
    	
    	if ( errorFree )
    	{
    		try
    		{
    			// An empty search value changes nothing and still returns 0. Only the level-5 log
    			// records the misconfiguration.
    			if ( "".equals( getChainToReplace() ) )
    			{
    				doLog( LOG_WARNING, "No se han configurado correctamente el valor a buscar" );
    			}
    			else
    			{
    				// A missing key or a value that is not a TxtMessage throws here. The catch
    				// then turns it into result 1.
    				TxtMessage msg = (TxtMessage)aContext.get( getMessageKey() );
	                // Every occurrence of the search text, taken literally, is replaced.
	                msg.getBody().setValue( msg.getBody().getValue().replace( getChainToReplace(), getChainToSet() ) );
					doLog( LOG_FINE, "Se ha modificado el mensaje exitosamente" );    				
    			}
    		}
    		catch( Exception ex )
			{
				executeResult = 1;
				doLog( LOG_WARNING, " >> No se pudo ejecutar el proceso " + this.getClass().getName() + " en forma correcta. " + StringUtilities.Stack2String( ex ) );						
			}
    	}    		
    	else
   		{
   			// The step is skipped after an earlier failure but still reports 1, so the failure
   			// carries on down the chain.
   			executeResult = 1;
			doLog( LOG_INFO, " >> No se ha ejecutado el proceso " + this.getClass().getName() + " debido a errores en procesos anteriores." );						   			
   		}
    	
    	return executeResult;				
    }
}
