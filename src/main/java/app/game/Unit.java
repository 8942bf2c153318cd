/*
 * Models a placed unit driven by a per-tick state machine in update, keyed on mode: grow in (1),
 * shrink and remove (2), hold (3), search and idle (4), track and fire at a target (5), fire
 * without a target (6), static idle animation (7), reload (8), ready (9), turn toward the goal
 * (10) and launch (11). readFrom or attachChild load the definition, placeAt resets the state and
 * starts the grow-in, and build picks the working mode from the flag bits. startFiring and
 * stopFiring set frame ranges on the mover, while fireEvents spawns projectiles from the current
 * stage's fire point rows. findNearestTarget picks targets using a static scratch list shared by
 * every unit.
 */
package app.game;

import mojo.FrameTable;
import mojo.ArrayUtils;
import mojo.DataReader;
import mojo.FixedTrig;
import mojo.PoolableNode;
import mojo.TextBuilder;
import mojo.geom.FixedMatrix;
import mojo.geom.Point2;
import mojo.screen.TextItem;
import mojo.util.MathUtil;
import mojo.util.ObjectList;

public final class Unit extends Entity {
    /**
     * Shared by all units. findNearestTarget fills it and clears it before returning, so it holds
     * nothing between calls.
     */
    private static ObjectList candidateList = new ObjectList(16);
    /**
     * The body sprite. Its transform also places fire points in getFirePoint.
     */
    private Animator mover = new Animator();
    /**
     * Marks the grid cell in gridIndex. It is drawn at layer 5 only while a cell is assigned, and
     * syncPosition aims at its position.
     */
    private Animator goalMover = new Animator();
    /**
     * Bits OR'd in by readFrom. Usage here: 4 keeps the aim fixed, 8 aims at a grid cell, 16 fires
     * without a target, 32 avoids targets already hit this tick, 64, 128 and 256 mark spells, hubs
     * and static units, and 512 ranks targets by remaining path length.
     */
    private int flags;
    int extraFlags;
    int mode;
    private int layer;
    /**
     * Angles are 16.16 fixed-point radians, as the conversion in wanderTurn shows.
     */
    private int angle;
    private int targetAngle;
    /**
     * Zero outside mode 5. On entering mode 5 it takes the stage's turnLimit, and updateChase
     * cancels the burst while turnDelta exceeds it.
     */
    private int turnLimit;
    int stageIndex;
    private int stepCount;
    /**
     * fixedX and fixedY hold the cell centre in 16.16 fixed point.
     */
    int fixedX;
    int fixedY;
    private int effectId;
    int wavesSeen;
    private int lastSoundTick;
    private int turnDelta;
    /**
     * 0 means not firing, 1 winding up and 2 active. isFiring is true only for 2.
     */
    private int firePhase;
    private int phaseStartTick;
    private int stepStartTick;
    /**
     * Reload counter from 0 up to the stage's reload, used in modes 8 and 11 and read by
     * getProgress.
     */
    int progress;
    private int retryTick;
    private int nextCheckTick;
    /**
     * Scale in 16.16, ranging from 2048 (1/32) to 65536 (full size).
     */
    private int zoom;
    Unit2 target;
    Indicator indicator;
    ObjectDef currentStage;
    int aimX;
    int aimY;
    int gridIndex;
    public int index;
    public short icon;
    public int hotkey;
    public String name;
    public String description;
    public ObjectDef[] stages;
    
    /**
     * Template passed to obtainWith by copy.
     */
    static Unit prototype = new Unit();

    /**
     * Sums price for stages 0 through stageIndex inclusive. For example, stageIndex 1 with
     * prices 10 and 20 gives 30.
     */
    private int totalPrice() {
        int i = this.stageIndex + 1;
        int sum = 0;
        for(int j = 0; i > j; j++)
            sum += this.stages[j].price;

        return sum;
    }

    /**
     * Turns angle toward targetAngle by at most turnRate per tick. turnDelta keeps the whole
     * remaining difference from before the step, so it reaches 0 only on the tick after the goal
     * is met. For example, diff 5000 with turnRate 2000 moves the angle by 2000 and leaves
     * turnDelta at 5000.
     */
    private void advanceMover() {
        // A stage with turnRate 0 never turns, and scheduleRetry also never lets it wander.
        int turnRate = this.currentStage.turnRate;
        if(turnRate == 0)
            return;
        int current = this.angle;
        int goal = this.targetAngle;
        if(current == goal) {
            this.turnDelta = 0;
            return;
        }
        int diff = MathUtil.angleDiff(current, goal);
        int maxStep = MathUtil.clamp(diff, -turnRate, turnRate);
        this.turnDelta = diff;
        this.angle = current + maxStep;
        this.mover.setAngle(this.angle);
        // Snaps to the goal when angleDiff reports no difference even though the raw values
        // differ.
        if(diff == 0)
            this.angle = this.targetAngle;
    }

