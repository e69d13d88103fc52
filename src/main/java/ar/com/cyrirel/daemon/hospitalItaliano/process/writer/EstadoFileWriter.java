package ar.com.cyrirel.daemon.hospitalItaliano.process.writer;

import ar.com.cyrirel.common.service.message.TxtMessage;
import ar.com.cyrirel.common.service.process.writer.Writer;
import ar.com.cyrirel.common.utils.JDOMUtilities;
import ar.com.cyrirel.daemon.common.Constants;
import ar.com.cyrirel.daemon.common.config.ConfigParameter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.HashMap;

import org.jdom.Element;

/**
 * Writes estado.rsp into the terminal's directory. It holds "0: Operación Ok" when the message
 * under messageKey has a non-empty value, and "1: Operación Fallida" otherwise.
 */
public class EstadoFileWriter extends Writer {

  private String sendedMessageKey;
  private String messageKey;

  @Override
  public void configure(final Element element) throws Exception {
    try {
      super.configure(element);

      setSendedMessageKey(JDOMUtilities.getParameter(element, "sendedMessageKey"));
      setMessageKey(JDOMUtilities.getParameter(element, "messageKey"));
    } catch (final Exception ex) {
      throw ex;
    }
  }

  /**
   * Runs regardless of errorFree, so the status file is written even after earlier processes
   * failed. Returns 0 once the file step completes, and 1 if any step throws.
   */
  public int execute(final HashMap aContext, final boolean errorFree) {
    int hResult = 1;
    final ConfigParameter configParameter = (ConfigParameter) aContext.get(Constants.DAEMON_CONFIG_PARAMTERS);
    doLog(LOG_FINER, "Iniciando ".concat(getClass().getName()));
    try {
      final TxtMessage message = getMessage(aContext);
      String path = getPath(configParameter, aContext);

      /* Construyo el contenido del archivo */
      String content = "";
      // A missing message counts as a failure, the same as an empty value.
      if (message == null || message.getValue().equals("")) {
        content = "1: Operación Fallida";
      }
      else {
        content = "0: Operación Ok";
      }

      if (!writeFile(path, "estado.rsp", content))
        throw new IOException("No se pudo escribir el archivo estado.rsp");

      doLog(LOG_INFO, "Se ha escrito el archivo estado.rsp");

      hResult = 0;
      doLog(LOG_FINER, getClass().getName() + " Terminado");
    } catch (final Exception ex) {
      doLogException(ex, getClass().getName(), "execute( HashMap aContext, boolean errorFree )");
    }
    return hResult;
  }

  private void setMessageKey(final String messageKey) {
    this.messageKey = messageKey;
  }

  private String getMessageKey() {
    return messageKey;
  }

  private void setSendedMessageKey(final String messageKey) {
    sendedMessageKey = messageKey;
  }

  private String getSendedMessageKey() {
    return sendedMessageKey;
  }

  private TxtMessage getMessage(final HashMap context) {
    return (TxtMessage) context.get(getMessageKey());
  }

  /**
   * Obtiene el path.
   * 
   * @param configParameter Los parametros de configuracion del daemon.
   * @param aContext El contexto.
   * @return La ruta del path.
   */
  private String getPath(final ConfigParameter configParameter, final HashMap aContext) {
    String path = "";

    // Example: home "/data/terminals" and terminal id "T01" give "/data/terminals/T01".
    path = configParameter.getTerminalDirectoryHome().concat(File.separator).concat(
        (String) aContext.get(Constants.DAEMON_TERMINAL_ID));

    return path;
  }

  /**
   * Realiza la escritura del archivo.
   * 
   * @param path El path en donde se colocara el archivo.
   * @param nameFile El nombre de la archivo.
   * @param content El contenido.
   * @return <b>true</b> en caso de exito.
   */
  private boolean writeFile(final String path, final String nameFile, final String content) {
    try {
      // Content is written, flushed and closed in a temp file of the same folder first, so
      // estado.rsp only appears once it is complete.
      final File tmpFile = File.createTempFile("temp", ".txt", new File(path));
      final FileOutputStream fout = new FileOutputStream(tmpFile);
      final PrintStream ps = new PrintStream(fout);
      ps.print(content);
      ps.flush();
      ps.close();
      fout.close();
      // If the rename fails, for example because estado.rsp already exists, the old file is
      // deleted and the rename is tried again.
      if (!tmpFile.renameTo(new File(path.concat(File.separator).concat(nameFile)))) {
        final File toDelete = new File(path.concat(File.separator).concat(nameFile));
        toDelete.delete();
        return tmpFile.renameTo(new File(path.concat(File.separator).concat(nameFile)));
      }
      return true;
    } catch (final FileNotFoundException fnfe) {
      return false;
    } catch (final IOException fnfe) {
      return false;
    }
  }
}
