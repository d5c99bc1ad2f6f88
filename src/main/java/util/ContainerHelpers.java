package util;

/**
 * Array helpers for SparseObjectMap: shared empty arrays, growth sizes and a binary search over
 * the used part of a sorted key array.
 */
class ContainerHelpers {
	static final int[] EMPTY_INTS = new int[0];
	static final Object[] EMPTY_OBJECTS = new Object[0];

	/**
	 * Rounds a capacity up so that the int array, with a 12-byte array header, fills a power of two
	 * bytes: 10 gives 13, 14 gives 29.
	 */
	static int idealIntArraySize(int need) {
		int bytes = need * 4;
		for (int i = 4; i < 32; i++) {
			if (bytes <= (1 << i) - 12) {
				bytes = (1 << i) - 12;
				break;
			}
		}
		return bytes / 4;
	}

	/**
	 * Searches the first size keys; returns the index of key, or the bitwise complement of the
	 * index where it would be inserted.
	 */
	static int binarySearch(int[] array, int size, int value) {
		int lo = 0;
		int hi = size - 1;

		while (lo <= hi) {
			final int mid = (lo + hi) >>> 1;
			final int midVal = array[mid];

			if (midVal < value) {
				lo = mid + 1;
			} else if (midVal > value) {
				hi = mid - 1;
			} else {
				return mid;
			}
		}
		return ~lo;
	}
}
