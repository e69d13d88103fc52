/*
 * Holds one process-wide map of named objects that any code can put into, read and remove from
 * through static calls. Values are stored untyped, so readers cast them; keySet and values return
 * views backed by the map, so later puts and removes show through them.
 */
package ar.com.cyrirel.common.global;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class GlobalContext
{
    /**
     * Static and shared by all callers, so clear drops every entry for all of them.
     */
    private static HashMap contextMap            = new HashMap();

    public static void put(String key, Object value)
    {
        contextMap.put(key, value);
    }

    public static Object get(String key)
    {
        return contextMap.get(key);
    }

    public static void clear()
    {
        contextMap.clear();
    }

    public static Object remove(String key)
    {
        return contextMap.remove(key);
    }

    public static boolean hasKey(String key)
    {
        return contextMap.containsKey(key);
    }

    public static boolean isEmpty()
    {
        return contextMap.isEmpty();
    }

    public static Set keySet()
    {
        return contextMap.keySet();
    }

    public static int size()
    {
        return contextMap.size();
    }

    public static Collection values()
    {
        return contextMap.values();
    }

    public static void putAll(Map aMap)
    {
        contextMap.putAll(aMap);
    }
}
