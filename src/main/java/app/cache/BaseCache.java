package app.cache;

import java.util.AbstractMap;
import java.util.Map;

/**
 * A key-value cache whose storage is left to subclasses: they find a key's slot and add new slots
 * made by create; removal reads the slot's value through findEntry.
 */
public abstract class BaseCache
{
    /**
     * One cached value and the key-value entry that callers are handed for it.
     */
    public static class Slot
    {
        public Object value;
        public Map.Entry entry;
    }

    protected abstract Slot findEntry(Object key);

    public abstract Object getOrPut(Object key, Object value);

    // Returns the value stored under key, or null when there is none.
    public Object remove(Object key)
    {
        Slot slot;

        slot = this.findEntry(key);
        if (slot == null)
        {
            return null;
        }
        return slot.value;
    }

    protected Slot create(Object key, Object value)
    {
        Slot slot;

        slot = new Slot();
        slot.value = value;
        slot.entry = new AbstractMap.SimpleImmutableEntry(key, value);
        return slot;
    }
}