    /**
     * Once retryTick has passed, a unit still turning waits another 15 to 100 ticks, and a unit at
     * its goal picks a random new heading. retryTick is left unchanged after that pick, so the
     * next call takes the waiting branch.
     */
    private void wanderTurn() {
        int now = GameActivity.tick;
        if(now <= this.retryTick)
            return;
        if(this.angle != this.targetAngle) {
            int delta = MathUtil.randomRange(15, 100);
            this.retryTick = GameActivity.tick + delta;
            return;
        } else {
            int rnd = MathUtil.randomRange(-180, 180);
            // degrees to fixed-point radians (205888 is pi in 16.16)
            this.targetAngle = rnd * 205888 / 180;
            return;
        }
    }

    private int headingTo(int x, int y) {
        int dx = x - this.fixedX;
        int dy = y - this.fixedY;
        return FixedTrig.atan2(dy, dx);
    }

    private boolean isInRange(int x, int y, int minRange, int maxRange) {
        // Shifting to whole pixels before squaring keeps the products from overflowing. Both
        // bounds are strict here, whereas findNearestTarget accepts the exact edges, so a target
        // at exactly maxRange can be picked but then fails this test.
        int dx = (x - this.fixedX) >> 16, dy = (y - this.fixedY) >> 16;
        int d = dx * dx + dy * dy;
        return d > minRange * minRange && maxRange * maxRange > d;
    }

    /**
     * Shots happen only while a wave runs. A burst allows burstSize steps back to back, then waits
     * reload ticks from the last step's start. For example, burstSize 3 and reload 40 gives three
     * steps, then 40 ticks after the third begins.
     */
    private boolean isReadyToFire() {
        if(!GameActivity.instance.isWaveRunning())
            return false;
        if(this.currentStage.burstSize > this.stepCount)
            return true;
        int t = GameActivity.tick - this.stepStartTick;
        if(t < this.currentStage.reload)
            return false;
        // Starts a new burst. The caller's startFiring then counts the first step.
        this.stepCount = 0;
        return true;
    }

    /**
     * Always ends with firePhase 0. If a windup or active phase was running and the stage has
     * recovery frames, the recovery range is queued, and otherwise the mover is left stopped.
     */
    private void stopFiring() {
        this.mover.stop();
        if(this.firePhase != 0)
            if(this.currentStage.recoveryFrames > 0) {
                this.firePhase = 0;
                // The frame layout is windup [0, windupFrames), active [windupFrames,
                // windupFrames+activeFrames), then recoveryFrames recovery. With 4, 6 and 3,
                // recovery plays frames 10 to 12.
                int start = this.currentStage.windupFrames + this.currentStage.activeFrames;
                this.mover.setRange(start, (start + this.currentStage.recoveryFrames - 1), 1);
            } else
                this.firePhase = 0;
    }

    /**
     * From idle with windup frames, only the windup is played, and the next call after it ends
     * enters the active phase. Entering phase 2 from another phase resets stepCount and
     * phaseStartTick. Every active call counts a step and restarts stepStartTick, which drives
     * both the fire point ticks and the reload wait. With windup 4 and active 6, windup plays
     * frames 0 to 3 and active plays 4 to 9.
     */
    private void startFiring() {
        this.mover.setFrameSet(this.currentStage.fireAnim);
        int start = 0, end;
        if((this.firePhase == 0) && (this.currentStage.windupFrames > 0)) {
            this.firePhase = 1;
            end = this.currentStage.windupFrames;
        } else {
            if(this.firePhase != 2) {
                this.stepCount = 0;
                this.phaseStartTick = GameActivity.tick;
            }
            this.stepCount++;
            this.stepStartTick = GameActivity.tick;
            this.firePhase = 2;
            start = this.currentStage.windupFrames;
            end = this.currentStage.windupFrames + this.currentStage.activeFrames;
        }
        this.mover.setRange(start, end - 1, 1);
    }

