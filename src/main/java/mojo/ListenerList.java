/*
 * Growable listener array in which removed entries become null slots, counted apart from the live
 * ones, plus a static free list for reuse. Compaction makes the array dense again.
 */
package mojo;

/**
 * Dispatch-safe listener list.
 */
final class ListenerList {
    static ListenerList freeList;

    boolean dispatching;
    EventListener[] items = new EventListener[8];
    int size, activeCount;
    ListenerList nextFree;

    /**
     * Moves the surviving listeners to the front in their original order and nulls the tail; for
     * example [a, null, b] with size 3 becomes [a, b, null], with size and activeCount both 2.
     */
    final void compact() {
        int write = 0, count = size;
        EventListener[] elems = items;
        for (int i = 0; i < count; i++) {
            EventListener listener = elems[i];
            if (listener != null) {
                elems[write++] = listener;
            }
        }
        for (int i = write; i < count; i++) {
            elems[i] = null;
        }
        activeCount = size = write;
    }

    final void recycle() {
        nextFree = freeList;
        freeList = this;
    }
}
