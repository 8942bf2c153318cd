/*
 * An enemy unit that walks a grid route, takes damage and status effects, dies with rewards and
 * can spawn child units. readFrom fills a template. copy or handleEvent obtains a pooled instance
 * from the template, and attachChild copies the template's fields into it. launchTo then places
 * the unit, scales its speed and health, resets its timers and enters state 3. update is a state
 * machine: state 3 grows the body in, state 1 moves along segments prepared by beginSegment, and
 * state 4 runs a death timeline and then removes the unit. takeHit reduces health and calls finish
 * at zero, which hands out score and gold and ends the unit.
 */
package app.game;

import mojo.DataReader;
import mojo.FixedTrig;
import mojo.MeshPart;
import mojo.PoolableNode;
import mojo.geom.Path;
import mojo.geom.Rects;
import mojo.geom.Sampler;
import mojo.util.MathUtil;

public final class Unit2 extends Entity {
    public static boolean showPath;
    /**
     * Template passed to obtainWith in copy and in handleEvent.
     */
    static Unit2 prototype = new Unit2();
    /**
     * Set to GameActivity.tick at the start of each update.
     */
    static int lastTick;
    public String name;
    public String description;
    /**
     * Bit set built in readFrom, one bit per byte read. Bit 512 forces direction 1 and a zero exit
     * offset. The whole set is also the starting modifiers for damage scaling.
     */
    private int flags;
    int livesTaken;
    private int maxHealth;
    private int regenRate;
    /**
     * 16.16 height; effects, messages and the stun icon are drawn this far above posY.
     */
    int elevation;
    private int offsetY;
    int faction;
    /**
     * 16.16, where 65536 means 100%.
     */
    int scale;
    int baseSpeed;
    private int direction;
    private int sway;
    /**
     * 3 is growing in, 1 is walking, 2 is finished and guards finish against running twice, and 4
     * is playing the death timeline.
     */
    private int state;
    short[] animIds;
    private final Animator body = new Animator();
    private final Animator stunAnim = new Animator();
    private final Animator effectAnim = new Animator();
    private final ItemSprite healthIcon = new ItemSprite();
    private final Path tempMesh = new Path();
    /**
     * 16.16 world position.
     */
    int posX;
    int posY;
    private int score;
    private int gold;
    /**
     * Grid width, used to turn a cell index into column and row.
     */
    private int columns;
    private short[] frames;
    private int escapeFrame;
    private int lastHitTime;
    /** While {@code tick < slowUntil} the unit moves at 25% speed. */
    private int slowUntil;
    /** While {@code tick < freezeUntil} incoming damage is computed with the 0x40 modifier. */
    private int freezeUntil;
    /** While {@code tick < burnUntil} the unit takes damage of type 22 each tick. */
    private int burnUntil;
    /** While {@code tick < poisonUntil} the unit takes damage of type 21 each tick. */
    private int poisonUntil;
    int lastEventTime;
    private int moveSpeed;
    int lastPickedTick;
    private Timeline deathTimeline;
    /**
     * While above zero, hits reduce this value instead of health.
     */
    private int stunTimer;
    private int health;
    private app.route.Route route;
    private int routeLength;
    private int routeIndex;
    private int startX;
    private int startY;
    private int deltaX;
    private int deltaY;
    /**
     * Both are 16.16 distances along the current segment.
     */
    private int distanceTravelled;
    private int totalDistance;
    private int speedScale;
    private int healthScale;
    private Timeline runningTimeline;
    private int hitEffectUntil;
    public Unit2() {
    }