    private void fireEvents(Unit2 target) {
        // Stamping the target with this tick lets other flag-32 units skip it in findNearestTarget
        // during the same tick.
        if((target != null) && ((flags & 32) != 0))
            target.lastEventTime = GameActivity.tick;
        if(this.firePhase != 2)
            return;
        if(this.currentStage.fireSound != -1) {
            int t = GameActivity.tick - this.phaseStartTick;
            // Plays the fire sound every fireSoundInterval ticks of the phase. fireSoundInterval
            // must be non-zero here.
            if(t % this.currentStage.fireSoundInterval == 0)
                GameActivity.playSoundEffect(this.mover, this.currentStage.fireSound);
        }
        // Flag-8 units spawn projectiles only on the first step of a burst.
        if(((this.flags & 8) != 0) && this.stepCount > 1)
            return;
        int elapsed = GameActivity.tick - this.stepStartTick;
        int[] firePoints = this.currentStage.firePoints;
        // Six ints per row, as laid out in getFirePoint.
        int count = firePoints.length / 6;
        for(int i = 0; count > i; i++) {
            int index = i * 6;
            int fireTick = firePoints[(index + 0)];
            // Fire point rows must be sorted by ascending tick for this early exit to hold.
            if(elapsed < fireTick)
                break;
            if(elapsed == fireTick) {
                int projectileId = firePoints[(index + 5)];
                // Projectiles are copied from the pooled prototype for the row's id. The row index
                // i is passed along with the owner.
                Projectile projectile = (Projectile) ((Projectile) PoolableNode.pool[projectileId]).copy();
                projectile.setModule(this, i);
                GameActivity.instance.addEntityAtTail(projectile);
            }
        }
    }

    /**
     * Resets reload progress and shows a slot indicator. Flag-8 units also get a still goal marker
     * and claim a grid cell next to themselves.
     */
    private void addIndicator() {
        this.progress = 0;
        this.indicator = GameActivity.instance.addSlot();
        this.indicator.attach(this, this.currentStage.slotIcon, this.currentStage.readyIcon);
        this.indicator.show();
        if((this.flags & 8) != 0) {
            this.goalMover.setFrameSet(164);
            this.goalMover.setSpeed(0);
            this.occupySlot();
        }
    }

    private void occupySlot() {
        Level map = GameActivity.level;
        // Converts pixel position to a 60-pixel cell index.
        int col = (this.fixedX >> 16) / 60;
        int row = (this.fixedY >> 16) / 60;
        // Tries the offsets (1,0), (0,-1), (-1,0) and (0,1) in that order, and -1 means none was
        // found. findPathTarget is the last fallback.
        int cell = map.findFreeCell(col, row, 1, 0);
        if(cell == -1)
            cell = map.findFreeCell(col, row, 0, -1);
        if(cell == -1)
            cell = map.findFreeCell(col, row, -1, 0);
        if(cell == -1)
            cell = map.findFreeCell(col, row, 0, 1);
        if(cell == -1)
            cell = map.findPathTarget(col, row);
        this.assignSlot(cell);
        map.setHoverSprite(cell, this);
    }

    /**
     * Aims the unit at the goal marker's cell centre.
     */
    private void syncPosition() {
        this.aimX = this.goalMover.posX;
        this.aimY = this.goalMover.posY;
        this.targetAngle = this.headingTo(this.aimX, this.aimY);
    }

    /**
     * Entry 0 is kept for the ready pose played on entering mode 9. With more than two entries a
     * random index from 1 upward is chosen, and otherwise the last entry plays.
     */
    private void pickIdleFrame() {
        short[] frameSet = this.currentStage.idleFrames;
        int idx = frameSet.length - 1;
        if(idx > 1)
            idx = MathUtil.randomRange(1, idx);
        this.playFrame(frameSet[idx]);
    }

    /**
     * Acts only when the current animation ends. If no further shot is ready, the unit returns to
     * reload mode 8 with progress 0 and re-aims at its cell. Otherwise the next step starts.
     * Events are emitted on every tick either way.
     */
    private void updateLaunch() {
        if(!this.mover.advance())
            if(!this.isReadyToFire()) {
                this.mode = 8;
                this.progress = 0;
                this.indicator.show();
                this.syncPosition();
                this.stopFiring();
                if(!this.mover.hasFrames())
                    this.pickRandomMove();
                return;
            } else
                this.startFiring();
        this.fireEvents(this.target);
    }

