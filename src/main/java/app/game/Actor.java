/*
 * Drives one animated unit that caches the level route for its cell, draws that route as a marker
 * overlay and launches a PathWalker along it every 80 ticks. update() resyncs the route once
 * pendingTick has passed, starts walkers once nextEvent has passed, and then picks the next
 * animation from mode when the current one ends. syncState() reads into the shared scratch route
 * and copies it into output only when the two differ. A marker redraw and a walker-timer reset
 * therefore happen only on a real route change. setup() sets the position, overlay and timers, so
 * it must run before the first update().
 */
package app.game;

import mojo.DataReader;
import mojo.MeshPart;
import mojo.PoolableNode;
import mojo.FrameTable;
import app.route.Route;

public final class Actor extends Entity
{
    /**
     * Shared by every Actor as the read target of syncState(); its contents matter only until they
     * are copied into output.
     */
    private static Route scratch = new Route();
    static Actor template = new Actor();

    int cell;
    int index;
    int mode;
    int lastTick;
    /**
     * Integer.MAX_VALUE means output matches the level. Any other value makes the next getOutput()
     * resync, and so does the next update() at a later tick.
     */
    int pendingTick;

    private int walkerMesh;
    private int nextEvent;

    private Animator actions;
    private Route output;
    private PathOverlay routeMarkers;

    public Actor()
    {
        actions = new Animator();
        output = new Route();
        routeMarkers = new PathOverlay();
    }

    private void playAnim(int anim)
    {
        actions.setFrameSet(anim);
        actions.setSpeed(1);
    }

    private void syncState()
    {
        pendingTick = Integer.MAX_VALUE;
        GameActivity.level.getRoute(cell, scratch);
        if (!Route.same(output, scratch))
        {
            // A changed route also restarts the walker timer, so the next update() with a later
            // tick launches a walker on the new route.
            nextEvent = lastTick = GameActivity.tick;
            output.set(scratch);
            routeMarkers.draw(output);
        }
    }

    public final Route getOutput()
    {
        if (pendingTick != Integer.MAX_VALUE)
        {
            syncState();
        }
        return output;
    }

    @Override
    public final void readFrom(DataReader in)
    {
        // Animation indices
        idleAnim = in.readUnsigned();
        walkAnim = in.readUnsigned();
        attackAnim = in.readUnsigned();
        hurtAnim = in.readUnsigned();
    }

    private int idleAnim;
    private int walkAnim;
    private int attackAnim;
    private int hurtAnim;

    @Override
    public final void attachChild(PoolableNode template)
    {
        Actor a = (Actor) template;
        // Animation indices
        idleAnim = a.idleAnim;
        walkAnim = a.walkAnim;
        attackAnim = a.attackAnim;
        hurtAnim = a.hurtAnim;
        copyBase(a);
    }

    @Override
    public final PoolableNode createNode()
    {
        return new Actor();
    }

    @Override
    public final PoolableNode copy()
    {
        return obtainWith(template, this);
    }

    public final boolean routeContains(int cell)
    {
        // Called for its side effect, which brings output up to date before the lookup.
        getOutput();
        return output.indexOf(cell) != -1;
    }

    public final void setup(int tx, int ty, int color, int walkerMesh)
    {
        // Converts tile coordinates to the tile centre in 16.16 fixed point with 60-pixel tiles;
        // tile (2, 1) gives x = 150 << 16 and y = 90 << 16.
        actions.setPosition((tx * 60 + 30) << 16,
            (ty * 60 + 30) << 16);
        mode = 1;
        playAnim(idleAnim);
        // A pendingTick of 0 makes the first update() after tick 0 load the route.
        lastTick = pendingTick = 0;
        nextEvent = GameActivity.tick + 80;
        this.walkerMesh = walkerMesh;
        // Show the route overlay
        routeMarkers.visible = true;
        // Only the low 24 bits of color are kept, so any alpha byte passed in is dropped.
        routeMarkers.color = 0xFFFFFF & color;
        routeMarkers.batch.setAnimation(48);
        routeMarkers.spriteFrame = FrameTable.get(48).getFrame(0);
    }

    public final void beginAttack()
    {
        mode = 3;
        playAnim(attackAnim);
    }

    public final boolean isDone()
    {
        return pendingTick == Integer.MAX_VALUE;
    }

    @Override
    public final void onWaveEnd()
    {
        nextEvent = GameActivity.tick + 80;
        routeMarkers.visible = true;
    }

    @Override
    public final void onWaveStart()
    {
        // During a wave, path walkers stop. onWaveEnd() resumes them 80 ticks later.
        nextEvent = Integer.MAX_VALUE;
        lastTick = GameActivity.tick;
        routeMarkers.visible = false;
    }

    @Override
    public final void update()
    {
        // If a movement occurred since the last cycle, reprocess the level route
        if (GameActivity.tick > pendingTick)
        {
            syncState();
        }
        // Start a path walker every 80 ticks
        if (GameActivity.tick > nextEvent)
        {
            // Stepping from the old deadline keeps an even 80-tick spacing; with nextEvent 180, a
            // walker starts at tick 181 and the next one at tick 261.
            nextEvent += 80;
            PathWalker ps = PathWalker.instance();
            ps.start(this, walkerMesh);
            GameActivity.instance.addEntityAtTail(ps);
        }
        if (actions.advance())
        {
            return;
        }
        // Choose the next animation for the current mode
        MeshPart ss = actions.frameSet;
        int next;
        switch (mode)
        {
        case 1:
            next = idleAnim;
            break;
        case 3:
            if (ss.partIndex == idleAnim)
            {
                next = attackAnim;
                break;
            }
            mode = 2;
            // fall through
        case 2:
            next = walkAnim;
            break;
        case 4:
            if (ss.partIndex == walkAnim)
            {
                next = hurtAnim;
                break;
            }
            mode = 1;
            playAnim(idleAnim);
            return;
        default:
            return;
        }
        playAnim(next);
    }

    @Override
    public final void render()
    {
        // Display the route markers
        if (routeMarkers.visible)
        {
            GameActivity.queueDraw(routeMarkers, 0);
        }
        if (actions.isOnScreen())
        {
            GameActivity.queueDraw(actions, 0);
        }
    }
}
