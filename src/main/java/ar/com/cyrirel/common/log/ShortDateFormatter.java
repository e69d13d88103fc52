/*
 * Formats each log record as one line: day/month/year and 24-hour time, the level in brackets,
 * then the message with parameters and localization applied by formatMessage.
 */
package ar.com.cyrirel.common.log;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public class ShortDateFormatter extends Formatter {

  public String format(LogRecord aLogRecord) {
    StringBuffer strBuffer = null;
    Date logDate = null;
    strBuffer = new StringBuffer(20000);
    logDate = new Date(aLogRecord.getMillis());
    // A new SimpleDateFormat is built on each call, so no formatter instance is shared between
    // calls.
    Format formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
    String s = formatter.format(logDate);
    strBuffer.append(s);
    strBuffer.append(" [");
    strBuffer.append(aLogRecord.getLevel());
    strBuffer.append("] ");
    strBuffer.append(formatMessage(aLogRecord));
    strBuffer.append("\n");
    return(strBuffer.toString());
  }

}
