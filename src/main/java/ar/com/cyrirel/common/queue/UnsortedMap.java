/*
 * Keyed container where each key is matched once. getByKey takes out a stored element, and a key
 * first seen by getByKey is held with a null value. putWithKey notifies observers with the key
 * whenever it stores an element.
 */
package ar.com.cyrirel.common.queue;

import java.util.HashMap;
import java.util.Iterator;

import org.jdom.Element;


public class UnsortedMap extends Queue implements ObjectContainer {

  private HashMap map = new HashMap();
  
  public void configure(Element anElement) throws Exception {
    super.configure(anElement);
  }

  public Object getNext() {
    return null;
  }

  public void put(Object obj) {
  }
  
  // An already present key is removed and the element discarded. The map is locked apart from
  // this object, and observers are notified outside that lock.
  public synchronized void putWithKey(String key, Object element) {
    boolean stored = false;
    synchronized (map) {
      if (map.containsKey(key)) {
        map.remove(key);
      }
      else {
        map.put(key, element);
        stored = true;
      }
    }
    if (stored) {
      this.setChanged();
      this.notifyObservers(key);
    }
  }
  
  /**
   * Adds the key with a null value only if it is absent; an existing entry, whether an element or
   * a placeholder, is left unchanged.
   */
  public void checkKeyExistence(String key) {
    synchronized (map) {
      if (!map.containsKey(key)) map.put(key, null);
    }
  }
  
  // A missing key is registered with a null value
  public Object getByKey (String key) {
    synchronized (map) {
      // A present key is removed and its value returned, which is null for a placeholder. Example:
      // getByKey("a") on an empty map returns null and keeps "a"; a following putWithKey("a", x)
      // removes "a" and drops x.
      if (map.containsKey(key)) {
        Object obj = map.remove(key);
        return obj;
      }
      else {
        map.put(key, null);
        return null;
      }
    }
  }
  
  public int size() {
    return map.size();
  }

  public boolean empty() {
    return map.isEmpty();
  }
  
  public boolean hasKey(Object key) {
    return map.containsKey(key);
  }

  /**
   * Lists each key on its own line after a leading newline. Any failure, such as a key that is not
   * a String, is appended as text instead of thrown.
   */
  public String getKeysStream() {
    StringBuffer buff = new StringBuffer("\n");
    try {
      Iterator it = map.keySet().iterator();
        while (it.hasNext()) {
          buff.append(" > ");
          buff.append((String)it.next());
          buff.append("\n");
        }
    } catch (Exception ex) {
      buff.append(" >>>>>>>> EXCEPTION: ");
      buff.append(ex.getMessage());
    } 
    return buff.toString();
  }
  
  
}
