/*
 * Hands out power-of-two ranges carved from a growing row of top-level blocks, splitting larger
 * free ranges in halves. Free ranges are stored unordered in blocks as packed codes. allocate
 * returns a code in the same format for the range it grants. When no free range fits, allocate
 * takes fresh block ids and reports each one through onNewBlock, a hook that subclasses may
 * override.
 */
package mojo.util;

import mojo.ArrayUtils;

public class BuddyAllocator {

    /**
     * Free-range codes live in slots 0 to size-1, in no particular order.
     */
    int[] blocks;
    int size;

    private int nextId;
    private int minOrder;
    private int maxOrder;

    public BuddyAllocator() {
        blocks = new int[32];
        // Orders are the log2 of the power-of-two sizes derived from 16 and 4096.
        minOrder = Integer.numberOfTrailingZeros(MathUtil.nextPowerOfTwo(16));
        maxOrder = Integer.numberOfTrailingZeros(MathUtil.nextPowerOfTwo(4096));
    }

    /**
     * Called once per fresh top-level block id, in increasing id order.
     */
    protected void onNewBlock(int id) {
    }

    // a block code keeps the order in the top 8 bits and the offset in the low 24 bits
    final void addBlock(int order, int index) {
        int slot = size;
        if (slot == blocks.length) {
            int[] newBlocks = new int[slot * 2];
            ArrayUtils.copyInts(blocks, newBlocks, slot);
            blocks = newBlocks;
        }
        blocks[size++] = order << 24 | index;
    }

    public final int allocate(int size) {

        // The request is rounded up to a power of two and never falls below the minimum order.
        int order = Integer.numberOfTrailingZeros(MathUtil.nextPowerOfTwo(size));
        order = Math.max(order, minOrder);

        int[] free = blocks;
        int end = this.size;
        int maxOrder = this.maxOrder;

        int code = 0;
        boolean found = false;

        // take the smallest free block of at least the requested order
        for (int i = order; i <= maxOrder && !found; i++) {
            for (int j = 0; j < end; j++) {
                // Scanning order by order finds the smallest fitting range. removeBlock moves the
                // last entry into slot j, so the scan must stop at once.
                code = free[j];
                if (i == code >> 24) {
                    removeBlock(j);
                    found = true;
                    break;
                }
            }
        }

        if (!found) {
            int id = nextId;
            // A size above the largest order takes as many fresh blocks as it spans.
            do {
                onNewBlock(nextId++);
            } while (nextId < id + (1 << Math.max(order - maxOrder, 0)));
            // The new range starts at id times the top block size. A request two orders above
            // maxOrder spans 4 consecutive ids.
            code = Math.max(order, maxOrder) << 24 | id * (1 << maxOrder);
        }

        int blockOrder = code >> 24;

        if (order == blockOrder) {
            return code;
        }

        int index = 0xFFFFFF & code;

        // Each split keeps the lower half and frees the upper half. An order-12 range at 0 cut to
        // order 10 frees order 11 at 2048 and order 10 at 1024, then returns index 0.
        for (int z = blockOrder; z > order; z--) {
            int splitIndex = index + (1 << (z - 1));
            addBlock(z - 1, splitIndex);
        }

        return index | (order << 24);
    }

    /**
     * Overwrites slot index with the last entry, so removal takes constant time but reorders the
     * entries.
     */
    final void removeBlock(int index) {
        int[] blocks_ = blocks;
        int size = this.size;
        int last = blocks_[size - 1];
        blocks_[index] = last;
        this.size = size - 1;
    }
}
