/*
 * List-backed container that returns elements first-in-first-out or, when configured as a stack,
 * last-in-first-out. Each put notifies observers without an argument. Keys passed to the keyed
 * methods are ignored.
 */
package ar.com.cyrirel.common.queue;

import ar.com.cyrirel.common.utils.JDOMUtilities;

import java.util.ArrayList;

import org.jdom.Element;


public class SortedQueue extends Queue implements ObjectContainer {

  /**
   * These values match the constants in Queue, so either set can be compared with behaviour.
   */
  public static final int COLA = 0;
  public static final int PILA = 1;

  public int getBehaviour() { return behaviour;}
  public void setBehaviour(int behaviour) { this.behaviour = behaviour; }
  private ArrayList    queue     = new ArrayList();
  private int          behaviour;

  

  /**
   * Only a kind attribute equal to pila, ignoring case and surrounding spaces, selects PILA; a
   * missing or other value selects COLA. When the name was rejected nothing is set, and behaviour
   * stays at its default 0, which is COLA.
   */
  public void configure(Element anElement) throws Exception {
    super.configure(anElement);
    if (this.isConfigured()) {
      String kind = JDOMUtilities.getAttribute(anElement, "kind");
      if (kind != null && "pila".equalsIgnoreCase(kind.trim()))
        this.setBehaviour(SortedQueue.PILA);
      else
        this.setBehaviour(SortedQueue.COLA);
    }
  }

  /**
   * PILA takes the last element and COLA the first. On an empty list, remove throws; it is caught
   * and null is returned. The list is locked apart from the queue, which stays locked while put
   * notifies its observers.
   */
  public Object getNext() {
    try {
      Object obj;
      synchronized (queue) {
        switch (behaviour) 
        {
          case SortedQueue.COLA:
              obj = queue.remove(0);
            break;
          case SortedQueue.PILA:
            // With one element, i is 1 and index 0 is removed.
            int i = queue.size();
              obj = queue.remove(i-1);
            break;
          default:
              obj = null;
        }
      }
      return obj;
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return null;
  }
  
  public Object getByKey(String key){
    return getNext();
  }

  public synchronized void put(Object obj) {
    try {
      synchronized (queue) {
        queue.add(obj);
      }
      setChanged();
      this.notifyObservers();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  public void putWithKey(String key, Object obj) {
    this.put(obj);
  }
  
  /**
   * size and empty read the list without taking its lock.
   */
  public int size() {
    return queue.size();
  }

  public boolean empty() {
    return queue.isEmpty();
  }
  
  /**
   * Keys are never stored, so the answer is always false.
   */
  public boolean hasKey(Object key) {
    return false;
  }

}
