package util;

public class SparseObjectMap implements Cloneable {
	/**
	 * Sentinel for a removed slot; gc() and lookups compare it by identity, so no stored value can
	 * be mistaken for it.
	 */
	private static final Object DELETED = new Object();
	/**
	 * True when slots below mSize may hold DELETED; index-based reads and size() compact first so
	 * indices count only live entries.
	 */
	private boolean mGarbage = false;

	/**
	 * Creates a new SparseArray containing no mappings.
	 */
	public SparseObjectMap() {
		this(10);
	}

	/**
	 * Creates a new SparseArray containing no mappings that will not
	 * require any additional memory allocation to store the specified
	 * number of mappings.  If you supply an initial capacity of 0, the
	 * sparse array will be initialized with a light-weight representation
	 * not requiring any additional array allocations.
	 */
	public SparseObjectMap(int initialCapacity) {
		// Capacity 0 shares the ContainerHelpers empty arrays, so the first put must grow before
		// writing.
		if (initialCapacity == 0) {
			mKeys = ContainerHelpers.EMPTY_INTS;
			mValues = ContainerHelpers.EMPTY_OBJECTS;
		} else {
			initialCapacity = ContainerHelpers.idealIntArraySize(initialCapacity);
			mKeys = new int[initialCapacity];
			mValues = new Object[initialCapacity];
		}
		mSize = 0;
	}

	@Override
	public SparseObjectMap clone() {
		SparseObjectMap clone = null;
		try {
			clone = (SparseObjectMap) super.clone();
			// Array copies let either map be changed without affecting the other; the stored
			// values themselves are shared.
			clone.mKeys = mKeys.clone();
			clone.mValues = mValues.clone();
		} catch (CloneNotSupportedException cnse) {
			// This class implements Cloneable, so this branch cannot run.
			throw new AssertionError(cnse);
		}
		return clone;
	}

	/**
	 * Removes all key-value mappings from this SparseArray.
	 */
	public void clear() {
		final int n = mSize;
		final Object[] values = mValues;

		// Only slots below mSize can hold values; nulling them releases the references. Keys are
		// left as is because mSize bounds every read.
		for (int i = 0; i < n; i++) {
			values[i] = null;
		}

		mSize = 0;
		mGarbage = false;
	}

	/**
	 * Adds a mapping from the specified key to the specified value,
	 * replacing the previous mapping from the specified key if there
	 * was one. Optimized for the case where the key is greater than
	 * all existing keys in the array.
	 */
	public void put(int key, Object value) {
		final int size = mSize;
		// Fast path: a key above the last stored key is appended without a binary search, which
		// keeps keys ascending.
		if (size == 0 || key > mKeys[size - 1]) {
			// Compaction runs only when the arrays are full, since freeing deleted slots may avoid
			// growing them.
			if (mGarbage && size >= mKeys.length) {
				gc();
			}

			// Reads mSize again because gc() may have shrunk it.
			if (mSize >= mKeys.length) {
				int n = ContainerHelpers.idealIntArraySize(mSize + 1);

				int[] nkeys = new int[n];
				Object[] nvalues = new Object[n];

				System.arraycopy(mKeys, 0, nkeys, 0, mKeys.length);
				System.arraycopy(mValues, 0, nvalues, 0, mValues.length);

				mKeys = nkeys;
				mValues = nvalues;
			}

			mKeys[mSize] = key;
			mValues[mSize] = value;
			mSize++;
			return;
		}

		insert(key, value);
	}

	/**
	 * Removes the mapping from the specified key, if there was any; the slot is marked DELETED and
	 * freed by the next gc().
	 */
	public void remove(int key) {
		int i = ContainerHelpers.binarySearch(mKeys, mSize, key);

		if (i >= 0 && mValues[i] != DELETED) {
			mValues[i] = DELETED;
			mGarbage = true;
		}
	}

	/**
	 * Returns the number of key-value mappings that this SparseArray
	 * currently stores.
	 */
	public int size() {
		if (mGarbage) {
			gc();
		}

		return mSize;
	}

	/**
	 * Compacts the arrays by dropping entries marked as deleted.
	 */
	private void gc() {
		int n = mSize;
		int o = 0;
		int[] keys = mKeys;
		Object[] values = mValues;

		// Stable compaction keeps keys ascending. Example: keys [1,3,5], values [a,DELETED,c]
		// become values [a,c,null] with mSize 2.
		for (int i = 0; i < n; i++) {
			Object val = values[i];

			if (val != DELETED) {
				if (i != o) {
					keys[o] = keys[i];
					values[o] = val;
					values[i] = null;
				}

				o++;
			}
		}

		mGarbage = false;
		mSize = o;
	}

