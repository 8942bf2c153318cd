/*
 * Holds a level's cell grid with its emitters, gates and waves, reads its definition from a
 * DataReader, and answers cell queries by flag bit. Placing a module marks a cell, sets its cost
 * to -1, refreshes the ground renderer and reschedules every gate. canToggleModule probes a cell
 * by setting its cost byte to -1 for the duration of hasOpenPath. Route helpers share one static
 * scratch Route, so each search overwrites the last path. update advances the active wave's spawn
 * timelines and clears the wave once its duration has passed and all its spawn events have
 * finished.
 */
package app.game;

import app.pathfinding.PathGrid;
import app.route.Route;
import mojo.DataReader;

/**
 * Grid of width*height cells stored row-major. The terrain, flags, costs and occupants arrays
 * share the cell index. Flag bits: 1 emitter, 2 gate, 8 marked, 0x10 blocked, 0x20 unit, 0x40
 * structure, 0x80 hover. The flag bit decides how occupants[cell] is cast.
 */
public final class Level extends Entity
{
    /**
     * Static path grid used by every reachability query, so all Level instances search the same
     * grid.
     */
    static PathGrid flowField;
    static SpriteBatch effectSprites;
    static SpriteBatch props;
    static TileRenderer ground;
    /**
     * Shared by canReach callers. getRoute copies it out with route.set before the next search
     * overwrites it.
     */
    private static Route scratchPath;

    Wave[] waves;
    Emitter[] emitters;
    Actor[] gates;
    public int highlightTile;
    public int width;
    public int height;
    byte[] tileTypes;
    byte[] flags;
    byte[] costs;
    Entity[] occupants;
    int tileCount;
    Unit hoverSprite;
    int propCount;
    int freeTileCount;
    /**
     * Incremented in placeModule and decremented in removeModule. Both guard on the marked bit, so
     * the count matches the number of marked cells they changed.
     */
    int placedModules;
    /**
     * Set by startWave and cleared by update. While it is non-null, isWaveActive reports true.
     */
    Wave activeWave;
    int waveIndex;
    int index;
    String mapName;
    String description;
    int imageId;
    SaveRecord layout;
    int background;
    int overlay;
    boolean scrolling;
    int tint;
    int startLives;
    int startGold;
    int startModules;
    LocalizedStrings script;
    TileSpec[] emitterSpecs;
    LevelRecord[] gateSpecs;

    static 
    {
        effectSprites = new SpriteBatch();
        props = new SpriteBatch();
        ground = new TileRenderer();
        scratchPath = new Route();
    }

    /**
     * route.count is reset first, so a same-cell query returns true with an empty route. Any other
     * query takes its result and path from the shared flow field.
     */
    private static boolean canReach(Route route, int from, int to)
    {
        route.count = 0;
        if (from == to)
        {
            return true;
        }
        return flowField.findPath(route, from, to);
    }

    public static SpriteBatch getEffectSprites()
    {
        return effectSprites;
    }

    private void scheduleRouteUpdates()
    {
        Actor gate;
        for (int i = 0; i < this.gates.length; i++)
        {
            // Gates are staggered by their index: at tick 100, a gate whose index is 2 gets
            // pendingTick 102.
            gate = this.gates[i];
            // Every gate's next tick is reset from now. This runs whenever the marked set
            // changes.
            gate.pendingTick = GameActivity.tick + gate.index;
        }
    }

