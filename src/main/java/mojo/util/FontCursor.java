package mojo.util;

import mojo.VertexBuffer;

/**
 * One text block's share of a FontFactory: at most one allocation at a time, in vertices.
 */
public final class FontCursor {

    private final FontFactory factory;
    /**
     * Block code from the allocator (order in the top 8 bits, offset in the low 24), or -1 while
     * nothing is held.
     */
    private int code = -1;

    FontCursor(FontFactory factory) {
        this.factory = factory;
    }

    public void allocate(int size) {
        code = factory.allocate(size);
    }

    /**
     * Returns the block to the factory's free list. Holding nothing, it does nothing.
     */
    public void release() {
        if (code != -1) {
            factory.addBlock(code >>> 24, code & 0xFFFFFF);
            code = -1;
        }
    }

    public VertexBuffer getBuffer() {
        return factory.buffers[(code & 0xFFFFFF) / FontFactory.BLOCK_SIZE];
    }

    /**
     * First vertex of the block within its buffer.
     */
    public int getOffset() {
        return (code & 0xFFFFFF) % FontFactory.BLOCK_SIZE;
    }
}
