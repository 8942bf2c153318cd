/*
 * Nodes form free lists through nextFree. obtain on a source node pops a free node from the
 * source's chain, or asks createNode for a new one, and points the handed-out node back at its
 * source. recycle follows that back-link to push the node onto its source's chain after dropping
 * its listeners.
 */
package mojo;

/**
 * Object pooling node implementation.
 */
public class PoolableNode extends EventDispatcher {
    public static PoolableNode[] pool;

    protected PoolableNode nextFree;

    public static PoolableNode obtainWith(PoolableNode source, PoolableNode child) {
        PoolableNode node = source.obtain();
        node.attachChild(child);
        return node;
    }

    public static PoolableNode getPooled(int index) {
        return pool[index];
    }

    public void readFrom(DataReader reader) {
    }

    protected void attachChild(PoolableNode child) {
    }

    public final PoolableNode obtain() {
        PoolableNode node = nextFree;
        if (node != null) {
            nextFree = node.nextFree;
        } else {
            node = createNode();
        }
        // recycle later follows this back-link to the source.
        node.nextFree = this;
        return node;
    }

    protected PoolableNode createNode() {
        return null;
    }

    public final void recycle() {
        // Returns early when there is no source to return to.
        if (nextFree == null) {
            return;
        }
        removeAllListeners();
        PoolableNode node = nextFree;
        // Pushes this node onto the source's chain: its link now holds the previous head, and the
        // source points at it.
        nextFree = node.nextFree;
        node.nextFree = this;
    }

    public PoolableNode copy() {
        throw new IllegalStateException();
    }
}