    /**
     * While an animation runs it only emits events. At its end the target is checked again;
     * flag-32 units fall back to mode 4 rather than searching anew.
     */
    private void updateChase() {
        this.refreshTargetPos();
        this.advanceMover();
        if(this.mover.advance()) {
            this.fireEvents(this.target);
            return;
        }
        Unit2 current = this.target;
        if((current == null) || current.isDead() || !this.isInRange(current.posX, current.posY - current.elevation, this.currentStage.minRange, this.currentStage.maxRange))
            if((flags & 32) != 0) {
                this.pauseFor(0);
                return;
            } else
                this.acquireTarget();
        if(this.target == null) {
            this.pauseFor(0);
            return;
        }
        if(!this.isReadyToFire()) {
            // The wait is capped at 150 ticks so long reloads still resume searching.
            this.pauseFor(Math.min(this.currentStage.reload, 150));
            return;
        }
        // Unless the aim is fixed, a unit still turning more than turnLimit cancels the shot and
        // plays an idle move.
        if(((flags & 4) == 0) && (Math.abs(this.turnDelta) > this.turnLimit)) {
            this.stopFiring();
            this.pickRandomMove();
            return;
        }
        this.startFiring();
        this.fireEvents(this.target);
    }

    private void refreshTargetPos() {
        if((flags & 4) != 0)
            return;
        Unit2 current = this.target;
        if(current != null) {
            this.aimX = current.posX;
            this.aimY = this.target.posY - this.target.elevation;
            this.targetAngle = this.headingTo(this.aimX, this.aimY);
        }
    }

    private void pickRandomMove() {
        short[] frameSet = this.currentStage.frames;
        int idx = frameSet.length - 1;
        int pick = MathUtil.random() % (idx + 1);
        this.mover.setFrameSet(frameSet[pick]);
        this.mover.setSpeed(1);
    }

    /**
     * Keeps the current target while it stays in range. Otherwise it unsubscribes from the old
     * target and subscribes to the nearest new one. Removing before adding stops a duplicate
     * listener. Returns false and leaves target null when nothing qualifies.
     */
    private boolean acquireTarget() {
        Unit2 current = this.target;
        if((current != null) && (this.isInRange(current.posX, this.target.posY - this.target.elevation, this.currentStage.minRange, this.currentStage.maxRange))) {
            this.refreshTargetPos();
            return true;
        }
        if(this.target != null)
            this.target.removeListener(this);
        this.target = findNearestTarget();
        if(this.target != null) {
            this.refreshTargetPos();
            this.target.removeListener(this);
            this.target.addListener(this);
            return true;
        }
        return false;
    }

    /**
     * Queries a square of side 2 * maxRange around the unit, then keeps candidates inside the
     * range ring and scores them by squared distance, or by remaining path length under flag 512.
     * Equal scores keep the earlier candidate, since only a strictly smaller score replaces the
     * best.
     */
    private Unit2 findNearestTarget() {
        int x = this.mover.posX >> 16, y = this.mover.posY >> 16;
        int r = this.currentStage.maxRange;
        GameActivity.instance.queryEntities(candidateList, x - r, y - r, x + r, y + r);
        int now = GameActivity.tick;
        boolean spreadTargets = this.icon == 18;
        boolean checkCooldown = (this.flags & 32) != 0;
        boolean usePathLength = (this.flags & 512) != 0;
        int min = this.currentStage.minRange * this.currentStage.minRange;
        int max = this.currentStage.maxRange * this.currentStage.maxRange;
        Unit2 best = null;
        int bestDist = Integer.MAX_VALUE;
        int count = candidateList.size;
        for(int i = 0; i < count; i++) {
            Unit2 candidate = (Unit2) candidateList.items[i];
            int dx = (candidate.posX >> 16) - x;
            int dy = (candidate.posY - candidate.elevation >> 16) - y;
            int d = dx * dx + dy * dy;
            if((d >= min) && (max >= d) && (!checkCooldown || (candidate.lastEventTime != now))) {
                int dist = usePathLength ? candidate.getRemainingPathLength() : d;
                if(spreadTargets) {
                    int sincePicked = now - candidate.lastPickedTick;
                    // spread targets: recently picked ones rank last
                    if(Math.abs(sincePicked) < 2)
                        dist += 1000000;
                }
                if(dist < bestDist) {
                    best = candidate;
                    bestDist = dist;
                }
            }
        }
        // Records when an icon-18 unit picked this target, which feeds the penalty above.
        if(spreadTargets && (best != null))
            best.lastPickedTick = now;
        candidateList.clear();
        return best;
    }

