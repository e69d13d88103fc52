/*
 * Abstract processor that stores a transaction header and publishes its database id in the shared
 * context for later steps such as SaveDetailTransaction. execute takes the message body by key and
 * gets a data object and a transaction number from the subclass. It composes the data from a
 * parsed JDOM Document or the raw string, assigns a database id, and inserts it. It then writes
 * the data's string form back into the message body and puts the id in the context. The id and
 * timeout keys are cleared at the start of every run.
 */
package ar.com.cyrirel.common.transaction.register.processor;

import ar.com.cyrirel.common.service.message.TxtMessage;
import ar.com.cyrirel.common.service.processor.Processor;
import ar.com.cyrirel.common.sql.ConnectionWrapper;
import ar.com.cyrirel.common.transaction.register.TransactionData;
import ar.com.cyrirel.common.transaction.register.TrxRegisteringConstants;
import ar.com.cyrirel.common.transaction.register.XMLTransactionData;
import ar.com.cyrirel.common.utils.JDOMUtilities;

import java.io.StringReader;
import java.util.HashMap;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * Clase que extiende a  {@link Processor}
 */
public abstract  class SaveHeaderTransaction extends Processor {
  /**
   * Exposes the otherwise private pool name to subclasses.
   */
  public String getDBPoolName() {
    return dbPoolName;
  }

  private String dbPoolName;
  private String messageKey;
  /**
   * One parser per instance, reused for each message and set up in the constructor.
   */
  private SAXBuilder builder = new SAXBuilder();
  
  /**
   * Cnstructor por default.
   */
  public SaveHeaderTransaction() {
    // No resolver entidades ni DTD externos al parsear los mensajes
    builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
    builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
  }

  /**
   * @see Processor#configure(Element)
   */
  public void configure(Element configElement) throws Exception {
    
    try {
      
      super.configure( configElement );
      
      // As in configure elsewhere, parameters are read only after successful base configuration,
      // and errors mark the processor unconfigured.
      if ( isConfigured() ) {
        dbPoolName  = JDOMUtilities.getParameter( configElement, "connectionPool" );
        messageKey  = JDOMUtilities.getParameter( configElement, "message" );
      }
      
    } catch ( Exception ex ) {
      
      doLogException( ex ,this.getClass().getName() , "configure( Element configElement )" );
      setConfigured( false );
    }
  }
  
  
  /**
   * Steps run in a fixed order: number, compose, connection, id, insert. Parsing and composing
   * happen before a connection is taken, and the method returns the id assigned by setNextId.
   */
  protected int saveTransactionData( TransactionData trxData, String message ) throws Exception {
    
    ConnectionWrapper connection = null;
    
    try {
      
      doLog(LOG_FINEST, "Generating transaction number...");
      
      int trxNumber = getTransactionNumber();
      
      doLog(LOG_FINEST, "Transaction number -> "
                              + trxNumber);
      
      doLog(LOG_FINEST, "Loading container object..." );
      
      // Only XMLTransactionData receives a parsed Document, and malformed XML throws from build
      // before any database work.
      if ( trxData instanceof XMLTransactionData ) {
      	Document doc = builder.build(new StringReader(message));
        ((XMLTransactionData)trxData).compose( trxNumber, doc ); 
      }
      else {
        trxData.compose( trxNumber, message );
      }
      
      connection = getDBConnection(dbPoolName);
      
      doLog(LOG_FINEST, "Generating transtaction database id...");
      // The id is assigned on the same connection that the insert uses.
      trxData.setNextId( connection );
      
      doLog(LOG_FINEST, "Database id -> "
                              + trxData.getId());
   
      doLog(LOG_FINEST, "Inserting Transaction...");
      
      // A false result becomes an exception, so callers see every failure the same way.
      if ( !trxData.insert( connection ) ) {
        throw new Exception("La insercion ha fallado");
      }
      
    return trxData.getId();
      
  } catch ( Exception ex ) {
    
    throw ex; 
    
  } finally {
    
    // Runs on every path, and connection is still null when the failure happened before it was
    // obtained.
    returnDBConnection(connection );
  } 
    
} 
  
  
  /**
   * @see Processor#execute(HashMap, boolean) 
   */
  public int execute(HashMap aContext, boolean errorFree) throws Exception {
    
    int execResult = 0;
    
    doLog(LOG_FINEST, " --- SAVING TRANSACTION DATA...");
        
    // Clearing these first means a failed run leaves no id from a previous run for detail
    // processors to pick up.
    aContext.remove(TrxRegisteringConstants.ID_TRX_CONTEXT_KEY);
    aContext.remove(TrxRegisteringConstants.TIMEOUT_CONTEXT_KEY);
    
    
    if ( errorFree ) {
      
      try {
        
        TxtMessage xmlMessage = (TxtMessage)aContext.get( messageKey );
        
        doLog(LOG_FINEST, "Creating data container object...");
     
        TransactionData trx = getEspecializedTransactionData();
        // If the message key is absent, the null message throws here, the catch below handles it,
        // and the result is 1.
        int id = saveTransactionData(trx, xmlMessage.getBody().getValue() );
        doLog(LOG_FINEST, "Reloading value to message...");
        // Later processors see the data object's string form instead of the original body.
        xmlMessage.getBody().setValue( trx.getMessageAsString() );
        // Published for SaveDetailTransaction, which reads it under the same key.
        aContext.put( TrxRegisteringConstants.ID_TRX_CONTEXT_KEY, new Integer(id ));
         
      } catch ( Exception ex ) {
        
        execResult = 1;
        doLogException( ex, this.getClass().getName(), "execute( HashMap aContext, boolean errorFree )" );
      } 
      
    } else {
      // Nothing is saved because earlier processors failed, and no id is published, since it was
      // removed above.
      execResult = 1;
      doLog(LOG_INFO, " >> No se ha ejecutado el proceso "
                              + this.getClass().getName()
                              + " debido a errores en procesos anteriores.");
    }
    
    doLog(LOG_FINEST, " --- TRANSACTION DATA SAVED!");
    return execResult;
    
  }

  /**
   * Retorna el número de transacción de la cabecera de transaccion del mensaje.
   * @return El número de transacción.
   * @throws Exception En caso de error.
   */
  protected abstract int getTransactionNumber() throws Exception;

  /**
   * Retorna el objeto que contiene a los datos genericos de la trxn.
   * @return El objeto que contiene a los datos genericos de la trxn.
   */
  protected abstract TransactionData getEspecializedTransactionData();
  
}
