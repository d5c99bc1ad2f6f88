package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class SparseObjectMapTest {

	@Test
	public void putGetKeepsKeysSortedAndReplaces() {
		SparseObjectMap map = new SparseObjectMap();
		map.put(5, "five");
		map.put(1, "one");
		map.put(3, "three");
		map.put(3, "THREE");

		assertEquals(3, map.size());
		assertEquals("{1=one, 3=THREE, 5=five}", map.toString());
		assertEquals("THREE", map.get(3));
		assertNull(map.get(4));
		assertEquals("x", map.getOrDefault(4, "x"));
	}

	@Test
	public void removeFreesTheKeyAndCompactsIndices() {
		SparseObjectMap map = new SparseObjectMap();
		for (int k = 1; k <= 4; k++) {
			map.put(k * 10, "v" + k);
		}
		map.remove(20);
		map.remove(20);
		map.remove(99);

		assertNull(map.get(20));
		assertEquals(3, map.size());
		assertEquals(30, map.keyAt(1));
		assertEquals(2, map.indexOfValue(map.get(40)));

		// A key between live keys lands in order after a removal.
		map.remove(30);
		map.put(25, "q");
		assertEquals("{10=v1, 25=q, 40=v4}", map.toString());
	}

	@Test
	public void growsFromZeroCapacityInEitherKeyOrder() {
		SparseObjectMap map = new SparseObjectMap(0);
		for (int k = 0; k < 50; k++) {
			map.put(k, k);
			map.put(-k - 1, -k - 1);
		}

		assertEquals(100, map.size());
		assertEquals(-50, map.keyAt(0));
		for (int k = -50; k < 50; k++) {
			assertEquals(k, map.get(k));
		}
	}

	@Test
	public void cloneIsIndependentButSharesValues() {
		Object shared = new Object();
		SparseObjectMap map = new SparseObjectMap();
		map.put(1, shared);
		map.put(2, "b");

		SparseObjectMap copy = map.clone();
		copy.remove(2);
		copy.put(3, "c");
		map.put(1, "changed");

		assertEquals("{1=changed, 2=b}", map.toString());
		assertSame(shared, copy.get(1));
		assertEquals(2, copy.size());
		assertEquals(3, copy.keyAt(1));
	}
}