    /**
     * Returns to search mode 4. With burstSize above 0, nextCheckTick is 0 and the search runs on
     * the next update. With burstSize 0 it stays at Integer.MAX_VALUE, so the mode-4 search test
     * never passes.
     */
    private void pauseFor(int delay) {
        this.mode = 4;
        int burst = this.currentStage.burstSize;
        if(burst > 0)
            this.stopFiring();
        if(!this.mover.hasFrames())
            this.pickRandomMove();
        this.turnLimit = 0;
        this.nextCheckTick = Integer.MAX_VALUE;
        if(burst > 0)
            this.nextCheckTick = 0;
        this.scheduleRetry(delay);
    }

    /**
     * Units with turnRate 0 get Integer.MAX_VALUE, so wanderTurn never fires for them. Others
     * retry 15 to 100 ticks after the delay.
     */
    private void scheduleRetry(int delay) {
        this.retryTick = Integer.MAX_VALUE;
        if(this.currentStage.turnRate > 0) {
            int base = (GameActivity.tick + delay);
            int jitter = MathUtil.randomRange(15, 100);
            this.retryTick = (base + jitter);
        }
    }

    /**
     * Acts only in the ready mode 9. A flag-8 unit with no assigned cell logs text 264 and stays
     * ready. A flag-8 unit with a cell turns toward it in mode 10, and any other unit starts
     * firing at once in mode 11. The indicator is then frozen on its icon.
     */
    public final void launch() {
        if(this.mode == 9) {
            if((this.flags & 8) != 0)
                if(this.gridIndex != -1) {
                    this.targetAngle = this.headingTo(aimX, aimY);
                    this.mode = 10;
                } else {
                    String fmt = TextItem.getText((264));
                    TextBuilder text = RenderCache.textScratch;
                    text.length = 0;
                    text.appendReplacing(fmt, "${name}", this.name);
                    GameActivity.instance.showLog(text);
                    return;
                }
            else {
                this.mode = 11;
                this.startFiring();
                this.fireEvents(null);
            }
            Indicator slot = this.indicator;
            slot.mode = 1;
            slot.motion.setFrameSet(slot.iconIndex);
            slot.motion.setSpeed(0);
        }
    }

    public final boolean isFiring() {
        return firePhase == 2;
    }

    public final int maxLevel() {
        if(null == this.stages)
            return 0;
        return this.stages.length;
    }

    /**
     * Cells are 60 pixels, so col 2, row 1 centres at (150, 90) before the shift to 16.16. Resets
     * aim, target and firing state, and starts at 1/32 scale in grow-in mode 1.
     */
    public final void placeAt(int col, int row) {
        this.stageIndex = 0;
        int half = 60 / 2;
        int cellX = col * 60;
        this.fixedX = (cellX + half) << 16;
        int cellY = row * 60;
        this.fixedY = (cellY + half) << 16;
        this.currentStage = this.stages[this.stageIndex];
        this.mode = 1;
        this.zoom = 2048;
        this.mover.setScale(zoom, zoom);
        this.mover.stop();
        this.mover.setPosition(fixedX, fixedY);
        this.pickRandomMove();
        this.effectId = -1;
        this.attachEffect(this.currentStage.effectAnim);
        this.aimX = 0;
        this.aimY = 0;
        this.gridIndex = -1;
        this.targetAngle = 0;
        this.angle = 0;
        this.turnLimit = 0;
        if(this.isSpell())
            this.layer = 4;
        else
            this.layer = 3;
        this.target = null;
        this.indicator = null;
        this.stepStartTick = 0;
        this.stepCount = 0;
        this.firePhase = 0;
    }

    public final void getFirePoint(int index, Point2 pos, Point2 dir) {
        int[] points = this.currentStage.firePoints;
        FixedMatrix m = this.mover.transform;
        // each fire point row: tick, offsetX, offsetY, dirX, dirY, projectile id
        int base = index * 6 + 1;
        int offX = points[base];
        int offY = points[base + 1];
        int dirX = points[base + 2];
        int dirY = points[base + 3];
        // Applies the mover's affine matrix to the fire point offset to get the world position.
        pos.x = FixedTrig.multiply(m.scaleX, offX) + FixedTrig.multiply(m.skewY, offY) + m.translateX;
        pos.y = FixedTrig.multiply(m.skewX, offX) + FixedTrig.multiply(m.scaleY, offY) + m.translateY;
        // Directions use only the linear part of the matrix, with no translation.
        dir.x = FixedTrig.multiply(m.scaleX, dirX) + FixedTrig.multiply(m.skewY, dirY);
        dir.y = FixedTrig.multiply(m.skewX, dirX) + FixedTrig.multiply(m.scaleY, dirY);
    }

