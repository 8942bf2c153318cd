/*
 * Sizing base for open-addressing int tables. capacity is the entry count allowed before growth,
 * and slotCount is the slot array length derived from it and the load percent. ensureCapacity
 * raises capacity to at least double and recomputes slotCount and probeStep, then calls the
 * subclass's rehash with the old and new lengths.
 */
package mojo.util;

public abstract class IntTable {

    protected int capacity;

    protected int count;
    protected int slotCount;
    protected int maxLoad;
    protected int probeStep;

    public IntTable(int capacity, int maxLoadPercent) {
        this.maxLoad = Math.min(maxLoadPercent, 80);
        this.capacity = Math.max(capacity, 16);
        // slotCount is the slot array length, capacity * 100 / percent forced odd, e.g. 16 at 30%
        // gives 53.
        this.slotCount = (this.capacity * 100 / maxLoadPercent) | 1;
        this.probeStep = this.slotCount / 2;
    }

    protected abstract void rehash(int prevLength, int newLength);

    public final void ensureCapacity(int requiredCapacity) {
        int oldMaxCount = capacity;
        if (requiredCapacity > oldMaxCount) {
            // E.g. 16 entries at 30% grow to 32, giving (3200 / 30) | 1 = 107 slots.
            int maxCount = Math.max(requiredCapacity, oldMaxCount * 2);
            int newLength = (maxCount * 100 / maxLoad) | 1;
            int prevLength = slotCount;
            capacity = maxCount;
            slotCount = newLength;
            probeStep = slotCount / 2;
            rehash(prevLength, newLength);
        }
    }
}
