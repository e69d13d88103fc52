/*
 * Contract for containers that hand out objects in sequence or by string key, and report size,
 * emptiness and key presence.
 */
package ar.com.cyrirel.common.queue;

public interface ObjectContainer {

  public Object getNext();
  public Object getByKey(String key);
  
  public void put(Object obj);
  
  public void putWithKey(String key, Object obj);
  
  public int size();

  public boolean empty();
  
  public boolean hasKey(Object key);

}
