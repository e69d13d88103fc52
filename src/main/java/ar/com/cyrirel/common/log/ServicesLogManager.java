/*
 * Keeps a process-wide registry of loggers keyed by name. The single instance, created when the
 * class loads, installs the shared Hashtable that the static add and lookup methods use.
 */
package ar.com.cyrirel.common.log;

import java.util.Hashtable;
import java.util.logging.Logger;

public class ServicesLogManager {

  private static ServicesLogManager manager = new ServicesLogManager();
  private static Hashtable loggers;

  private ServicesLogManager() {
    setLoggers(new Hashtable());
  }

  public static ServicesLogManager getInstance() {
    if (manager == null) manager = new ServicesLogManager();
    return (manager);
  }

  private static ServicesLogManager getManager(){
    return manager;
  }

  private Hashtable getLoggers() {
    return loggers;
  }

  private void setLoggers(Hashtable logg) {
    loggers = logg;
  }

  /**
   * A logger whose name is already present replaces the earlier one. Hashtable rejects null keys,
   * so adding a logger with no name throws NullPointerException.
   */
  public static void addLogger(Logger aLogger) {
    loggers.put(aLogger.getName(), aLogger);
  }

  /**
   * Returns null for a name that was never added.
   */
  public static Logger getLogger(String name) {
    return ((Logger) ServicesLogManager.getManager().getLoggers().get(name));
  }
}
