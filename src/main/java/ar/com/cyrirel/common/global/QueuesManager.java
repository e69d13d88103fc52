/*
 * Keeps a process-wide registry of Queue objects by name, so separately created components can
 * reach the same queue. putQueue replaces any queue already under that key, and getQueue and
 * removeQueue return null for an unknown name.
 */
package ar.com.cyrirel.common.global;

import ar.com.cyrirel.common.queue.Queue;

import java.util.HashMap;
import java.util.Set;

public class QueuesManager
{
    private static HashMap queuesMap    = new HashMap();

    public static void putQueue(String key, Queue aQueue)
    {
        queuesMap.put(key, aQueue);
    }

    public static Queue getQueue(String key)
    {
        return (Queue) queuesMap.get(key);
    }

    public static Queue removeQueue(String key)
    {
        return (Queue) queuesMap.remove(key);
    }

    public static boolean existsQueue(String key)
    {
        return queuesMap.containsKey(key);
    }

    /**
     * Returns a view backed by the map, so it changes as queues are added or removed.
     */
    public static Set queueNames()
    {
        return queuesMap.keySet();
    }
    
    public static int queueCount()
    {
        return queuesMap.size();
    }
}
