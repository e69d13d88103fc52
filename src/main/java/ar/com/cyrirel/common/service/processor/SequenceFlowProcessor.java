/*
 * Runs a chain of sequenced processes picked by transaction type. configure reads the context key
 * under which a TransactionTypeMapper is stored and, if SequencesManager is not yet configured,
 * builds it from an XML file. execute reads the transaction type from that mapper and asks
 * SequencesManager for the first process. It runs each process with the shared context, stores its
 * ending code and asks for the next one. An ending code of 900 or more, or any exception, gives 1;
 * otherwise the result is 0.
 */
package ar.com.cyrirel.common.service.processor;

import ar.com.cyrirel.common.global.SequencesManager;
import ar.com.cyrirel.common.service.TransactionTypeMapper;
import ar.com.cyrirel.common.service.process.SequencedProcess;
import ar.com.cyrirel.common.utils.JDOMUtilities;

import java.util.HashMap;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class SequenceFlowProcessor extends Processor
{
  /**
   * Trimmed context key of the TransactionTypeMapper; it is set only when the configured attribute
   * is non-blank.
   */
  private String trxTypeContainerKey;

  private String getTrxTypeContainerKey() { return trxTypeContainerKey; }
  private void setTrxTypeContainerKey(String trxTypeContainerKey) {this.trxTypeContainerKey = trxTypeContainerKey;}

  public void configure(Element anElement) throws Exception
  {
    Document xmlDoc = new Document();
    SAXBuilder builder = new SAXBuilder();

    try
    {
      super.configure(anElement);

      if ( isConfigured() )
      {  //Obtiene de la configuracion la clave del objeto en el contexto que determina el Tipo de Transaccion
        String trxTypeContainer = JDOMUtilities.getAttribute(anElement,"trxTypeContainerKey");
        if ( trxTypeContainer != null && !"".equals(trxTypeContainer.trim()) )
        {
          setTrxTypeContainerKey(trxTypeContainer.trim());
          doLog( LOG_CONFIG, "El tipo de transaccion se obtendra del objeto que figura con la clave '"
                            + getTrxTypeContainerKey() + "' en el contexto" );
        }
        else
        {
          // A missing key marks the processor unconfigured, but SequencesManager initialization
          // below still runs.
          setConfigured(false);
          doLog( LOG_SEVERE, "No se ha definido la clave del objeto contenedor del tipo de transaccion");
        }

        //Inicializar el SequencesManager
        if ( !SequencesManager.isConfigured() )
        {
          String fileName = JDOMUtilities.getAttribute(anElement,"configFile");
          //No resolver entidades externas del archivo de configuracion
          builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
          builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
          // A file that cannot be read or parsed throws here and is handled by the catch, which
          // marks the processor unconfigured.
          xmlDoc = builder.build(fileName);

          if ( SequencesManager.initialize(xmlDoc.getRootElement()) )
            doLog( LOG_CONFIG, "El SequencesManager ha sido configurado correctamente");
          else
          {
            setConfigured(false);
            doLog( LOG_SEVERE, "No se pudo configurar el SequencesManager");
          }
        }
      }
    }
    catch( Exception ex )
    {
      // Failures, including those from super.configure, are logged and not rethrown; callers must
      // check isConfigured().
      setConfigured(false);
      doLogException( ex, this.getClass().getName(), "" );
    }
  }


  public int execute( HashMap aContext, boolean errorFree ) throws Exception
  {
    SequencedProcess actualProcess;
    String actionType = "";
    int result = 0;
    actualProcess = null;

    try
    {
      // If the key is absent the mapper is null, so the next line throws and execute returns 1.
      TransactionTypeMapper trxTypeMapper = (TransactionTypeMapper)aContext.get(getTrxTypeContainerKey());

      actionType = trxTypeMapper.getTransactionType();
      actualProcess = SequencesManager.getFirstProcess(actionType);

      while ( actualProcess != null )
      {
        actualProcess.setServiceName( getServiceName() );
        doLog( LOG_FINER, "--- ||| INICIO DEL PROCESO DE SECUENCIA: "
            + actualProcess.getClass().getName() );
        doLog( LOG_FINEST, "       SECUENCIA: " + actualProcess.getSequenceAsString()
          + "  -  ORDEN: " + actualProcess.getOrderAsString() );

        // errorFree is passed unchanged to every step and is not updated from earlier ending
        // codes.
        int endCode = actualProcess.execute(aContext, errorFree);
        actualProcess.setEndingCode(endCode);
        doLog( LOG_FINER, "--- ||| FIN DEL PROCESO DE SECUENCIA: "
            + actualProcess.getClass().getName() );
        doLog( LOG_FINEST, "       CODIGO DE FINALIZACION: " + actualProcess.getEndingCode() );

        // Codes 0 to 899 continue the chain; 900 stops it with result 1, so later processes never
        // run.
        if ( actualProcess.getEndingCode() >= 900 )
        {
          result = 1;
          break;
        }

        // The next process is looked up from the one just finished, whose ending code is already
        // set.
        actualProcess = SequencesManager.getNextProcess( actionType, actualProcess );
      }
    }
    catch( Exception ex )
    {
      result = 1;
      doLogException( ex, this.getClass().getName(), "execute( HashMap aContext, boolean errorFree )" );
    }
    // When no first process exists for the type, the loop never runs and 0 is returned.
    return result;
  }
}