    /**
     * The stream holds: flag count and bit bytes, extra count and bit bytes, icon, an optional
     * hotkey, an optional name, an optional description, then the stage count and stage objects.
     * Bits are OR'd into the existing values. At least one stage is needed, or stages[0] throws.
     */
    @Override
    public final void readFrom(DataReader source) {
        int count = source.readInt();
        for(int i = 0; i < count; i++) {
            int bit = source.readByte();
            this.flags |= 1 << bit;
        }
        int extraCount = source.readInt();
        for(int i = 0; i < extraCount; i++) {
            int bit = source.readByte();
            this.extraFlags |= 1 << bit;
        }
        this.icon = ((short)source.readInt());
        // When the flag is false, hotkey keeps its previous value.
        if(source.readBoolean())
            this.hotkey = 0x50000 | source.readByte();
        this.name = source.readBoolean() ? NLS(source.readString()) : null;
        this.description = source.readBoolean() ? NLS(source.readString()) : null;
        int stageCount = source.readInt();
        this.stages = (new ObjectDef[stageCount]);
        for(int i = 0; i < stageCount; i++) {
            this.stages[i] = (ObjectDef) source.readObject();
        }
        this.currentStage = this.stages[0];
    }

    /**
     * Copies the definition fields, sharing the stages array itself rather than a copy.
     */
    @Override
    public final void attachChild(PoolableNode other) {
        Unit src = (Unit)other;
        this.index = src.index;
        this.flags = src.flags;
        this.extraFlags = src.extraFlags;
        this.icon = src.icon;
        this.hotkey = src.hotkey;
        this.name = src.name;
        this.description = src.description;
        this.stages = src.stages;
        copyBase(src);
    }

    /**
     * True when every extraFlags bit is present in mask, so a unit with no extra flags always
     * passes.
     */
    public final boolean meetsRequirements(int mask) {
        int required = this.extraFlags;
        return (mask & required) == required;
    }

    public final int sellPrice() {
        // For example, stages priced 10 and 20 at stageIndex 1 give 30, or 15 after the halving
        // below. Integer division rounds down.
        int value = this.totalPrice();
        // The value is halved once a wave has started or the unit was built while a wave ran.
        if(this.wavesSeen > 0)
            value /= 2;
        return value;
    }

    /**
     * Removes any existing effect sprite before adding the new one, and flushes the batch once,
     * only if something changed. Passing -1 just clears the effect.
     */
    final void attachEffect(int newFxId) {
        SpriteBatch sprites = Level.getEffectSprites();
        boolean dirty = false;
        if(this.effectId != -1) {
            sprites.remove(this.effectId);
            this.effectId = -1;
            dirty = true;
        }
        if(newFxId != -1) {
            FrameTable anim = FrameTable.get(newFxId);
            int offX = -anim.anchor[0];
            int offY = -anim.anchor[1];
            this.effectId = sprites.addSpriteSized(this.fixedX >> 16, this.fixedY >> 16, 0, -1, anim.getFrame(0), offX, offY);
            dirty = true;
        }
        if(dirty)
            sprites.flush();
    }

    @Override
    public final void reset() {
    }

    public final void earn(int amount) {
        GameActivity.instance.addScoreAndGold(0, amount);
        // Gold is always added, but the effect and message run at most once every 16 ticks, since
        // the gap must exceed 15.
        if(GameActivity.tick - lastSoundTick > 15) {
            lastSoundTick = GameActivity.tick;
            RenderCache.getEffect(206);
            MessageSprite.create(158, fixedX, fixedY, 0);
        }
    }

