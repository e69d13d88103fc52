package ar.com.cyrirel.common.service.process;

import ar.com.cyrirel.common.service.message.TxtMessage;
import ar.com.cyrirel.common.service.processor.Processor;
import ar.com.cyrirel.common.utils.JDOMUtilities;
import ar.com.cyrirel.common.utils.StringUtilities;

import java.util.HashMap;

import org.jdom.Element;

/**
 * Es un Proceso que permite modificar el contenido de un
 * mensaje de texto. <br>
 * Es necesario indicar el mensaje que se modificará
 * ( modifyMessage), indicar que elemento (modifyField) se 
 * modificará (header/body) y el valor que se agregará
 * (fromValue) o el mensaje particular desde donde se tomará el 
 * nuevo contenido (fromMessage).
 * Si el campo fromValue está presente, se tomará el valor especificado
 * en el atributo, si el campo se encuentra vacío, el Proceso espera
 * tomar el valor desde el fromMessage.  
 */
public class TextMessageModifier extends Processor 
{
	private String messageToModify = ""; /* Clave del mensaje a modificar */
	private String fieldToModify = ""; /* Indica que campo se modificará header/body */
	private String originMessage = ""; /* Clave del mensaje origen */
	private String originValue = ""; /* Valor que se agrega desde la configuración */
	
	/* Setters and Getters */
	public String getFieldToModify()
	{
		return fieldToModify;
	}
	public void setFieldToModify( String fieldToModify)
	{
		this.fieldToModify = fieldToModify;
	}
	
	public String getOriginMessage()
	{
		return originMessage;
	}
	public void setOriginMessage(String originMessage)
	{
		this.originMessage = originMessage;
	}
	
	public String getOriginValue() 
	{
		return this.originValue;
	}
	public void setOriginValue(String originValue) 
	{
		this.originValue = originValue;
	}
    
    public String getMessageToModify() 
    {
        return messageToModify;
    }
    public void setMessageToModify(String messageToModify) 
    {
        this.messageToModify = messageToModify;
    }
    
    @Override
    public void configure( Element anElement ) throws Exception
    {
        super.configure( anElement );

        /* fromMessage es opcional -> depende si tengo mensaje origen puede usar el fromValue */
        setMessageToModify( JDOMUtilities.getAttribute( anElement, "modifyMessage" ).trim() );
        setFieldToModify( JDOMUtilities.getAttribute( anElement, "modifyField" ).trim() );
        setOriginMessage( JDOMUtilities.getAttribute( anElement, "fromMessage" ).trim() );
        // All four attributes are trimmed. An empty fromValue means the new content is copied from
        // the fromMessage entry instead.
        setOriginValue( JDOMUtilities.getAttribute( anElement, "fromValue" ).trim() );
    }
    
    @Override
    public int execute( HashMap aContext, boolean errorFree ) throws Exception   
    {
    	int executeResult = 0;
    	// The local originMessage hides the field of the same name. The key itself is read through
    	// getOriginMessage().
    	TxtMessage originMessage = null, toChangeMessage = null;
    	
    	if ( errorFree )
    	{
    		try
    		{
                // A missing target only fails when a value is actually written to it. The
                // NullPointerException is then caught and the result is 1.
                toChangeMessage = (TxtMessage)aContext.get( getMessageToModify() );
                
                /* Verificar si el campo fromValue esta vacio */
                boolean originIsMessage = "".equals( getOriginValue().trim() );
                
                /* Verificar validez de fieldToModify */
                boolean modifyHeader = !true;
                // modifyField is trimmed and compared ignoring case. Any value other than body or
                // header throws, so the step returns 1.
                if ( "body".equalsIgnoreCase( getFieldToModify().trim() ) )
                	modifyHeader = !true;
                else if ( "header".equalsIgnoreCase( getFieldToModify().trim() ) )
                    modifyHeader = true;
                else
                {
                	doLog( LOG_WARNING, "No se ha configurado correctamente el atributo 'modifyField'. Valores posibles: [header/body]" );
            	    throw new Exception( "No se ha configurado correctamente el atributo 'modifyField'" );
                }
                // If the source message is absent, this is logged at level 2 only. The target
                // stays unchanged and the result stays 0.
                if ( originIsMessage )
                {
                    originMessage = (TxtMessage)aContext.get( getOriginMessage() );
                    if ( originMessage == null )
                        doLog( LOG_FINE, "NO SE PUDO REALIZAR LA MODIFICACION DEL MENSAJE, NO EXISTE EL MENSAJE CON CLAVE: " + getOriginMessage() );
                    else
                    {
                        // Only the chosen part is copied. The other part of the target keeps its
                        // current value.
                        if ( modifyHeader )
                            toChangeMessage.getHeader().setValue( new String( originMessage.getHeader().getValue() ) );
                        else
                            toChangeMessage.getBody().setValue( new String( originMessage.getBody().getValue() ) );
                    }
                }
                else
                {
                    // fromValue was trimmed in configure, so the written text never has
                    // surrounding spaces.
                    if ( modifyHeader )
                        toChangeMessage.getHeader().setValue( getOriginValue() );
                    else
                        toChangeMessage.getBody().setValue( getOriginValue() );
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
   			// The step is skipped after an earlier failure but still reports 1.
   			executeResult = 1;
			doLog( LOG_INFO, " >> No se ha ejecutado el proceso " + this.getClass().getName() + " debido a errores en procesos anteriores." );						   			
   		}
    	
    	return executeResult;				
    }	
}
