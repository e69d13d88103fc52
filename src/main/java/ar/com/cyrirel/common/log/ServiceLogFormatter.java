/*
 * Formats each log record as one line: a header made by overwriting slices of a blank buffer with
 * date text and the level name in brackets, then the raw message and a newline.
 */
package ar.com.cyrirel.common.log;

import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public class ServiceLogFormatter extends Formatter {

  private final String BASE_LOG_HEADER = "                                  ";

  public String format(LogRecord aLogRecord) {
    StringBuffer strBuffer = new StringBuffer(BASE_LOG_HEADER);
    Date logDate = new Date(aLogRecord.getMillis());
    // Takes the first 20 characters of Date.toString(), which hold the day name, month, day and
    // time.
    strBuffer.replace(0, 20, (logDate.toString().substring(0,20)));
    strBuffer.replace(20,21, "[");
    strBuffer.replace(21,28, aLogRecord.getLevel().getName());
    strBuffer.replace(28,32, "]  ");
    // getMessage is used as is, so parameters and localization are not applied, unlike
    // formatMessage.
    strBuffer.append(aLogRecord.getMessage());
    strBuffer.append("\n");
    return(strBuffer.toString());
  }

}