	/**
	 * Adds a mapping from the specified key to the specified value at its
	 * sorted position, replacing the previous mapping if there was one.
	 */
	public void insert(int key, Object value) {
		// A negative result encodes the insertion point as its bitwise complement.
		int i = ContainerHelpers.binarySearch(mKeys, mSize, key);

		if (i >= 0) {
			mValues[i] = value;
		} else {
			i = ~i;

			// Reusing a deleted slot keeps the order: its old key is above the new key and the
			// previous key is below it, so nothing needs shifting.
			if (i < mSize && mValues[i] == DELETED) {
				mKeys[i] = key;
				mValues[i] = value;
				return;
			}

			// Compacts only when full; the insertion point then has to be recomputed.
			if (mGarbage && mSize >= mKeys.length) {
				gc();

				// Search again because indices may have changed.
				i = ~ContainerHelpers.binarySearch(mKeys, mSize, key);
			}

			if (mSize >= mKeys.length) {
				int n = ContainerHelpers.idealIntArraySize(mSize + 1);

				int[] nkeys = new int[n];
				Object[] nvalues = new Object[n];

				System.arraycopy(mKeys, 0, nkeys, 0, mKeys.length);
				System.arraycopy(mValues, 0, nvalues, 0, mValues.length);

				mKeys = nkeys;
				mValues = nvalues;
			}

			// Shifts the tail one place right to free slot i; arraycopy handles the overlapping
			// ranges.
			if (mSize - i != 0) {
				System.arraycopy(mKeys, i, mKeys, i + 1, mSize - i);
				System.arraycopy(mValues, i, mValues, i + 1, mSize - i);
			}

			mKeys[i] = key;
			mValues[i] = value;
			mSize++;
		}
	}

	/**
	 * Returns an index for which {@link #valueAt} would return the
	 * specified key, or a negative number if no keys map to the
	 * specified value.
	 * Beware that this is a linear search, unlike lookups by key,
	 * and that multiple keys can map to the same value and this will
	 * find only one of them.
	 * Note also that unlike most collections' {@code indexOf} methods,
	 * this method compares values using {@code ==} rather than {@code equals}.
	 */
	public int indexOfValue(Object value) {
		// Compacts first so the returned index agrees with keyAt and valueAt.
		if (mGarbage) {
			gc();
		}

		for (int i = 0; i < mSize; i++) {
			if (mValues[i] == value) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Returns the key from the {@code index}th key-value mapping that this
	 * SparseArray stores.
	 *
	 * <p>The keys corresponding to indices in ascending order are guaranteed to
	 * be in ascending order, e.g., {@code keyAt(0)} will return the smallest
	 * key and {@code keyAt(}{@link #size()}{@code  - 1)} will return the largest
	 * key.</p>
	 */
	public int keyAt(int index) {
		// index must be in 0..size()-1; the array is not bounds-checked against mSize.
		if (mGarbage) {
			gc();
		}

		return mKeys[index];
	}

	/**
	 * Returns the value from the {@code index}th key-value mapping that this
	 * SparseArray stores.
	 *
	 * <p>The values corresponding to indices in ascending order are guaranteed
	 * to be associated with keys in ascending order, e.g.,
	 * <code>valueAt(0)</code> will return the value associated with the
	 * smallest key and <code>valueAt(}{@link #size()}{@code  - 1)</code> will return
	 * the value associated with the largest key.</p>
	 */
	public Object valueAt(int index) {
		if (mGarbage) {
			gc();
		}

		return mValues[index];
	}

	/**
	 * Returns the value for the specified key, or null if the key is not
	 * mapped to any value in this array.
	 *
	 */
	public Object get(int key) {
		return getOrDefault(key, null);
	}

	/**
	 * Returns the value for the specified key, or <var>defaultValue</var> if
	 * the key is not mapped to any value in this array.
	 */
	@SuppressWarnings("unchecked")
	public Object getOrDefault(int key, Object defaultValue) {
		// No compaction is needed here: a DELETED slot reads as absent. A key mapped to null
		// returns null, not defaultValue.
		int i = ContainerHelpers.binarySearch(mKeys, mSize, key);

		if (i < 0 || mValues[i] == DELETED) {
			return defaultValue;
		} else {
			return mValues[i];
		}
	}

	@Override
	public String toString() {
		// size() compacts, so the loop below sees only live entries.
		if (size() <= 0) {
			return "{}";
		}

		StringBuilder buffer = new StringBuilder(mSize * 28);
		buffer.append('{');

		for (int i = 0; i < mSize; i++) {
			if (i > 0) {
				buffer.append(", ");
			}

			int key = keyAt(i);
			buffer.append(key);
			buffer.append('=');
			Object value = valueAt(i);

			// Guards against endless recursion when the map contains itself.
			if (value != this) {
				buffer.append(value);
			} else {
				buffer.append("(this Map)");
			}
		}

		buffer.append('}');
		return buffer.toString();
	}

	private int[] mKeys;
	private Object[] mValues;
	private int mSize;
}
