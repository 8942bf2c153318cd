/*
 * Keeps a lazily obtained ListenerList and calls the registered listeners in the order they were
 * added. Lists come from ListenerList's static free list on the first add and go back to it when
 * no listener remains, unless a dispatch is running. During a dispatch, removals only null out
 * slots and additions only append, so the loop over its captured count stays valid. The list is
 * compacted once the loop ends.
 */
package mojo;

/**
 * Lightweight event dispatcher.
 */
public class EventDispatcher extends Base {
    /**
     * Null until the first add and again after the list is recycled; hasAnyListener reports only
     * this, so it stays true after the last removal made during a dispatch.
     */
    private ListenerList listeners;

    public void addListener(EventListener listener) {
        ListenerList listeners = this.listeners;
        // A pooled list is reused before a new one is allocated; clearing nextFree detaches it
        // from the pool chain.
        if (listeners == null) {
            listeners = ListenerList.freeList;
            if (listeners != null) {
                ListenerList.freeList = listeners.nextFree;
                listeners.nextFree = null;
            } else {
                listeners = new ListenerList();
            }
        }
        // When full, compact removed entries or grow the array
        if (listeners.items.length == listeners.size) {
            // During a dispatch the array grows instead of compacting, because compaction would
            // shift entries under the running loop. With no removed slots to reclaim it also
            // doubles, for example from 8 to 16.
            if (listeners.dispatching || listeners.activeCount == listeners.size) {
                int capacity = listeners.items.length;
                EventListener[] grown = new EventListener[capacity * 2];
                ArrayUtils.copy(listeners.items, 0, grown, 0, capacity);
                listeners.items = grown;
            } else {
                listeners.compact();
            }
        }
        listeners.activeCount++;
        listeners.items[listeners.size++] = listener;
        this.listeners = listeners;
    }

    public void dispatchEvent(int type, Object data) {
        ListenerList listeners = this.listeners;
        if (listeners != null) {
            listeners.dispatching = true;
            // The count is captured here, so listeners appended during this dispatch are not
            // called until the next one.
            int count = listeners.size;
            EventListener[] items = listeners.items;
            for (int i = 0; i < count; i++) {
                EventListener listener = items[i];
                if (listener != null) {
                    listener.handleEvent(type, this, data);
                }
            }
            // Removals made during the loop left null slots, which are squeezed out now that
            // indices may shift.
            if (listeners.activeCount != listeners.size) {
                listeners.compact();
            }
            listeners.dispatching = false;
        }
    }

    public boolean hasAnyListener() {
        return listeners != null;
    }

    public void removeAllListeners() {
        ListenerList listeners = this.listeners;
        if (listeners != null) {
            EventListener[] items = listeners.items;
            for (int i = 0; i < listeners.size; i++) {
                items[i] = null;
            }
            listeners.activeCount = listeners.size = 0;
            // Recycling is deferred while dispatching, so the emptied list stays attached and is
            // reused by the next add.
            if (!listeners.dispatching) {
                listeners.recycle();
                listeners = null;
            }
        }
        this.listeners = listeners;
    }

    public void removeListener(EventListener listener) {
        ListenerList listeners = this.listeners;
        if (listeners != null) {
            int count = listeners.size;
            EventListener[] items = listeners.items;
            for (int i = 0; i < count; i++) {
                // Only the first matching slot is cleared, so a listener added twice must be
                // removed twice; a listener that is not registered changes nothing.
                if (items[i] == listener) {
                    listeners.activeCount--;
                    items[i] = null;
                    break;
                }
            }
            // Once no active listener remains the list goes back to the pool, except during a
            // dispatch, where the running loop still reads it.
            if (listeners.activeCount <= 0 && !listeners.dispatching) {
                listeners.recycle();
                listeners = null;
            }
        }
        this.listeners = listeners;
    }
}
