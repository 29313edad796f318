package PrivoRa;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Ensures that the list only contains unique entries using a TreeMap to track them. The key
 * lookup is case-insensitive.
 */
public class UniqueList<T> {

    private static final Object PRESENT = new Object();
    /**
     * Keys are compared ignoring case, so "Abc" and "ABC" are one key and the first item added is
     * kept.
     */
    private Map<String, Object> seenKeys = new TreeMap( String.CASE_INSENSITIVE_ORDER );
    private List<T> items = new ArrayList();

    /**
     * Adds the item to the end of the list, if its key has not already appeared.
     *
     * @param key the key used to detect duplicates
     * @param item the item to add
     */
    public void addIfAbsent( String key, T item ) {
        if ( !seenKeys.containsKey( key ) ) {
            seenKeys.put( key, PRESENT );
            items.add( item );
        }
    }

    /**
     * This returns the internal list itself. Changes made through it bypass the key tracking.
     */
    public List<T> getItems() {
        return items;
    }
}