    @Override
    public final void update() {
        switch(this.mode) {
            case 1: {
                // 6553 is about 0.1 in 16.16, so growing from 2048 takes 10 ticks. Mode 3 has no
                // case here, so the unit holds until build assigns a mode.
                zoom += 6553;
                if(zoom >= 65536) {
                    zoom = 65536;
                    this.mode = 3;
                }
                mover.setScale(zoom, zoom);
                break;
            }
            case 2: {
                // Shrinks over 10 ticks, then releases the indicator slot, the effect and the grid
                // cell, and removes the entity.
                zoom -= 6553;
                if(zoom <= 2048) {
                    zoom = 2048;
                    this.mode = 4;
                    if(indicator != null) {
                        GameActivity activity = GameActivity.instance;
                        Indicator slot = indicator;
                        int index = slot.slot;
                        if(index != -1) {
                            // drop the slot from the active list and return it to the free pool
                            if(index != --activity.activeSlots)
                                ArrayUtils.copy(activity.slots, index + 1, activity.slots, index, activity.activeSlots - index);
                            // activeSlots was already decremented, so it now indexes the freed end
                            // position.
                            activity.slotPool[activity.activeSlots] = slot;
                            activity.slots[activity.activeSlots] = null;
                            for(int i = index; i < activity.activeSlots; i++)
                                activity.slots[i].slot = i;
                            slot.remove();
                            activity.layoutSlots();
                            // If the removed slot was selected, the selection moves to the first
                            // slot, or to -1 when none remain.
                            if(activity.selectedSlot == index)
                                activity.selectSlot(activity.activeSlots <= 0 ? -1 : 0);
                        }
                        indicator = null;
                    }
                    if(effectId != -1)
                        attachEffect(-1);
                    if(gridIndex != -1)
                        GameActivity.level.setHoverSprite(gridIndex, null);
                    GameActivity.instance.removeEntity(this);
                }
                mover.setScale(zoom, zoom);
                break;
            }
            case 4: {
                advanceMover();
                if(!mover.advance())
                    pickRandomMove();
                int now = GameActivity.tick;
                if(now > nextCheckTick && isReadyToFire()) {
                    // Limits target searches to once every 33 ticks.
                    nextCheckTick = now + 33;
                    if(acquireTarget()) {
                        this.mode = 5;
                        turnLimit = currentStage.turnLimit;
                        if((flags & 32) != 0)
                            mover.stop();
                        updateChase();
                        return;
                    }
                }
                wanderTurn();
                return;
            }
            case 5:
                updateChase();
                return;
            case 6:
                advanceMover();
                wanderTurn();
                if(mover.advance()) {
                    fireEvents(null);
                    return;
                }
                if(isReadyToFire()) {
                    startFiring();
                    fireEvents(null);
                    return;
                }
                stopFiring();
                pickRandomMove();
                return;
            case 7:
                if(!mover.advance())
                    pickRandomMove();
                return;
            case 8: {
                advanceMover();
                int reload = currentStage.reload;
                // Reload advances only while a wave runs and is capped at reload.
                if(GameActivity.instance.isWaveRunning())
                    progress = Math.min(progress + 1, reload);
                if(!mover.advance()) {
                    // At full reload the unit becomes ready (mode 9), hides the indicator, plays
                    // the ready pose and logs text 263 with the unit's name.
                    if(progress >= reload) {
                        this.mode = 9;
                        indicator.fadeOut();
                        playFrame(currentStage.idleFrames[0]);
                        String fmt = TextItem.getText(263);
                        TextBuilder text = RenderCache.textScratch;
                        text.length = 0;
                        text.appendReplacing(fmt, "${name}", this.name);
                        GameActivity.instance.showLog(text);
                        return;
                    }
                    pickRandomMove();
                }
                return;
            }
            case 9:
                advanceMover();
                if(!mover.advance())
                    pickIdleFrame();
                return;
            case 10:
                advanceMover();
                // Fires only once advanceMover has reported a zero difference, which is one tick
                // after the angle reaches the goal.
                if(turnDelta == 0) {
                    this.mode = 11;
                    updateLaunch();
                    return;
                }
                if(!mover.advance())
                    pickIdleFrame();
                return;
            case 11:
                updateLaunch();
                return;
            default:
                break;
        }
    }

    /**
     * Releases the previous cell and claims the new one. With map width 10, cell 23 is column 3,
     * row 2, giving a centre of (210, 150). During launch (mode 11) the aim is not redirected.
     */
    public final void assignSlot(int targetSlot) {
        Level map = GameActivity.level;
        int i = this.gridIndex;
        if(i != -1)
            map.setHoverSprite(i, null);
        this.gridIndex = targetSlot;
        int size = map.width;
        int half = 60 / 2;
        int x = (this.gridIndex % size * 60 + half) << 16;
        int y = (this.gridIndex / size * 60 + half) << 16;
        this.goalMover.setPosition(x, y);
        if(mode != 11)
            this.syncPosition();
        map.setHoverSprite(targetSlot, this);
    }

    public final int buildPrice() {
        return this.stages[0].price;
    }

    final void playFrame(int frameSet) {
        mover.setFrameSet(frameSet);
        mover.setSpeed(1);
    }

