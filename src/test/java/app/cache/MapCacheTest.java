package app.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.Map;

import org.junit.Test;

public class MapCacheTest {

    @Test
    public void getOrPutKeepsTheFirstValue() {
        MapCache cache = new MapCache();

        assertNull(cache.getOrPut("k", "first"));
        assertEquals("first", cache.getOrPut("k", "second"));

        Map.Entry entry = cache.getEntry("k");
        assertEquals("k", entry.getKey());
        assertEquals("first", entry.getValue());
        assertNull(cache.getEntry("other"));
    }

    @Test
    public void removeReturnsTheValueAndFreesTheKey() {
        MapCache cache = new MapCache();
        cache.getOrPut("k", "first");

        assertEquals("first", cache.remove("k"));
        assertFalse(cache.contains("k"));
        assertNull(cache.getEntry("k"));
        assertNull(cache.remove("k"));
        assertNull(cache.getOrPut("k", "again"));
        assertEquals("again", cache.getEntry("k").getValue());
    }
}
