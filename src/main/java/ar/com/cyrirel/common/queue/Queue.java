/*
 * Base for named containers that observers can watch. configure registers the instance in
 * QueuesManager under its trimmed name attribute. Subclasses call it first and check isConfigured
 * before their own setup.
 */
package ar.com.cyrirel.common.queue;

import ar.com.cyrirel.common.global.QueuesManager;
import ar.com.cyrirel.common.utils.JDOMUtilities;

import java.util.Observable;

import org.jdom.Element;

public abstract class Queue extends Observable {
  
  public static final int COLA = 0;
  public static final int PILA = 1;
  
  private String name;
  public String getName() {return name;}
  public void setName(String name) {this.name = name;}
  
  private boolean configured;
  public boolean isConfigured() { return configured; }
  public void setConfigured(boolean configured) { this.configured = configured; };
  
  
  
  /**
   * configured is set first and cleared again when the name is missing or blank; in that case
   * nothing is registered and an error is printed.
   */
  public void configure(Element anElement) throws Exception {
    this.setConfigured(true);
    
    String name = JDOMUtilities.getAttribute(anElement, "name");
    if (name != null && !("".equalsIgnoreCase(name.trim()))) {
      setName(name.trim());
      QueuesManager.putQueue(this.getName(), this);
    } else {
      this.setConfigured(false);
      System.out.println("ERROR DE CONFIGURACION --> No se ha especificado un nombre para la cola");
    }
  }
  
}