    @Override
    public final void initBounds() {
        // Bounds are a 60-pixel square centred on the body.
        int x = mover.posX >> 16;
        int y = mover.posY >> 16;
        left = x - 30;
        top = y - 30;
        right = x + 30;
        bottom = y + 30;
    }

    public final int upgradePrice() {
        int idx = this.stageIndex + 1;
        // Returns -1 at the last stage.
        if(idx >= this.stages.length)
            return -1;
        return this.stages[idx].price;
    }

    @Override
    public final void handleEvent(int event, Object source, Object payload) {
        // Event 10 from a target unsubscribes this unit from it and drops it if it is the current
        // target.
        if(event == 10) {
            Unit2 removed = (Unit2)source;
            removed.removeListener(this);
            if(target == removed)
                target = null;
        }
    }

    @Override
    public final void render() {
        if(mover.isOnScreen())
            GameActivity.queueDraw(this.mover, this.layer);
        // Advancing the goal marker here keeps its animation running only while it is on screen.
        if(this.gridIndex != -1 && this.goalMover.isOnScreen()) {
            this.goalMover.advance();
            GameActivity.queueDraw(this.goalMover, 5);
        }
    }

    @Override
    public final PoolableNode createNode() {
        return new Unit();
    }

    @Override
    public final PoolableNode copy() {
        return obtainWith(prototype, this);
    }

    @Override
    public final void onWaveStart() {
        this.wavesSeen++;
    }

    @Override
    public final void onWaveEnd() {
    }

    public final boolean isUpgradable() {
        return stageIndex + 1 < stages.length;
    }

    public final boolean isPlaced() {
        return mode >= 4;
    }

    public final boolean hasBurstLimit() {
        // Flag 2 turns off the burst limit even when the stage sets a burstSize.
        return ((flags & 2) == 0) && (currentStage.burstSize > 0);
    }

    public final boolean isSpell() {
        return (this.flags & 64) != 0;
    }

    public final boolean isHub() {
        return (this.flags & 128) != 0;
    }

    /** A weapon is neither a power (64), a hub (128) nor an economy unit (256). */
    public final boolean isWeapon() {
        return (this.flags & (64 | 128 | 256)) == 0;
    }

    /** Building a hub sends the menu back to the weapons it unlocks. */
    public final boolean resetsMenu() {
        return isHub();
    }

    public final boolean hasNoBurstLimit() {
        return !hasBurstLimit();
    }

    public final boolean isStatic() {
        return (this.flags & 256) != 0;
    }

    /**
     * Cleanup of the slot, effect and cell runs in update once the shrink ends.
     */
    public final void beginRemoval() {
        this.mode = 2;
        Unit2 current = this.target;
        if(null != current)
            current.removeListener(this);
    }

    /**
     * Requires isUpgradable(). A burst in progress is ended so the new stage's frame ranges apply.
     */
    public final void upgrade() {
        MessageSprite.create(174, fixedX, fixedY, 0);
        stageIndex++;
        currentStage = stages[stageIndex];
        attachEffect(currentStage.effectAnim);
        if(isFiring()) {
            this.stopFiring();
        }
    }

    public final void build() {
        zoom = 65536;
        mover.setScale(zoom, zoom);
        boolean isCombat = (this.flags & 32) != 0;
        boolean isUnitRange = (this.flags & 8) != 0;
        // Flags 32 and 8 force flag 512, so those units rank targets by remaining path length.
        if(isCombat || isUnitRange)
            flags |= 512;
        
        // Flag 16 takes precedence, then static units (256) go to mode 7, spells (64) to reload
        // mode 8, and everything else to search mode 4.
        if((flags & 16) != 0) {
            mode = 6;
            scheduleRetry(0);
        } else if((flags & 256) == 0)
            if((flags & 64) != 0) {
                mode = 8;
                addIndicator();
            } else {
                mode = 4;
                pauseFor(0);
            }
        else {
            mode = 7;
            lastSoundTick = GameActivity.tick;
            scheduleRetry(0);
        }
        // A unit built during a wave counts as having seen one, so sellPrice halves its value at
        // once.
        wavesSeen = GameActivity.instance.isWaveRunning() ? 1 : 0;
    }

    /**
     * Returns reload progress as a 16.16 fraction. Progress 30 of 60 gives 32768. reload must be
     * non-zero.
     */
    public final int getProgress() {
        return (progress << 16) / currentStage.reload;
    }
}
