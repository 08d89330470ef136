package net.eltero.goim.sniffudpconns;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands out increasing integer ids for stored objects.
 *
 * @param <T> Class of Object for which to store ids
 */
public class UniqueIDs<T> {
    public int lastusedid = 1;
    protected Map<Integer, T> map = new HashMap<Integer, T>();

    public T get(int id) {
    	return map.get(id);
    }
    
    public void removeById(int id) {
        map.remove(id);
    }
    
    /**
     * This scans every stored value, so it takes time in proportion to the map size.
     */
    public boolean contains(T udpconn) {
        return map.containsValue(udpconn);
    }

    public synchronized int put(T udpconn) {
        // Ids start at 1 and are never reused, even after removeById.
        int id = lastusedid++;
        map.put(id, udpconn);
        return id;
    }
}
