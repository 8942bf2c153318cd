/*
 * Maps int keys to int values by open addressing over the parallel keys and values arrays, where 0
 * in keys marks an empty slot. Key 0 is held separately in hasZeroKey and zeroValue. getOrPut is
 * the one lookup: it inserts a missing key and returns the stored value either way. IntTable grows
 * the table and calls rehash before an insert could exceed capacity.
 */
package mojo.util;

public final class IntHashMap extends IntTable {

    /**
     * 0 or 1; needed because key 0 cannot sit in keys, where 0 means empty.
     */
    private int hasZeroKey;
    private int zeroValue;
    private int[] keys;
    private int[] values;

    public IntHashMap() {
        this(16, 30);
    }

    public IntHashMap(int capacity, int maxLoadPercent) {
        super(capacity, maxLoadPercent);
        keys = new int[slotCount];
        values = new int[slotCount];
    }

    private int nextIndex(int index) {
        // An odd slotCount 2s+1 with step s shares no divisor, so probing visits every slot (53
        // slots, step 26).
        return (index + probeStep) % slotCount;
    }

    private int hashIndex(int key) {
        // Clearing the sign bit keeps negative keys on a non-negative slot.
        return (key & 0x7fffffff) % slotCount;
    }

    /**
     * Values stay in place; a zeroed key alone makes a slot empty.
     */
    public final void clear() {
        for (int i = 0; i < slotCount; i++) {
            keys[i] = 0;
        }
        count = 0;
        hasZeroKey = 0;
    }

    @Override
    protected final void rehash(int prevLength, int newLength) {

        // Every live key is reinserted by its hash under the new slotCount, because slot positions
        // depend on it. Keys are already distinct, so no equality test is needed.
        int[] oldKeys = keys;
        int[] oldVals = values;

        keys = new int[newLength];
        values = new int[newLength];

        for (int i = 0; i < prevLength; i++) {
            if (oldKeys[i] != 0) {

                int k = oldKeys[i];
                int v = oldVals[i];

                int index = hashIndex(k);

                while (keys[index] != 0) {
                    index = nextIndex(index);
                }

                keys[index] = k;
                values[index] = v;
            }
        }
    }

    public final int getOrPut(int key, int value) {

        // An existing zero entry keeps its value; the given value is stored only the first time.
        // Key 0 is not added to count.
        if (key == 0) {
            if (hasZeroKey == 0) {
                hasZeroKey = 1;
                zeroValue = value;
            }
            return zeroValue;
        }

        // Growing first keeps count below slotCount, so the probe always reaches a free slot.
        ensureCapacity(count + 1);

        int index = hashIndex(key);

        // a free slot is returned encoded as -(slot + 1)
        while (true) {
            if (keys[index] == 0) {
                index = -index - 1;
                break;
            }
            if (keys[index] == key) {
                break;
            }
            index = nextIndex(index);
        }

        if (index >= 0) {
            return values[index];
        } else {
            count++;
            index = -index - 1;
            keys[index] = key;
            values[index] = value;
            return value;
        }
    }
}
