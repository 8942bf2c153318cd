package mojo.util;

import java.util.Arrays;

import mojo.GlRenderer;
import mojo.VertexBuffer;

/**
 * Shares vertex buffers among text blocks. Each largest block of the allocator is one vertex
 * buffer of BLOCK_SIZE vertices, made when the allocator opens that block; a block's cursor
 * holds its part of it.
 */
public final class FontFactory extends BuddyAllocator {

    /**
     * Vertices in one buffer, the allocator's largest block (4096 units).
     */
    static final int BLOCK_SIZE = 4096;

    VertexBuffer[] buffers = new VertexBuffer[4];

    public FontCursor acquire() {
        return new FontCursor(this);
    }

    @Override
    protected void onNewBlock(int id) {
        if (id == buffers.length) {
            buffers = Arrays.copyOf(buffers, id * 2);
        }
        // Position, colour and texture coordinates, the layout TextLayout writes its quads in.
        buffers[id] = GlRenderer.createBuffer(BLOCK_SIZE, 578);
    }
}
