package app.game;

import mojo.DataReader;
import mojo.MeshPart;
import mojo.PoolableNode;
import mojo.geom.Point2;
import mojo.util.MathUtil;
import mojo.util.ObjectList;

/**
 * A timed area effect that applies its effects either within a radius that changes over its
 * duration or to every creep.
 */
public final class AreaEffect extends Projectile {
	/**
	 * This list is shared by every instance, and both affectNearby and update clear it.
	 */
	private static ObjectList tempList = new ObjectList(16);
	static AreaEffect prototype = new AreaEffect();

	// Config values
	private int startDelay;
	private int fadeIn;
	private int scaleRate;
	private int spinRate;
	private int colorIndex;
	private int colorValue;
	private int rate;
	private int interval;
	private int fadeOut;
	private int duration; // in ticks, 0 means the full animation length.

	// State
	private int centerX;
	private int centerY;
	private int count;
	private int maxCount;
	private Animator scaleSprite = new Animator();

	// Helpers

	protected final void affectNearby(int worldX, int worldY, int radius) {
		// Work in whole pixels.
		worldX >>= 16;
		worldY >>= 16;

		// Query the bounding box first, then check the exact distance.
		tempList.clear();
		// radius is in whole pixels. The box query is coarse, and the circle test follows.
		GameActivity.instance.queryEntities(tempList, worldX - radius, worldY - radius, worldX + radius,
				worldY + radius);

		// Squared distances are compared with a strict less-than; with radius 10, a creep at (6,
		// 8) has dist2 100 and is skipped.
		radius = radius * radius;
		for (int i = 0, len = tempList.size; i < len; i++) {
			Unit2 creep = (Unit2) tempList.items[i];
			if (creep.isDead())
				continue;
			int dx = (creep.posX >> 16) - worldX;
			// Uses the target's raised point, the same as HomingEffect.
			int dy = ((creep.posY - creep.elevation) >> 16) - worldY;
			int dist2 = (dx * dx) + (dy * dy);
			if (dist2 >= radius)
				continue;
			applyTo(creep);
		}
	}

	public final void configure(int worldX, int worldY, int angle, int span, int count) {
		// Overrides the centre and counts that setModule derived.
		centerX = worldX;
		centerY = worldY;
		this.maxCount = span;
		this.count = count;
		scaleSprite.setAngle(angle);
	}

	@Override
	public final void setModule(Unit module, int firePoint) {
		super.setModule(module, firePoint);
		Point2 scratch = AreaEffect.start; // Scratch buffer.
		module.getFirePoint(firePoint, scratch, end);
		centerX = scratch.x;
		centerY = scratch.y;
		count = module.currentStage.reach;
		// The starting radius is capped at 30.
		maxCount = Math.min(30, count);
		scaleSprite.setAngle(0);
	}

	protected final void applyTo(Unit2 target) {
		// Each effect applies only when its value is positive.
		if (target.isDead())
			return;
		if (colorValue > 0)
			target.takeHit(colorIndex, colorValue);
		if (fadeIn > 0)
			target.addBurn(fadeIn);
		if (fadeOut > 0)
			target.addSlow(fadeOut);
		if (scaleRate > 0)
			target.addPoison(scaleRate);
		if (spinRate > 0)
			target.addFreeze(spinRate);
	}

	@Override
	public final void readFrom(DataReader reader) {
		// When this value is absent, the previous duration is kept.
		if (reader.hasOptional())
			duration = reader.readVarInt();
		fadeIn = reader.hasOptional() ? reader.readVarInt() : 0;
		fadeOut = reader.hasOptional() ? reader.readVarInt() : 0;
		scaleRate = reader.hasOptional() ? reader.readVarInt() : 0;
		spinRate = reader.hasOptional() ? reader.readVarInt() : 0;
		if (reader.hasOptional()) {
			colorIndex = reader.readVarInt();
			colorValue = reader.readInt();
		}
		interval = reader.readVarInt();
		// A positive interval becomes interval * 6 + 30 ticks, so 2 gives 42. Zero disables the
		// sprite and draw.
		if (interval > 0)
			interval = (interval * 6) + 30;
		rate = reader.readVarInt();
		// -1 means no animator is added.
		startDelay = reader.hasOptional() ? reader.readVarInt() : -1;
	}

	@Override
	public final void attachChild(PoolableNode node) {
		AreaEffect B = (AreaEffect) node;
		duration = B.duration;
		fadeIn = B.fadeIn;
		fadeOut = B.fadeOut;
		scaleRate = B.scaleRate;
		spinRate = B.spinRate;
		colorIndex = B.colorIndex;
		colorValue = B.colorValue;
		rate = B.rate;
		interval = B.interval;
		startDelay = B.startDelay;
		copyBase(B);
	}

	@Override
	public final void reset() {
		super.reset();
		scaleSprite.stop();

		if (interval > 0) {
			// Sets a 16.16 scale; count 21 with interval 42 gives 32768.
			int step = (count > 0) ? ((count << 16) / interval) : 65536;
			scaleSprite.setFrameSet(rate);
			scaleSprite.setTime(1);
			scaleSprite.setScale(step);
			scaleSprite.setPosition(centerX, centerY);
			scaleSprite.setSpeed(1);
		}
		// Zero is replaced by the animation length and stored, so later resets keep the derived
		// value.
		if (duration == 0) {
			MeshPart o = MeshPart.getPart(rate);
			duration = o.lastFrame - o.firstFrame + 1;
		}

		if (startDelay != -1)
			GameActivity.playSoundEffect(scaleSprite, startDelay);
	}

	@Override
	public final void update() {
		scaleSprite.advance();
		// After duration ticks, the effect is recycled only once the sprite has no frames left.
		if (GameActivity.tick - expireTime > duration) {
			// Wait for the sprite to finish before recycling.
			if (!scaleSprite.hasFrames())
				GameActivity.instance.removeEntity(this);
			return;
		}

		// With no effect values, only the animation runs.
		if (fadeIn == 0 && fadeOut == 0 && scaleRate == 0 && spinRate == 0 && colorValue == 0)
			return;

		if (count > 0) {
			// The radius moves from maxCount toward count over duration.
			int radius = MathUtil.ramp(maxCount, count, GameActivity.tick - expireTime, duration);
			affectNearby(centerX, centerY, radius);
		} else {
			// When count is not positive, every creep is affected, whatever its distance.
			tempList.clear();
			ObjectList creepList = tempList;

			// Collect all enemies.
			GameActivity g = GameActivity.instance;
			Entity doublyLinkedListHead = g.entityRoot;
			Entity unitCur = g.entityTail;
			// Walks the ring from entityTail's successor until it returns to entityRoot.
			while ((unitCur = unitCur.next) != doublyLinkedListHead) {
				if ((unitCur.offset & 2) != 0) {
					creepList.add(unitCur);
				}
			}
			for (int i = 0, len = tempList.size; i < len; i++)
				applyTo((Unit2) tempList.items[i]);
		}
	}

	@Override
	public final void render() {
		if (interval <= 0)
			return;

		if (scaleSprite.isOnScreen())
			GameActivity.queueDraw(scaleSprite, 5);
	}

	@Override
	public final PoolableNode createNode() {
		return new AreaEffect();
	}

	@Override
	public final PoolableNode copy() {
		return obtainWith(prototype, this);
	}
}
