/*
 * Caches values in a HashMap, storing each one inside a BaseCache.Slot built by the inherited
 * create method. findEntry gives BaseCache its per-key lookup through this map. getOrPut adds a
 * slot only when the key is missing. remove calls the base class's remove before dropping the key
 * from the map.
 */
package app.cache;

import java.util.HashMap;
import java.util.Map;

public class MapCache extends BaseCache
{
    /**
     * Holds one Slot per key. Every read casts the stored value back to BaseCache.Slot.
     */
    private final HashMap entries;

    public MapCache()
    {
        this.entries = new HashMap();
    }

    public boolean contains(Object key)
    {
        return this.entries.containsKey(key);
    }

    @Override
    protected BaseCache.Slot findEntry(Object key)
    {
        return (BaseCache.Slot) this.entries.get(key);
    }

    // Returns the stored value if the key is present; otherwise stores a new slot and returns null.
    @Override
    public Object getOrPut(Object key, Object value)
    {
        BaseCache.Slot slot;

        slot = this.findEntry(key);
        if (slot != null)
        {
            return slot.value;
        }

        this.entries.put(key, this.create(key, value));
        return null;
    }

    @Override
    public Object remove(Object key)
    {
        Object removed;

        // The base class's remove runs first and its result is what the caller gets. The map entry
        // is dropped after it.
        removed = super.remove(key);
        this.entries.remove(key);
        return removed;
    }

    public Map.Entry getEntry(Object key)
    {
        // The containsKey check comes before the lookup, so an absent key returns null without
        // reading a field of a missing slot.
        if (contains(key))
        {
            BaseCache.Slot slot;

            slot = (BaseCache.Slot) this.entries.get(key);
            return slot.entry;
        }

        return null;
    }
}
