/*
 * Records one message body as a detail row linked to an already stored transaction header, for a
 * single configured state. configure reads the pool, table, context message key, state and abort
 * flag. execute takes the message from the shared context, fills a detail object with the id that
 * SaveHeaderTransaction.execute put under ID_TRX_CONTEXT_KEY, and inserts it over a pooled
 * connection. That means the header processor must run first on the same context. The result is 0
 * when the row is saved or skipped and 1 on error or earlier failure.
 */
package ar.com.cyrirel.common.transaction.register.processor;

import ar.com.cyrirel.common.service.message.TxtMessage;
import ar.com.cyrirel.common.service.processor.Processor;
import ar.com.cyrirel.common.sql.ConnectionWrapper;
import ar.com.cyrirel.common.transaction.register.TransactionDetailData;
import ar.com.cyrirel.common.transaction.register.TrxRegisteringConstants;
import ar.com.cyrirel.common.utils.JDOMUtilities;

import java.util.HashMap;

import org.jdom.Element;

/**
 *@see Processor
 */
public class SaveDetailTransaction extends Processor {

  private String dbPoolName;
  private String messageKey;
  private String tableName;
  /**
   * Numeric state resolved from the configured stateName, passed to insert and compared with
   * TRX_STATE_TIMEOUT.
   */
  private int    state;
  /**
   * When false, a failed insert is only logged and execute still returns 0.
   */
  private boolean abortWhenFail;
  
  
  /**
   * @see Processor#configure(Element)
   */
  public void configure(Element configElement) throws Exception {
    
    try {
      
      super.configure( configElement );
      
      // Parameters are read only if the base configuration succeeded, and any exception marks the
      // processor unconfigured instead of propagating.
      if ( isConfigured() ) {
        dbPoolName  = JDOMUtilities.getParameter( configElement, "connectionPool" );
        tableName   = JDOMUtilities.getParameter( configElement, "tableName" );
        messageKey  = JDOMUtilities.getParameter( configElement, "message" );
        state       = TrxRegisteringConstants.getTrxState( JDOMUtilities.getParameter( configElement, "stateName" ) );
        // Boolean.parseBoolean gives false for a missing value or anything but "true" in any case,
        // so aborting is off by default.
        abortWhenFail = Boolean.parseBoolean( JDOMUtilities.getParameter( configElement, "abortWhenFail" ) );
      }
      
    } catch ( Exception ex ) {
      
      doLogException( ex ,this.getClass().getName() , "configure( Element configElement )" );
      setConfigured( false );
    }
  }
  
  /**
   * Rejects a null message, a null body value or an empty string, but a whitespace-only body
   * counts as valid.
   */
  private boolean messageIsValid( TxtMessage message ) {
    
    if ( (message == null) || 
         (message.getBody().getValue() == null) ||
         (message.getBody().getValue().length() <= 0) ) return false;
    
    return true;
    
  }
   
  
  /**
   * @see Processor#execute(HashMap, boolean) 
   */
  public int execute(HashMap aContext, boolean errorFree) throws Exception {
    
    int execResult = 0;
    boolean saveOK = false;
    
    doLog(LOG_FINEST, " --- SAVING TRANSACTION STATE ( "
                            + TrxRegisteringConstants.getTrxStateName(state)
                            + " )...");
    
    
    if ( errorFree ) {
      
      try {
        
        // A timeout state is recorded only when the context carries TIMEOUT_CONTEXT_KEY; otherwise
        // execute returns 0 without writing anything.
        if ( (state==TrxRegisteringConstants.TRX_STATE_TIMEOUT) && ! aContext.containsKey( TrxRegisteringConstants.TIMEOUT_CONTEXT_KEY ) ) {
          doLog(LOG_FINEST, "El mensaje no se registra en este proceso");
          return execResult;
        }
        
        TxtMessage   xmlMessage = (TxtMessage)aContext.get( messageKey );
        
        if (messageIsValid(xmlMessage) ) {
          doLog(LOG_FINEST, "Loading state data...");
          
          TransactionDetailData detailData = getEspecializedTransactionDetailData();      
          
          // The id comes from the header saved earlier in this same context.
          detailData.setId( (Integer)aContext.get(TrxRegisteringConstants.ID_TRX_CONTEXT_KEY) );
          detailData.setMessage( xmlMessage.getBody().getValue() );
          
          ConnectionWrapper connection = getDBConnection(dbPoolName);
          doLog(LOG_FINEST, "Inserting state data...");
          // The inner catch keeps an insert failure from skipping returnDBConnection and the abort
          // check below.
          try {
            saveOK = detailData.insert(connection, tableName, state);
            
          } catch (Exception ex) {
            doLogException(ex, this.getClass().getName(), "insert( ConnectionWrapper conn )");
             saveOK = false;
          }
          
          returnDBConnection(connection );
           
          // For example, if saveOK is false and abortWhenFail is true, the exception reaches the
          // outer catch and the result is 1. If abortWhenFail is false, the result is 0 and the
          // saved message is still logged.
          if (!saveOK && abortWhenFail) {
            throw new Exception("Insersion fallida");
          }
          doLog(LOG_FINEST, " --- TRANSACTION STATE SAVED!");
        }else {
          doLog(LOG_FINE, "Mensaje con clave " + messageKey + " vacio, no sera registrado");
        }
        
      } catch ( Exception ex ) {
        
        execResult = 1;
        doLogException( ex, this.getClass().getName(), "execute( HashMap aContext, boolean errorFree )" );
      } 
      
    } else {
      // Earlier processors failed, so nothing is written, and 1 keeps the failure visible to the
      // caller.
      execResult = 1;
      doLog(LOG_INFO, " >> No se ha ejecutado el proceso "
                              + this.getClass().getName()
                              + " debido a errores en procesos anteriores.");
    }
    
    return execResult;
    
  }
  
  /**
   * Retorna el objeto que contiene a los datos específicos de la transaccion.
   * @return El objeto que contiene a los datos específicos de la transaccion.
   */
  protected TransactionDetailData getEspecializedTransactionDetailData() {
    // Extension point where subclasses can return a specialised detail object, with the base
    // TransactionDetailData as the default.
    return new TransactionDetailData();
  }
}
