/*
 * Detects collisions with a hashed grid of several levels, first finding candidate pairs and then
 * testing them exactly. add() and remove() keep each active entity in a per-level array chosen by
 * its size, and pack the level and the array index into gridSlot. update() bumps generation, which
 * lazily empties every hash cell. It then places entities from the largest level down, collecting
 * candidate pairs whose collision masks match. checkPairs() tests those pairs against bounds and
 * meshes and dispatches event 1. query() reads only the cells built by the last update(), so it
 * cannot find entities added since then.
 */
package app.game;

import mojo.ArrayUtils;
import mojo.geom.Path;
import mojo.util.MathUtil;
import mojo.util.ObjectList;

final class EntityIndex
{
    /**
     * A cell is 2^level pixels wide, so the levels run from 32-pixel cells up to 256-pixel cells.
     */
    private static final int LEVEL_MAX = 8;
    private static final int LEVEL_MIN = 5;
    private static final int HASH_SIZE = 256;
    private static final int FREE_CELL = -1;
    private static final int LEVEL_COUNT = LEVEL_MAX + 1;

    int levelCounts[] = new int[LEVEL_COUNT];
    private Entity levels[][] = new Entity[LEVEL_COUNT][];

    /**
     * Free list of QueueNodes shared by all indexes; findCell() passes stale cells to it and
     * obtainEntry() draws from it.
     */
    private static LinkedQueue pool = new LinkedQueue();

    private final LinkedQueue cells[] = new LinkedQueue[HASH_SIZE];
    private int count;
    private Entity entries[] = new Entity[32];
    private int minLevel;
    private int maxLevel;
    /**
     * Query stamps start above every packed gridSlot (at most 0x08FFFFFF) and above FREE_CELL, so
     * a query stamp in mark never equals a pair mark.
     */
    private int queryCounter = 0x10000000;
    /**
     * A cell whose stamp differs from this value counts as empty, so bumping it in update() clears
     * the whole grid without visiting each cell.
     */
    private int generation;

    EntityIndex()
    {
        for (int i = 0; i < levels.length; ++i)
        {
            levels[i] = new Entity[16];
        }
    }

    /**
     * Rounds size up to a power of two and takes its exponent, clamped to 5..8. Size 40 gives 64
     * and level 6, size 10 gives level 5, size 1000 gives level 8, and zero or a negative size
     * gives -1.
     */
    private static int sizeToLevel(int size)
    {
        return size > 0 ?
            MathUtil.clamp(Integer.numberOfTrailingZeros(MathUtil.nextPowerOfTwo(size)), LEVEL_MIN, LEVEL_MAX) : -1;
    }

    /**
     * level << 24 sets only bits above the low eight, so modulo 256 the slot depends on cx ^ cy
     * alone. Cells of different coordinates and levels share slots, and every reader filters
     * entries by cellX, cellY and level.
     */
    private static int cellHash(int cx, int cy, int level)
    {
        return ((cx ^ cy ^ (level << 24)) & 0x7FFFFFFF) % HASH_SIZE;
    }

    private static int levelOf(Entity m)
    {
        return sizeToLevel(Math.max(m.right - m.left, m.bottom - m.top));
    }

    private LinkedQueue findCell(LinkedQueue[] grid, int cx, int cy, int level)
    {
        int slot = cellHash(cx, cy, level);
        LinkedQueue cell = grid[slot];
        if (cell == null)
        {
            cell = new LinkedQueue();
            grid[slot] = cell;
        }
        // On the first use of a slot in this generation, its old nodes go to pool.append before
        // head and tail are cleared, so the cell starts empty.
        if (cell.stamp != generation)
        {
            pool.append(cell);
            cell.stamp = generation;
            cell.head = null;
            cell.tail = null;
        }
        return cell;
    }

    private static QueueNode obtainEntry()
    {
        if (pool.head == null)
        {
            return new QueueNode();
        }
        QueueNode node = pool.poll();
        node.next = null;
        return node;
    }

    private static void addEntry(Entity m, LinkedQueue cell, int cx, int cy, int level)
    {
        QueueNode node = obtainEntry();
        node.cellX = cx;
        node.cellY = cy;
        node.level = level;
        node.entity = m;
        cell.push(node);
    }