    /**
     * Transitions the soldier into the dying state.
     *
     * @param deathFrame       Index into the soldier's frame table to play on death.
     * @param collectResources If true, the escape frame override is used and no death timeline
     *                         plays.
     */
    private void finish(int deathFrame, boolean collectResources) {
        // A unit that has already finished must not pay out its rewards or be removed a second
        // time.
        if (state == 2) return;
        state = 2;
        setCollisionMask(0, 0);
        // Random message offset in randomRange(-205888, 205888), or zero when flag 512 is set.
        int exitOffset = ((flags & 512) != 0) ? 0 : MathUtil.randomRange(-205888, 205888);
        // Clamps deathFrame to the last entry of the frames table.
        int frameIdx = Math.min(deathFrame, frames.length - 1);
        int animFrame = frames[frameIdx];
        if (collectResources && escapeFrame != -1) {
            animFrame = escapeFrame;
        }
        MessageSprite msg = MessageSprite.create(animFrame, posX, posY - elevation, exitOffset);
        // The message sprite's scale is set only for units larger than 100%.
        if (scale > 65536) msg.sprite.setScale(scale);
        GameActivity.playSound(body);
        dispatchEvent(10, null);
        GameActivity.instance.addScoreAndGold(score, gold);
        // Pays gold to the nearest placed static unit while posX and posY still hold the death
        // position.
        rewardNearest();
        // An escape, or a unit with no death timeline, is removed at once; otherwise state 4 keeps
        // it until the timeline ends.
        if (!collectResources && deathTimeline != null) {
            startDeathTimeline();
        } else {
            GameActivity.instance.removeEntity(this);
        }
    }

    /**
     * hitEffectUntil is always pushed forward, but the animation restarts only when the part
     * changes, so reapplying the same effect does not reset it.
     */
    private void playSpriteAnim(int anim, int duration) {
        hitEffectUntil = GameActivity.tick + duration;
        MeshPart part = MeshPart.getPart(anim);
        if (effectAnim.frameSet != part) {
            effectAnim.frameSet = part;
            effectAnim.setSpeed(0);
        }
    }

    private void playAnim(int frame) {
        body.setFrameSet(frame);
        // setSpeed(1) plays each frame for one tick and ends after one pass, so advanceIdleAnim
        // then picks a new idle animation.
        body.setSpeed(1);
    }

    /**
     * Initialises {@link #startX}/{@link #startY}/{@link #deltaX}/{@link #deltaY} for the
     * given route segment, applying the random lateral offset from {@link #sway}.
     */
    private void beginSegment(int segIdx) {
        // Targets the centre of a 60 px cell in 16.16. Example: cell 23 with 10 columns gives
        // column 3, row 2, so x is 210 << 16 and y is 150 << 16.
        int targetGridX = segIdx % columns;
        int targetGridY = segIdx / columns;
        int newLeft = targetGridX * 60 + 30 << 16;
        int newTop = targetGridY * 60 + 30 << 16;
        // Moves the target sideways by r percent of the segment, using the vector perpendicular to
        // it. Flipping sway's sign makes successive segments zigzag. Example: dx of 60 px, dy of 0
        // and r of 10 move the target 6 px in y.
        if (sway != 0) {
            int dx = newLeft - posX;
            int dy = -(newTop - posY);
            int r = MathUtil.randomRange(sway / 2, sway);
            newLeft += dy * r / 100;
            newTop += r * dx / 100;
            sway = -sway;
        }
        // totalDistance is the length of the displaced segment, measured from the current
        // position.
        int dist = FixedTrig.hypot(newLeft - posX, newTop - posY);
        distanceTravelled = 0;
        totalDistance = dist;
        startX = posX;
        startY = posY;
        deltaX = newLeft - startX;
        deltaY = newTop - startY;
    }

    private void advanceIdleAnim() {
        // When the one-pass body animation ends, a random entry of animIds is played next.
        if (!body.advance()) {
            int idleIndex = MathUtil.random() % animIds.length;
            playAnim(animIds[idleIndex]);
        }
        stunAnim.advance();
    }

    private void startDeathTimeline() {
        state = 4;
        body.visible = false;
        // Runs a private copy of the template's timeline, so the shared deathTimeline is never
        // advanced.
        runningTimeline = (Timeline) Timeline.obtainWith(Timeline.prototype, deathTimeline);
        runningTimeline.restartAt(GameActivity.tick);
    }

    private void updateHealthDigit() {
        // Maps health to a digit from 0 to 9, in whole units. Example: 35 of 100 gives 3, and full
        // health gives 10, which is capped at 9.
        int ratio = (health >> 16) * 10 / (maxHealth >> 16);
        int digit = Math.min(ratio, 9);
        healthIcon.shapeFrame = digit;
    }

