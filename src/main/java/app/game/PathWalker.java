/*
 * start places the walker at the centre of the route's first cell in 16.16 fixed point and aims it
 * at the second point. Each update moves it speed units further along the current segment,
 * interpolating linearly from the segment's start, and turns to the next point when another step
 * would pass the end. render skips the walker when it is outside the scrolled view and otherwise
 * queues it on layer 3.
 */
package app.game;

import app.route.Route;
import mojo.FixedTrig;
import mojo.PoolableNode;
import mojo.geom.Rects;

/**
 * Moves a sprite along an actor's route at a fixed speed, one point per segment. It removes itself
 * at the end, on expiry, or when a wave starts.
 */
public final class PathWalker extends Entity {
    private static PathWalker prototype = new PathWalker();
    private Actor actor;
    /**
     * Position in 16.16 fixed point world pixels.
     */
    private int posX;
    private int posY;
    private int speed;
    private Route route;
    private int pointCount;
    /**
     * Index in route.points of the point being walked toward.
     */
    private int segment;
    private int segStartX;
    private int segStartY;
    private int dx;
    private int dy;
    /**
     * Distance walked along the segment and its total length, both in 16.16.
     */
    private int segProgress;
    private int segLength;
    private int mapWidth;
    private final Animator sprite;

    public PathWalker() {
        super();
        sprite = new Animator();
    }

    public static PathWalker instance() {
        return (PathWalker) prototype.obtain();
    }

    /**
     * Starts a segment from the current position, not from the previous point's centre, toward the
     * centre of the cell at index.
     */
    private void startSegment(int index) {
        int x = index % mapWidth;
        int y = index / mapWidth;
        int px = x * 60 + 30 << 16;
        int py = y * 60 + 30 << 16;
        int length = FixedTrig.hypot(px - posX, py - posY);
        segProgress = 0;
        segLength = length;
        int startX = segStartX = posX;
        int startY = segStartY = posY;
        dx = px - startX;
        dy = py - startY;
    }

    public final void start(Actor actor, int meshId) {
        this.actor = actor;
        mapWidth = GameActivity.level.width;
        // 16.16 fixed point distance per tick
        speed = 209715;
        Route route = actor.getOutput();
        int first = route.points[0];
        int x = first % mapWidth;
        int y = first / mapWidth;
        posX = x * 60 + 30 << 16;
        posY = y * 60 + 30 << 16;
        this.route = route;
        pointCount = route.count;
        // Point 1 is read directly, so the route must hold at least two points.
        segment = 1;
        startSegment(route.points[segment]);
        Animator sprite = this.sprite;
        sprite.visible = true;
        sprite.setPosition(posX, posY);
        sprite.setFrameSet(meshId);
        sprite.setSpeed(0);
    }

    @Override
    public final void attachChild(PoolableNode other) {
        copyBase((PathWalker) other);
    }

    @Override
    public final void update() {
        boolean finished = false;
        // Expiry or a running wave ends the walk, wherever the walker is.
        if (actor.lastTick > addedTick || GameActivity.instance.isWaveRunning()) {
            finished = true;
        } else {
            int segment = this.segment;
            int pointCount = this.pointCount;
            if (segment >= pointCount) {
                finished = true;
            } else {
                int speed = this.speed;
                int next = segProgress + speed;
                // The product is taken in long: a 60-pixel dx is 3932160 in 16.16, and multiplied
                // by a progress of 209715 it is far past the int range.
                long progressL = next;
                int length = segLength;
                posX = segStartX + (int) (dx * progressL / length);
                posY = segStartY + (int) (dy * progressL / length);
                // The walker moves on once the following step would pass the end, so it may turn a
                // little short of a point, and the next segment starts from there.
                if (speed + next <= length) {
                    segProgress = next;
                } else {
                    segment++;
                    this.segment = segment;
                    if (segment < pointCount) {
                        startSegment(route.points[segment]);
                    } else {
                        finished = true;
                    }
                }
            }
        }
        if (!finished) {
            Animator sprite = this.sprite;
            sprite.advance();
            sprite.setPosition(posX, posY);
            // Bounds are refreshed from the moved sprite for the overlap test in render.
            updateBounds(sprite);
        } else {
            GameActivity.instance.removeEntity(this);
        }
    }

    @Override
    public final void render() {
        boolean onScreen;
        if (!sprite.visible) {
            onScreen = false;
        } else {
            // Scroll offsets are 16.16, so they are shifted down to whole pixels before the
            // overlap test.
            int viewX = GameActivity.scrollX >> 16;
            int viewY = GameActivity.scrollY >> 16;
            onScreen = Rects.overlaps(left, top, right, bottom, viewX, viewY,
                    viewX + GameActivity.viewWidth, viewY + GameActivity.viewHeight);
        }
        if (!onScreen)
            return;
        GameActivity.queueDraw(sprite, 3);
    }

    @Override
    public final PoolableNode createNode() {
        return new PathWalker();
    }

    @Override
    public final PoolableNode copy() {
        return obtainWith(prototype, this);
    }
}