    /**
     * cell is the cell being probed. Each emitter must reach some gate. Each gate no emitter
     * reached must reach some emitter, unless it is done and not on the probed cell. With no
     * emitters, any such gate makes this false.
     */
    private boolean hasOpenPath(int cell)
    {
        // Bit j is set when gate j is the first gate, in array order, that some emitter reaches.
        int reached = 0;
        Emitter emitter;
        Actor gate;
        for (int i = 0; i < this.emitters.length; i++)
        {
            emitter = this.emitters[i];
            // An emitter that reaches no gate makes the whole check fail at once.
            int j = findGateIndex(emitter.cell);
            if (j == -1)
            {
                return false;
            }
            // One bit per gate index, so the mask covers gates 0..31.
            reached |= 1 << j;
        }
        for (int j = 0; j < this.gates.length; j++)
        {
            // Example: with three gates and reached 0b101, only gate 1 is checked for a path back
            // to an emitter.
            if ((1 << j & reached) == 0)
            {
                gate = this.gates[j];
                if ((!gate.isDone() || gate.routeContains(cell)) && findEmitterIndex(gate.cell) == -1)
                {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Linear scan in array order. It returns the first emitter reachable from target, or -1, and
     * leaves scratchPath holding the last search.
     */
    private int findEmitterIndex(int target)
    {
        Route path = scratchPath;
        for (int i = 0; i < emitters.length; i++)
        {
            if (canReach(path, target, emitters[i].cell))
            {
                return i;
            }
        }
        return -1;
    }

    private int findGateIndex(int target)
    {
        Route path = scratchPath;
        for (int i = 0; i < this.gates.length; i++)
        {
            if (canReach(path, target, this.gates[i].cell))
            {
                return i;
            }
        }
        return -1;
    }

    private boolean isMarked(int i)
    {
        return (this.flags[i] & 8) != 0;
    }

    /**
     * Stores gate as the occupant of the neighbour (x+dx, y+dy) and ORs in the gate bit, keeping
     * the other flags. A neighbour outside the grid is ignored.
     */
    final void blockAround(Actor gate, int x, int y, int dx, int dy)
    {
        int nx = x + dx;
        int ny = y + dy;
        if (nx < 0 || nx >= width || ny < 0 || ny >= height)
        {
        	return;
        }
        int idx = indexOf(nx, ny);
        occupants[idx] = gate;
        flags[idx] |= 2;
        return;
    }

    private void updateCost(int cell)
    {
        int type = tileTypes[cell];
        int cost;
        // Marked (8) or blocked (0x10) cells get 0xFFFFFFFF, which becomes byte -1. Terrain type 1
        // costs 8 and any other type costs 0.
        if ((flags[cell] & 0x18) != 0)
        {
            cost = 0xFFFFFFFF;
        }
        else if (type == 1)
        {
            cost = 8;
        }
        else
        {
            cost = 0;
        }
        costs[cell] = (byte) cost;
    }

    public final int sumStepDelays()
    {
        // Adds the delay of every step of every timeline in every spawn event of every wave. The
        // per-level partial sums only group the same total.
        int total = 0;

        for (int i = 0; i < this.waves.length; i++)
        {
            Wave wave = this.waves[i];
            int k = 0;
            for (int j = 0; j < wave.spawns.length; j++)
            {
                ListMenu event = wave.spawns[j];
                int l = 0;
                for (int kk = 0; kk < event.items.length; kk++)
                {
                    Timeline timeline = event.items[kk];
                    int m = 0;
                    for (int step = 0; step < timeline.steps.length; step++)
                    {
                        m += timeline.steps[step].delay;
                    }
                    l += m;
                }
                k += l;
            }
            total += k;
        }
        return total;
    }

    /**
     * Example with startLives 10: 0 lives give 0, 1..5 give 1, 6..9 give 2, 10 give 3. Equality is
     * tested first, so with startLives 0, 0 lives give 3.
     */
    public final int starRating(int lives)
    {
        int result = 2;

        if (lives == this.startLives)
        {
            result = 3;
        }
        else if (lives <= this.startLives / 2)
        {
            if (lives > 0)
            {
                result = 1;
            }
            else
            {
                result = 0;
            }
        }
        return result;
    }

    /**
     * Row-major index: column 3, row 2 in width 10 gives 23. Coordinates outside the grid give -1.
     */
    public final int indexOf(int col, int row)
    {
        if (col >= 0 && row >= 0 && col < this.width && row < this.height)
        {
            return col + row * this.width;
        }
        return -1;
    }

    /**
     * Walks from (col, row) along (dx, dy), starting three steps out, and returns the first cell
     * whose cost byte is not -1. The bound applies to the flat index 0..width*height-1, not to the
     * column. Example: width 10, cell 12, dx 1 probes 15, then 16, and so on.
     */
    public final int findFreeCell(int col, int row, int dx, int dy)
    {
        int step = dx + dy * this.width;
        int limit = this.width * this.height;
        byte[] cells = this.costs;
        int cell = col + row * this.width;

        for (cell += step * 3; cell >= 0 && cell < limit; cell += step)
        {
            if (cells[cell] != -1)
            {
                return cell;
            }
        }
        return -1;
    }

    public final Unit placeUnit(int cell, Unit type)
    {
        // The placed unit is a pool-obtained copy of type. It is positioned at the cell's column
        // and row, appended to the game's entity list, and recorded under the unit bit.
        Unit unit = (Unit) Unit.obtainWith(Unit.prototype, type);
        unit.placeAt(cell % this.width, cell / this.width);
        GameActivity.instance.addEntityAtTail(unit);
        occupants[cell] = unit;
        flags[cell] = (byte) (flags[cell] | 0x20);
        return unit;
    }

    public final Tower placeStructure(int cell, Tower type)
    {
        // Same steps as placeUnit, but the copy is recorded under the structure bit 0x40.
        Tower structure = (Tower) Tower.obtainWith(Tower.prototype, type);
        structure.placeAt(cell % width, cell / width);
        GameActivity.instance.addEntityAtTail(structure);
        occupants[cell] = structure;
        flags[cell] |= 0x40;
        return structure;
    }

    /**
     * Picks the reachable emitter with the lowest grid cost. On a tie the earlier emitter wins.
     * route receives that emitter's path, and it is left untouched when null is returned.
     */
    public final Emitter getRoute(int cell, Route route)
    {
        Route path = scratchPath;
        Emitter nearest = null;
        int bestCost = Integer.MAX_VALUE;

        for (int i = 0; i < this.emitters.length; i++)
        {
            Emitter emitter = this.emitters[i];
            int emitterCell = emitter.cell;
            if (canReach(path, cell, emitterCell))
            {
                // The cost is read at the emitter cell right after the search toward that emitter.
                int distance = flowField.costOf(emitterCell);
                if (distance < bestCost)
                {
                    // route takes the current path before the next iteration's search reuses
                    // scratchPath.
                    route.set(path);
                    nearest = emitter;
                    bestCost = distance;
                }
            }
        }
        return nearest;
    }

    @Override
    public final void readFrom(DataReader reader)
    {
        // Fields come in a fixed stream order: names, image, layout, background, optional overlay,
        // scrolling, tint, starting values, optional script, then the counted emitter, gate and
        // wave lists. Reordering these reads changes how the stream is parsed.
        this.mapName = NLS(reader.readString());
        this.description = NLS(reader.readString());
        this.imageId = reader.readInt();
        this.layout = (SaveRecord) reader.readObject();
        this.background = reader.readInt();
        // An absent overlay is stored as -1. An absent script leaves the field unchanged.
        if (reader.readFlag())
        {
            this.overlay = reader.readInt();
        }
        else
        {
            this.overlay = -1;
        }
        this.scrolling = reader.readBoolean();
        // ORing 0xFF000000 forces the alpha byte to fully opaque.
        this.tint = reader.readRgb() | 0xFF000000;
        this.startLives = reader.readInt();
        this.startGold = reader.readInt();
        this.startModules = reader.readInt();
        LevelRecord gateSpec;
        TileSpec emitterSpec;

        if (reader.readFlag())
        {
            this.script = new LocalizedStrings();
            this.script.readFrom(reader);
        }
        // Each list has a count prefix and is filled with fresh objects that read themselves from
        // the same reader.
        int emitterCount = reader.readInt();
        this.emitterSpecs = new TileSpec[emitterCount];
        for (int i = 0; i < emitterCount; i++)
        {
            emitterSpec = new TileSpec();
            emitterSpec.readFrom(reader);
            this.emitterSpecs[i] = emitterSpec;
        }
        int gateCount = reader.readInt();
        this.gateSpecs = new LevelRecord[gateCount];
        for (int i = 0; i < gateCount; i++)
        {
            gateSpec = new LevelRecord();
            gateSpec.readFrom(reader);
            this.gateSpecs[i] = gateSpec;
        }
        int waveLen = reader.readInt();
        this.waves = new Wave[waveLen];
        Wave wave;
        for (int i = 0; i < waveLen; i++)
        {
            wave = new Wave();
            wave.readFrom(reader);
            this.waves[i] = wave;
        }
    }

    public final Emitter emitterAt(int cell)
    {
        // Without the emitter bit the result is null, whatever occupants holds for the cell.
        if ((this.flags[cell] & 1) != 0)
        {
            return (Emitter) this.occupants[cell];
        }
        else
        {
            return null;
        }
    }

    public final void setHoverSprite(int cell, Unit sprite)
    {
        this.hoverSprite = sprite;
        if (sprite != null)
        {
            // -128 as a byte is bit 0x80, and & 127 clears it. Only the given cell's bit changes,
            // while hoverSprite is one field shared by every cell that has the bit.
            this.flags[cell] |= -128;
        }
        else
        {
            this.flags[cell] &= 127;
        }
    }

    public final boolean isWaveActive()
    {
        if (this.activeWave != null)
        {
            return true;
        }
        // With no active wave, this reports true while fewer than 30 ticks have passed since
        // Unit2.lastTick.
        return GameActivity.tick - Unit2.lastTick < 30;
    }

    public final int findPathTarget(int col, int row)
    {
        int cell = indexOf(col, row);

        PathGrid pathGrid = flowField;
        // A cell with a non-negative reach value is its own target.
        if (pathGrid.reach[cell] >= 0)
            return cell;

        int cx = cell%pathGrid.stride;
        int cy = cell/pathGrid.stride;
        int tx = 0%pathGrid.stride;
        int ty = 0/pathGrid.stride;
        // tx and ty are both 0, so the rings stop at the Chebyshev distance to the grid origin.
        // For cx 3, cy 5 that distance is 5.
        int maxRadius = Math.min(Math.max(Math.abs(tx-cx), Math.abs(ty-cy)), Integer.MAX_VALUE);

        // search square rings of growing radius around the cell
        for(int r  = 1; r <= maxRadius; r++)
        {
            int left = cx-r;
            int top = cy-r;
            int right = cx+r;
            int bottom = cy+r;
            // The four corners are relaxed first, then the 2r-1 cells between the corners on each
            // side. For r = 1 that is 4 + 4 = 8 cells. The search stops at the first ring where
            // relax brought best below Integer.MAX_VALUE and returns pathGrid.targetCell.
            int side = r*2-1;
            int best = Integer.MAX_VALUE;
            best = pathGrid.relax(pathGrid.relax(pathGrid.relax(pathGrid.relax(best, left, top, cx, cy, tx, ty), right, top, cx, cy, tx, ty), right, bottom, cx, cy, tx, ty), left, bottom, cx, cy, tx, ty);
            for (int n = 0; n < side; n++)
            {
                best = pathGrid.relax(pathGrid.relax(best, left + 1 + n, top, cx, cy, tx, ty), left + 1 + n, bottom, cx, cy, tx, ty);
                best = pathGrid.relax(pathGrid.relax(best, left, top + 1 + n, cx, cy, tx, ty), right, top + 1 + n, cx, cy, tx, ty);
            }
            if(best != Integer.MAX_VALUE)
                return pathGrid.targetCell;
        }
        return -1;
    }

    public final Actor gateAt(int cell)
    {
        if ((flags[cell] & 0x02) != 0)
        {
            return (Actor) occupants[cell];
        }
        return null;
    }

    @Override
    public final void update()
    {
        int isDone;
        // isDone is used as a flag. It is set once the wave has run past its duration and all
        // spawn events have finished.
        isDone = 0;
        if (this.activeWave != null)
        {
            Wave wave = this.activeWave;
            wave.tick = wave.tick + 1;
            // finishedSpawns counts finished events. It is not an index into spawns.
            if (wave.finishedSpawns != wave.spawns.length)
            {
                for (int i = 0; i < wave.spawns.length; i++)
                {
                    ListMenu event = wave.spawns[i];
                    int tick = wave.tick;
                    int result;
                    // An event with no current item is skipped. When tryAdvance returns true, the
                    // event either moves to its next item, restarted at this same tick, or
                    // finishes if the cursor is on the last item.
                    if (event.currentItem != null && event.currentItem.tryAdvance(tick, event))
                    {
                        if (event.cursor >= event.items.length - 1)
                        {
                            // Clearing currentItem makes later ticks skip this event in this loop,
                            // so the event adds to finishedSpawns once.
                            event.currentItem = null;
                            event.cursor = -1;
                            result = 1;
                        }
                        else
                        {
                            event.cursor++;
                            event.currentItem = event.items[event.cursor];
                            event.currentItem.restartAt(tick);
                            result = 0;
                        }
                    }
                    else
                    {
                        result = 0;
                    }
                    if (result != 0)
                    {
                        // Switches the gate in GameActivity.level whose index is the event's
                        // gateIndex, not a gate of this map.
                        GameActivity.level.gates[event.gateIndex].mode = 4;
                        wave.finishedSpawns++;
                    }
                }
            }
            Wave wl = this.activeWave;
            // Both conditions must hold. With duration 100 and all events finished at tick 60, the
            // wave stays active until tick 101.
            if (wl.tick > wl.duration && wl.finishedSpawns == wl.spawns.length)
            {
                isDone = 1;
            }
            if (isDone != 0)
            {
                this.activeWave = null;
            }
        }
    }

    public final boolean canToggleModule(int cell)
    {
        // block the cell for a moment to test that every path stays open
        int cost = costs[cell];
        // 0xFF as a byte is -1, the same impassable value that placeModule stores.
        costs[cell] = (byte) 0xFF;
        boolean result = hasOpenPath(cell);
        // The saved cost is written back whatever the result, so the probe leaves costs unchanged.
        costs[cell] = (byte) cost;
        return result;
    }

    public final int flagsAt(int cell)
    {
        // The mask yields 0..255, so the hover bit reads as 128 rather than a negative byte.
        return this.flags[cell] & 0xFF;
    }

    public final Wave currentWave()
    {
        int index = this.waveIndex;
        if (index >= 0 && index < this.waves.length)
        {
            return this.waves[index];
        }
        return null;
    }

    public final boolean isBuildable(int cell)
    {
        // True when the cell has the marked (8) or blocked (0x10) bit, the same test that gives
        // updateCost its -1.
        return (this.flags[cell] & 24) != 0;
    }

    public final void placeModule(int cell)
    {
        // Marking is idempotent, so placedModules counts each cell once.
        if(isMarked(cell))
            return;
        // The cost is set to -1 before the gates are rescheduled, so their next updates see the
        // cell as impassable.
        costs[cell] = -1;
        flags[cell] |= 8;
        ground.refreshTile(cell);
        placedModules++;
        scheduleRouteUpdates();
    }

    public final void startWave()
    {
        // waves is indexed directly, so waveIndex must be in range here.
        activeWave = waves[waveIndex];
        activeWave.spawnAll();
    }

    public final void removeModule(int cell)
    {
        if (!isMarked(cell))
        {
            return;
        }
        // This clears only bit 8. updateCost then rebuilds the cost from the remaining flags and
        // the terrain, so a cell that is still blocked stays at -1.
        flags[cell] = (byte) (flags[cell] & 0xFFFFFFF7);
        updateCost(cell);
        ground.clearTile(cell);
        this.placedModules--;
        scheduleRouteUpdates();
    }

    @Override
    public final void render()
    {
        GameActivity.queueDraw(ground, 1);
    }

    public final boolean hasUnit(int cell)
    {
        return (flags[cell] & 0x20) != 0;
    }

    public final Unit unitAt(int cell)
    {
        if ((this.flags[cell] & 32) != 0)
        {
            return (Unit) this.occupants[cell];
        }
        return null;
    }

    public final void removeUnit(int cell)
    {
        Unit unit = this.unitAt(cell);
        if (unit == null)
        {
            return;
        }
        // The unit is told to begin removal, but the cell keeps no reference to it afterwards.
        unit.beginRemoval();
        this.occupants[cell] = null;
        // This clears only the unit bit 0x20.
        this.flags[cell] &= 0xFFFFFFDF;
    }

    public final Tower structureAt(int cell)
    {
        if ((this.flags[cell] & 64) != 0)
        {
            return (Tower) this.occupants[cell];
        }
        return null;
    }

    public final void removeStructure(int cell)
    {
        Tower structure = this.structureAt(cell);
        if (structure == null)
        {
            return;
        }
        // Phase 4 is set before the cell drops the structure.
        structure.phase = 4;
        this.occupants[cell] = null;
        // This clears only the structure bit 0x40.
        this.flags[cell] &= 0xFFFFFFBF;
    }

    public final boolean needsTarget(int cell)
    {
        return (this.flags[cell] & 128) != 0;
    }

    public final Unit targetingUnitAt(int cell)
    {
        // Every cell with bit 0x80 returns the same shared hoverSprite.
        if ((this.flags[cell] & 128) != 0)
        {
            return this.hoverSprite;
        }
        return null;
    }

    // 3x3 mask of blocked cells around the cell; bit 8 is the top-left neighbour
    public final int getNeighborMask(int cell)
    {
        int startCol;
        int startRow;
        int minCol;
        int row;
        int maxCol;
        int maxRow;
        int span;
        int index;
        int skipBits;
        int skipCells;
        int bit;
        int mask;
        int col;

        // startCol and startRow are the window's top-left corner and can be -1. The clamped bounds
        // skip cells outside the grid.
        startCol = (cell % this.width) - 1;
        startRow = (cell / this.width) - 1;
        minCol = Math.max(startCol, 0);
        row = Math.max(startRow, 0);
        maxCol = Math.min(startCol + 2, this.width - 1);
        maxRow = Math.min(startRow + 2, this.height - 1);
        span = (maxCol - minCol) + 1;
        index = minCol + row * this.width;
        skipBits = 3 - span;
        skipCells = this.width - span;
        // Example: cell (0, 0) gives minCol 0 and row 0, so bit = 8 - (1 + 3) = 4, the centre
        // position.
        bit = 8 - ((minCol - startCol) + (row - startRow) * 3);
        mask = 0;
        while (row <= maxRow)
        {
            col = minCol;
            while (col <= maxCol)
            {
                // A neighbour counts as set when it is marked or blocked (0x18), the same test
                // that updateCost uses.
                mask |= ((this.flags[index] & 0x18) == 0 ? 0x0 : 0x1) << bit;
                index++;
                col++;
                bit--;
            }
            index += skipCells;
            // skipBits steps past the window columns clipped from this row, so each row starts at
            // its own bit. skipCells moves index to the next grid row.
            bit -= skipBits;
            row++;
        }
        return mask;
    }
}