    private void rewardNearest() {
        Level grid = GameActivity.level;
        int gridX = (posX >> 16) / 60;
        int gridY = (posY >> 16) / 60;
        // Searches the 3×3 block of cells around the unit, clamped to the grid's edges.
        int minX = Math.max(gridX - 1, 0);
        int minY = Math.max(gridY - 1, 0);
        int maxX = Math.min(gridX + 1, grid.width - 1);
        int maxY = Math.min(gridY + 1, grid.height - 1);
        int bestDist = Integer.MAX_VALUE;
        Unit nearest = null;
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                int idx = y * columns + x;
                Unit cell = grid.unitAt(idx);
                if (cell != null && cell.isPlaced() && cell.isStatic()) {
                    int cdx = (posX - cell.fixedX) >> 16;
                    int cdy = ((posY - elevation) - cell.fixedY) >> 16;
                    // Squared pixel distance, measured from the elevated point; when distances
                    // tie, the first cell found is kept.
                    int cd = cdx * cdx + cdy * cdy;
                    if (cd < bestDist) {
                        bestDist = cd;
                        nearest = cell;
                    }
                }
            }
        }
        if (nearest != null) {
            nearest.earn(gold);
        }
    }

    public final mojo.MeshPart getIdleFrame() {
        return MeshPart.getPart(animIds[0]);
    }

    public final void addBurn(int duration) {
        // Extends the burn but never shortens it; the visual effect runs for the time that
        // remains.
        burnUntil = Math.max(burnUntil, GameActivity.tick + duration);
        int remaining = burnUntil - GameActivity.tick;
        playSpriteAnim(123, remaining);
    }

    public final void takeHit(int damageType, int amount) {
        if (stunTimer > 0) {
            // A stunned unit takes the hit on its stun timer, scaled with modifier 32, and its
            // health is untouched.
            int hit = Upgrades.scaleValue(damageType, amount, 32);
            stunTimer = Math.max(stunTimer - hit, 0);
            if (stunTimer == 0) {
                stunAnim.visible = false;
            }
        } else {
            // Damage modifiers start from the template flags. Bit 64 is added while frozen, 128
            // within one tick of lastEventTime, and 256 when this tick equals lastPickedTick.
            int modifiers = flags;
            if (GameActivity.tick < freezeUntil) {
                modifiers |= 64;
            }
            if (Math.abs(GameActivity.tick - lastEventTime) < 2) {
                modifiers |= 128;
            }
            if (GameActivity.tick == lastPickedTick) {
                modifiers |= 256;
            }
            int damage = Upgrades.scaleValue(damageType, amount, modifiers);
            // A hit scaled to zero does nothing, not even update lastHitTime.
            if (damage == 0) {
                return;
            }
            // lastHitTime moves at most once every 10 ticks. It drives the 20-tick scale pulse in
            // update and pauses regeneration.
            if (Upgrades.isEnabled(damageType) && GameActivity.tick - lastHitTime > 10) {
                lastHitTime = GameActivity.tick;
            }
            health = Math.max(health - damage, 0);
            boolean collectResources;
            if (health == 0) {
                // Type 24 is the damage update applies on the route's last segment; it makes
                // finish use escapeFrame and skip the death timeline.
                if (damageType == 24) {
                    collectResources = true;
                } else {
                    collectResources = false;
                }
                finish(Upgrades.getLevel(damageType), collectResources);
            } else {
                updateHealthDigit();
                healthIcon.visible = true;
            }
        }
    }

    public final void addPoison(int duration) {
        poisonUntil = Math.max(poisonUntil, GameActivity.tick + duration);
        int remaining = poisonUntil - GameActivity.tick;
        playSpriteAnim(121, remaining);
    }

    public final void addSlow(int duration) {
        // The message appears only when the unit was not already slowed; the duration can only
        // grow.
        if (GameActivity.tick > slowUntil) {
            int offsetX = MathUtil.random() % 205889;
            MessageSprite.create(162, posX, posY - elevation, offsetX);
        }
        slowUntil = Math.max(slowUntil, GameActivity.tick + duration);
    }

    public final void addFreeze(int duration) {
        if (GameActivity.tick > freezeUntil) {
            int offsetX = MathUtil.random() % 205889;
            MessageSprite.create(165, posX, posY - elevation, offsetX);
        }
        freezeUntil = Math.max(freezeUntil, GameActivity.tick + duration);
        int remaining = freezeUntil - GameActivity.tick;
        playSpriteAnim(159, remaining);
    }

    /**
     * Must run once per copy obtained from a template, because maxHealth and regenRate are scaled
     * in place and a second call would compound them. routeIndex must be a valid index into
     * route.points.
     */
    public final void launchTo(int posX, int posY,
                               app.route.Route route, int routeIndex, int speedScale, int healthScale, int stun, int score, int gold, int direction) {
        if ((flags & 512) != 0)
            direction = 1;
        this.score = score;
        this.gold = gold;
        this.direction = direction;
        this.speedScale = speedScale;
        this.healthScale = healthScale;
        this.posX = posX;
        this.posY = posY;
        columns = GameActivity.level.width;
        moveSpeed = FixedTrig.multiply(speedScale, baseSpeed);
        this.route = route;
        routeLength = route.count;
        // randomRange returning 0 flips sway's sign and returning 1 keeps it, so each unit starts
        // its zigzag on a random side.
        sway *= MathUtil.randomRange(0, 1) * 2 - 1;
        this.routeIndex = routeIndex;
        beginSegment(route.points[routeIndex]);
        active = true;
        setCollisionMask(2, 0);
        // The body starts at 2048/65536, which is 1/32 of the unit's scale; state 3 then ramps it
        // up to full size.
        int baseScale = FixedTrig.multiply(2048, scale);
        this.body.setScale(direction * baseScale, baseScale);
        this.body.setPosition(this.posX, this.posY);
        this.body.visible = true;
        // Because stop makes the next advance return false, advanceIdleAnim picks a random idle
        // animation straight away.
        this.body.stop();
        advanceIdleAnim();
        stunTimer = stun;
        stunAnim.setTime(1);
        stunAnim.setFrameSet(117);
        stunAnim.stop();
        stunAnim.setVisible(false);
        if (stun > 0) {
            stunAnim.setVisible(true);
            stunAnim.setSpeed(0);
            stunAnim.setScale(body.scaleX, body.scaleY);
            stunAnim.setPosition(this.posX, this.posY);
        }
        this.maxHealth = FixedTrig.multiply(this.maxHealth, healthScale);
        // regenRate is a 16.16 percentage of maxHealth, spread over 30 ticks. Example: 5% of 100
        // health heals 5/30 of a point per tick.
        this.regenRate = FixedTrig.multiply(this.maxHealth, this.regenRate) / 30;
        health = this.maxHealth;
        healthIcon.setTime(0);
        healthIcon.shape = MeshPart.getPart(46);
        healthIcon.setScale(scale * 2);
        // The health digit starts at 9 and stays hidden until the first damaging hit.
        healthIcon.shapeFrame = 9;
        healthIcon.visible = false;
        effectAnim.setScale(scale);
        state = 3;
        // Setting these to -1 means no effect is active and timeSinceHit starts large.
        lastHitTime = -1;
        burnUntil = -1;
        poisonUntil = -1;
        slowUntil = -1;
        freezeUntil = -1;
        hitEffectUntil = -1;
        lastPickedTick = -1;
        lastEventTime = -1;
    }

    @Override
    public final void readFrom(DataReader in) {
        name = NLS(in.readString());
        description = NLS(in.readString());
        // Whole health points are converted to 16.16.
        this.maxHealth = in.readInt() << 16;
        // Each optional field is a flag followed by its value. The read order must match the data
        // stream.
        // Percent becomes 16.16, as for scale below.
        this.regenRate = (in.readFlag()) ? (in.readShort() << 16) / 100 : 0;
        this.livesTaken = (in.readFlag()) ? in.readByte() : 1;
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            // Each byte sets one bit of flags, so a repeated byte has no further effect.
            this.flags |= 1 << in.readByte();
        }
        this.baseSpeed = in.readShort();
        this.sway = (in.readFlag()) ? in.readInt() : 0;
        this.scale = 65536;
        if (in.readFlag()) {
            // A percentage is converted to 16.16. Example: 150 gives 98304.
            this.scale = (in.readInt() << 16) / 100;
        }
        this.faction = (in.readFlag()) ? in.readByte() : 0;
        this.elevation = in.readByte() << 16;
        this.offsetY = in.readByte() << 16;
        this.animIds = in.readShortArray();
        this.frames = in.readShortArray();
        // 149 is the escape frame used when the data gives none.
        this.escapeFrame = (in.readFlag()) ? in.readInt() : 149;
        if (in.readFlag()) {
            deathTimeline = new Timeline();
            deathTimeline.readFrom(in);
        }
    }

    @Override
    public final void attachChild(PoolableNode node) {
        Unit2 t = (Unit2) node;
        name = t.name;
        description = t.description;
        maxHealth = t.maxHealth;
        regenRate = t.regenRate;
        livesTaken = t.livesTaken;
        flags = t.flags;
        baseSpeed = t.baseSpeed;
        sway = t.sway;
        scale = t.scale;
        elevation = t.elevation;
        offsetY = t.offsetY;
        faction = t.faction;
        // Arrays and deathTimeline are shared references with the template, so they must not be
        // modified.
        animIds = t.animIds;
        frames = t.frames;
        escapeFrame = t.escapeFrame;
        deathTimeline = t.deathTimeline;
        super.copyBase(t);
    }

    public final int getLastCell() {
        // Requires a route with at least one point.
        return route.points[routeLength - 1];
    }

    @Override
    public final void reset() {
        super.reset();
    }

    @Override
    public final void update() {
        Unit2.lastTick = GameActivity.tick;
        switch (state) {
            case 1:
                boolean arrived = false;
                if (routeIndex < routeLength) {
                    int effectiveSpeed = moveSpeed;
                    if (GameActivity.tick < slowUntil) {
                        // Integer arithmetic, so a speed of 6 becomes 1.
                        effectiveSpeed = effectiveSpeed * 25 / 100;
                    }
                    int newDistance = distanceTravelled + effectiveSpeed;
                    // The multiplication is done in long, because a 16.16 delta times a 16.16
                    // distance overflows int.
                    posX = startX + (int) ((long) deltaX * newDistance / totalDistance);
                    posY = startY + (int) ((long) deltaY * newDistance / totalDistance);
                    // When the next step would overshoot the segment's end, the unit moves to the
                    // next segment, which starts from its current position.
                    if (newDistance + effectiveSpeed <= totalDistance) {
                        distanceTravelled = newDistance;
                    } else {
                        routeIndex++;
                        if (routeIndex >= routeLength) {
                            arrived = true;
                        } else {
                            beginSegment(route.points[routeIndex]);
                        }
                    }
                } else {
                    arrived = true;
                }
                if (arrived) {
                    GameActivity.instance.onUnitEscaped(this, livesTaken);
                    finish(1, true);
                } else if (routeIndex == routeLength - 1) {
                    // Zeroes score and gold, so resources and the hit effect in finish receive 0.
                    score = 0;
                    gold = 0;
                    takeHit(24, 16384);
                    if (state == 2) {
                        GameActivity.instance.onUnitEscaped(this, livesTaken);
                    }
                }
            // Case 1 has no break and falls through here, so walking units still reach the shared
            // animation code below.
            case 2:
            default:
                break;
            case 3:
                // Ramps from 2048 to 65536 over 10 ticks counted from addedTick; once full size is
                // reached, the unit starts walking.
                int progress = MathUtil.ramp(2048, 65536, GameActivity.tick - addedTick, 10);
                if (progress >= 65536) {
                    progress = 65536;
                    state = 1;
                }
                int scale = FixedTrig.multiply(this.scale, progress);
                body.setScale(direction * scale, scale);
                stunAnim.setScale(body.scaleX, body.scaleY);
                break;
            case 4:
                // The return skips the animation, hit-effect and bounds updates while the timeline
                // plays.
                boolean isDone = runningTimeline.tryAdvance(GameActivity.tick, this);
                if (isDone) {
                    runningTimeline.recycle();
                    runningTimeline = null;
                    GameActivity.instance.removeEntity(this);
                }
                return;
        }
        advanceIdleAnim();
        body.setPosition(posX, posY);
        int timeSinceHit = GameActivity.tick - lastHitTime;
        if (timeSinceHit < 20) {
            // For 20 ticks after a hit, the body's scale is taken from the sampler at index 7 of
            // the pool.
            int[] scaleValues = ((Sampler) PoolableNode.pool[7]).sample(timeSinceHit);
            int v0 = FixedTrig.multiply(scale, scaleValues[0]);
            body.setScale(direction * v0, v0);
        }
        if (GameActivity.tick < burnUntil) {
            // Burn and poison damage land every tick and can finish the unit partway through this
            // update.
            takeHit(22, 36045);
        }
        if (GameActivity.tick < poisonUntil) {
            takeHit(21, 20972);
        }
        // Regeneration waits until at least 2 ticks after the last hit.
        if (regenRate > 0 && health < maxHealth && timeSinceHit > 1) {
            health = Math.min(health + regenRate, maxHealth);
            updateHealthDigit();
        }
        updateBounds(body);
    }

    public final int getRemainingPathLength() {
        int segmentsLeft = routeLength - (routeIndex + 1);
        // Example: routeLength 5, routeIndex 2 and 60 pixels walked on the segment give 2 * 64 + 4
        // = 132.
        return segmentsLeft * 64 + (64 - (distanceTravelled >> 16));
    }

    @Override
    public final void initBounds() {
        updateBounds(body);
    }

    @Override
    protected final Path buildMesh() {
        // tempMesh is reused on every call; getMesh caches the result once per frame stamp.
        body.buildMesh(tempMesh);
        return tempMesh;
    }

    public final boolean isDead() {
        return health <= 0;
    }

    @Override
    public final void render() {
        boolean isVisible = false;
        if (body.visible) {
            // The pixel bounds written by updateBounds are tested against the view in pixels.
            int viewLeft = GameActivity.scrollX >> 16;
            int viewTop = GameActivity.scrollY >> 16;
            isVisible = Rects.overlaps(left, top, right, bottom, viewLeft, viewTop,
                    viewLeft + GameActivity.viewWidth, viewTop + GameActivity.viewHeight);
        }
        if (!isVisible) return;
        GameActivity.queueDraw(body, 4);
        if (GameActivity.tick < hitEffectUntil) {
            // The effect animation advances only while it is drawn, so it pauses whenever the unit
            // is off screen.
            effectAnim.advance();
            effectAnim.setPosition(posX, posY - elevation);
            GameActivity.queueDraw(effectAnim, 5);
        }
        if (healthIcon.visible) {
            healthIcon.setPosition(posX, posY - offsetY);
            GameActivity.queueDraw(healthIcon, 5);
        }
        if (stunAnim.visible) {
            stunAnim.setPosition(posX, posY - elevation);
            GameActivity.queueDraw(stunAnim, 5);
        }
    }

    @Override
    public final PoolableNode createNode() {
        return new Unit2();
    }

    @Override
    public final PoolableNode copy() {
        return PoolableNode.obtainWith(Unit2.prototype, this);
    }

    @Override
    public final void handleEvent(int eventType, Object source, Object data) {
        // data must be a Step, because it is cast without a check.
        Step step = (Step) data;
        // Children appear within ±|sway| pixels, converted to 16.16.
        int spread = Math.abs(sway) << 16;
        int ox = MathUtil.randomRange(-spread, spread);
        int oy = MathUtil.randomRange(-spread, spread);
        int newSpeedScale = FixedTrig.multiply(speedScale, step.speedScale);
        int newHealthScale = FixedTrig.multiply(healthScale, step.healthScale);
        // The child is built from the step's target template, not from this unit.
        Unit2 t = (Unit2) PoolableNode.obtainWith(prototype, step.target);
        // Each child continues from this unit's current route segment. Speed and health are scaled
        // by the step.
        t.launchTo(posX + ox, posY + oy, route, routeIndex, newSpeedScale, newHealthScale, step.phase, step.score, step.gold, 1);
        GameActivity.instance.addEntityAtTail(t);
    }
}