    private static boolean overlaps(Entity m1, Entity m2)
    {
        // The low 16 bits of collisionMask are the filter and the high 16 bits are the segment. Swapping
        // m1's halves tests m1.segment against m2.filter and m1.filter against m2.segment at once.
        // For example 0x00020001 swapped is 0x00010002, and against 0x00010004 that gives nonzero.
        int filterSwapped = ((m1.collisionMask << 16) | ((m1.collisionMask >> 16) & 0xFFFF));
        return (filterSwapped & m2.collisionMask) != 0;
    }

    private static boolean overlapsExact(Entity m1, Entity m2)
    {
        // Bounds that only touch do not overlap, and an entity without a mesh never collides here.
        if (m2.left >= m1.right)
        {
            return false;
        }
        if (m2.right <= m1.left)
        {
            return false;
        }
        if (m2.top >= m1.bottom)
        {
            return false;
        }
        if (m2.bottom <= m1.top)
        {
            return false;
        }
        Path c1 = m1.getMesh();
        Path c2 = m2.getMesh();
        return (c1 != null && c2 != null) ? Path.intersects(c1, c2) : false;
    }

    private void collideCell(Entity m1, LinkedQueue cell, int cx, int cy, int level)
    {
        for (QueueNode e = cell.head; e != null; e = e.next)
        {
            if (e.cellX == cx && e.cellY == cy &&
                e.level == level)
            {
                // If the stamps match, these entities were already compared in another cell of
                // the same grid level
                Entity m2 = e.entity;
                // m1.gridSlot is unique per registered entity, so storing it in m2.mark keeps the
                // pair from being added twice while m1 walks its cells.
                if (m1.gridSlot != m2.mark && overlaps(m1, m2))
                {
                    m2.mark = m1.gridSlot;
                    appendPair(m1, m2);
                }
            }
        }
    }

    private void appendPair(Entity m1, Entity m2)
    {
        int n = count;
        Entity es[] = entries;
        // entries starts at 32 and doubles while count grows by two, so both stay even; whenever n
        // is below the length, n + 1 fits as well.
        if (n == es.length)
        {
            Entity temp[] = new Entity[n * 2];
            ArrayUtils.copy(es, 0, temp, 0, n);
            entries = temp;
        }
        es = entries;
        es[n + 0] = m1;
        es[n + 1] = m2;
        count = n + 2;
    }

    private void place(Entity m1)
    {
        // A mark left by an earlier update or query could equal a later entity's gridSlot and hide
        // a real pair, so it is reset before others can find m1.
        m1.mark = FREE_CELL;
        // The level lives in the top byte of gridSlot, as packed by add().
        int level = m1.gridSlot >> 24;
        // An entity spanning x 100..140 at level 6 covers cells 1 and 2.
        int shift = level;
        int cx1 = m1.left >> shift;
        int cy1 = m1.top >> shift;
        int cx2 = m1.right >> shift;
        int cy2 = m1.bottom >> shift;
        LinkedQueue[] grid = cells;
        for (int cy = cy1; cy <= cy2; ++cy)
        {
            for (int cx = cx1; cx <= cx2; ++cx)
            {
                LinkedQueue cell = findCell(grid, cx, cy, level);
                collideCell(m1, cell, cx, cy, level);
                addEntry(m1, cell, cx, cy, level);
            }
        }
        // update() places large entities first, so the coarser levels are already filled. m1 only
        // looks for partners there and is not inserted, and halving the range gives the next
        // level's cells.
        while (++level <= LEVEL_MAX)
        {
            cx1 >>= 1;
            cy1 >>= 1;
            cx2 >>= 1;
            cy2 >>= 1;
            for (int cy = cy1; cy <= cy2; ++cy)
            {
                for (int cx = cx1; cx <= cx2; ++cx)
                {
                    LinkedQueue cell = findCell(grid, cx, cy, level);
                    collideCell(m1, cell, cx, cy, level);
                }
            }
        }
    }

    private void checkPairs()
    {
        int n = count / 2;
        int index = 0;
        for (int i = 0; i < n; ++i)
        {
            Entity es[] = entries;
            Entity m1 = es[index++];
            Entity m2 = es[index++];
            // Skip inactive pairs
            if (Math.max(m1.addedTick, m2.addedTick) > GameActivity.tick)
            {
                continue;
            }
            if (overlapsExact(m1, m2))
            {
                int filter1 = (m1.collisionMask & 0xFFFF);
                int filter2 = (m2.collisionMask & 0xFFFF);
                int segment1 = (m1.collisionMask >> 16) & 0xFFFF;
                int segment2 = (m2.collisionMask >> 16) & 0xFFFF;
                // Each side gets event 1 only when the other's filter matches its own segment, so
                // a one-way match notifies just one entity.
                if ((filter2 & segment1) != 0)
                {
                    m1.dispatchEvent(1, m2);
                }
                if ((filter1 & segment2) != 0)
                {
                    m2.dispatchEvent(1, m1);
                }
            }
        }
    }

