/*
 * Stores buttons by id in a LinkedHashMap, so values() iterates in insertion order. Replacing a
 * button means removeById followed by add, which moves it to the end of that order.
 */
package de.melrobex.STPad;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Pad buttons keyed by id, in insertion order.
 */
public class PadButtonSet {
    
    private final Map<Integer, PadButton> buttonMap = new LinkedHashMap<>();
    
    public final int count() {
        return buttonMap.size();
    }
    
    public final void add(PadButton button) {
        // A duplicate id is rejected instead of overwritten, so a caller replacing a button must
        // remove it first, as setButton does.
        if (buttonMap.containsKey(button.getId())) {
            throw new IllegalArgumentException("button with id " + button.getId() + " already exists");
        }
        buttonMap.put(button.getId(), button);
    }
    
    public final PadButton get(int id) {
        return buttonMap.get(id);
    }
    
    public final PadButton removeById(int id) {
        return buttonMap.remove(id);
    }
    
    public final void clearAll() {
        buttonMap.clear();
    }
    
    /**
     * Returns the map's live view, not a copy, which is why STPadDriver copies it into an array
     * before handing it to listeners.
     */
    public final Collection<PadButton> values() {
        return buttonMap.values();
    }
}
