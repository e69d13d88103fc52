/*
 * Changes the header of a text message kept in the shared context, turning each "_svl.1" into
 * "_svl.3", but only when earlier steps ran without errors. configure stores the context key under
 * which execute looks up the message, so configure must run first.
 */
package ar.com.cyrirel.daemon.hospitalItaliano.protocolAdapter;

import ar.com.cyrirel.common.service.message.TxtMessage;
import ar.com.cyrirel.common.service.protocolAdapter.ProtocolAdapter;
import ar.com.cyrirel.common.utils.JDOMUtilities;

import java.util.HashMap;

import org.jdom.Element;

public class ResponseMessageProtocolAdapter extends ProtocolAdapter {

  private String messageKey;

  @Override
  public void configure(final Element element) throws Exception {
    try {
      super.configure(element);

      setMessageKey(JDOMUtilities.getParameter(element, "messageKey"));
    } catch (final Exception ex) {
      throw ex;
    }
  }

  public int execute(final HashMap aContext, final boolean errorFree) {
    // Stays 1 (failure) when errorFree is false or an exception is thrown; it becomes 0 after the
    // rewrite, or when there is no message.
    int hResult = 1;
    if (errorFree) {
      doLog(LOG_FINER, "Iniciando ".concat(getClass().getName()));
      try {
        final TxtMessage message = getMessage(aContext);

        // A missing message is not an error, and the step still returns 0.
        if (message != null) {
          final String header = message.getHeader().getValue();
          // replaceAll treats the pattern as a regular expression, so each dot matches any
          // character: "_svlX1" also becomes "_svl.3".
          message.getHeader().setValue(header.replaceAll("_svl.1", "_svl.3"));
        }

        hResult = 0;
        doLog(LOG_FINER, getClass().getName() + " Terminado");
      } catch (final Exception ex) {
        doLogException(ex, getClass().getName(), "execute( HashMap aContext, boolean errorFree )");
      }
    }
    else {
      doLog(LOG_INFO, "No se ha ejecutado el proceso " + getClass().getName()
          + " debido a errores en procesos anteriores.");
    }
    return hResult;
  }

  private void setMessageKey(final String messageKey) {
    this.messageKey = messageKey;
  }

  private String getMessageKey() {
    return messageKey;
  }

  private TxtMessage getMessage(final HashMap context) {
    return (TxtMessage) context.get(getMessageKey());
  }
}