    /** Rebuilds the collision set from scratch and reports every overlapping pair. */
    public final void update()
    {
        ++generation;
        count = 0;
        // Largest level first, so every smaller entity finds the larger ones already sitting in
        // the coarser cells.
        for (int level = LEVEL_MAX; level >= LEVEL_MIN; --level)
        {
            int n = levelCounts[level];
            Entity ms[] = levels[level];
            for (int i = 0; i < n; ++i)
            {
                place(ms[i]);
            }
        }
        checkPairs();
    }

    private static void queryCell(ObjectList visitor, int queryStamp, int bx1, int by1, int bx2, int by2,
                                  LinkedQueue cell, int cx, int cy, int level)
    {
        for (QueueNode e = cell.head; e != null; e = e.next)
        {
            if (e.cellX == cx && e.cellY == cy &&
                e.level == level)
            {
                Entity m = e.entity;
                if (m.mark != queryStamp &&
                    (m.collisionMask & 2) != 0 &&
                    m.left < bx2 && m.right > bx1 &&
                    m.top < by2 && m.bottom > by1)
                {
                    m.mark = queryStamp;
                    visitor.add(m);
                }
            }
        }
    }

    public final void query(ObjectList visitor, int bx1, int by1, int bx2, int by2)
    {
        // Each query takes a fresh stamp, so an entity spanning several cells or levels is added
        // to visitor only once.
        int queryStamp = queryCounter++;
        LinkedQueue grid[] = cells;
        // Cell ranges start at the finest level and are halved per level, matching the ranges
        // place() uses.
        int shift = LEVEL_MIN;
        int cx1 = bx1 >> shift;
        int cy1 = by1 >> shift;
        int cx2 = bx2 >> shift;
        int cy2 = by2 >> shift;
        for (int level = LEVEL_MIN; level <= LEVEL_MAX; ++level)
        {
            for (int cy = cy1; cy <= cy2; ++cy)
            {
                for (int cx = cx1; cx <= cx2; ++cx)
                {
                    // The slot is read directly rather than through findCell(), so a query never
                    // resets or allocates cells. Slots left from an older generation are skipped.
                    LinkedQueue cell = grid[cellHash(cx, cy, level)];
                    if (cell != null && cell.stamp == generation)
                    {
                        queryCell(visitor, queryStamp, bx1, by1, bx2, by2, cell, cx, cy, level);
                    }
                }
            }
            cx1 >>= 1;
            cy1 >>= 1;
            cx2 >>= 1;
            cy2 >>= 1;
        }
    }

    /**
     * Inactive or zero-size entities are not registered and get gridSlot -1.
     */
    public final void add(Entity m)
    {
        if (!m.active)
        {
            m.gridSlot = -1;
            return;
        }
        int level = levelOf(m);
        if (level == -1)
        {
            m.gridSlot = -1;
            return;
        }
        minLevel = Math.min(minLevel, level);
        maxLevel = Math.max(maxLevel, level);
        int n = levelCounts[level];
        Entity ms[] = levels[level];
        if (n == ms.length)
        {
            Entity temp[] = new Entity[n * 2];
            ArrayUtils.copy(ms, 0, temp, 0, n);
            ms = levels[level] = temp;
        }
        ms[n] = m;
        levelCounts[level] = n + 1;
        // Level 6 at array index 3 packs to 0x06000003, and remove() and place() unpack it with >>
        // 24.
        m.gridSlot = (level << 24) | n;
    }

    public final void remove(Entity m)
    {
        // Unmapped entities
        if (m.gridSlot == -1)
        {
            return;
        }
        int level = m.gridSlot >> 24;
        int index = m.gridSlot & 0x00FFFFFF;
        int n = levelCounts[level];
        Entity ms[] = levels[level];
        // Remove this entity by swapping it with the last entity
        Entity last = ms[index] = ms[n - 1];
        ms[n - 1] = null;
        levelCounts[level] = n - 1;
        last.gridSlot = (level << 24) | index;
        m.gridSlot = -1;
    }
}
