package mojo.util;

/**
 * Growable list of objects whose callers read size and items directly.
 */
public final class ObjectList {

    public int size;
    public Object[] items;

    public int capacity;

    public ObjectList() {
        // Starts with room for 16 elements, with size and capacity at zero.
        items = new Object[16];
    }

    public ObjectList(int initialCapacity) {
        items = new Object[initialCapacity];
    }

    public final void add(Object item) {
        Object[] a = items;
        if (size == a.length) {
            Object[] grown = new Object[Math.max(16, a.length * 2)];
            System.arraycopy(a, 0, grown, 0, size);
            items = a = grown;
        }
        a[size++] = item;
    }

    public final boolean contains(Object item) {
        for (int i = 0; i < size; i++) {
            if (items[i] == item) {
                return true;
            }
        }
        return false;
    }

    /**
     * Drops the references too, so a cleared list keeps no object alive.
     */
    public final void clear() {
        java.util.Arrays.fill(items, 0, size, null);
        size = 0;
    }
}
