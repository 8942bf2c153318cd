/*
 * Applies damage and burn, slow, poison and freeze to creeps inside a circle whose radius ramps
 * from startRadius to endRadius over duration ticks, or to every entity with collision mask bit 2
 * when endRadius is not positive. readFrom or attachChild fill the config, setModule or configure
 * place the centre and radii, reset starts the scaled sprite and sound, and update applies the
 * effects each tick. Once duration has passed, update stops applying effects and removes the
 * entity when the sprite has no frames left. The static tempList is scratch space shared by every
 * instance.
 */
package app.game;

import mojo.DataReader;
import mojo.MeshPart;
import mojo.PoolableNode;
import mojo.geom.Point2;
import mojo.util.MathUtil;
import mojo.util.ObjectList;

public final class AreaEffect extends Projectile {
	/**
	 * Shared scratch list, cleared before each use, so its contents are only valid within one
	 * call.
	 */
	private static ObjectList tempList = new ObjectList(16);
	static AreaEffect prototype = new AreaEffect();

	// Config values
	private int soundId;
	private int burnTime;
	private int poisonTime;
	private int freezeTime;
	private int damageType;
	private int damage;
	private int spriteId;
	private int spriteRadius;
	private int slowTime;
	private int duration; // in ticks, 0 means the full animation length.

	// State
	private int centerX;
	private int centerY;
	private int endRadius;
	private int startRadius;
	private Animator scaleSprite = new Animator();

	// Helpers

	protected final void affectNearby(int worldX, int worldY, int radius) {
		// Work in whole pixels.
		worldX >>= 16;
		worldY >>= 16;

		// Query the bounding box first, then check the exact distance.
		tempList.clear();
		GameActivity.instance.queryEntities(tempList, worldX - radius, worldY - radius, worldX + radius,
				worldY + radius);

		// Squaring the radius lets the test skip a square root: with radius 10 the limit is 100,
		// so a creep at dx 6, dy 8 (distance squared 100) is left out because the test is strictly
		// less than.
		radius = radius * radius;
		for (int i = 0, len = tempList.size; i < len; i++) {
			Unit2 creep = (Unit2) tempList.items[i];
			if (creep.isDead())
				continue;
			int dx = (creep.posX >> 16) - worldX;
			// Elevation is subtracted, so the distance is measured to the creep's raised position,
			// not its ground point.
			int dy = ((creep.posY - creep.elevation) >> 16) - worldY;
			int dist2 = (dx * dx) + (dy * dy);
			if (dist2 >= radius)
				continue;
			applyTo(creep);
		}
	}

	/**
	 * reset reads centerX, centerY and endRadius to place and scale the sprite, so these values
	 * must be set before reset runs to take effect there.
	 */
	public final void configure(int worldX, int worldY, int angle, int startRadius, int endRadius) {
		// Overrides the centre and radii that setModule derived.
		centerX = worldX;
		centerY = worldY;
		this.startRadius = startRadius;
		this.endRadius = endRadius;
		scaleSprite.setAngle(angle);
	}

	@Override
	public final void setModule(Unit module, int firePoint) {
		super.setModule(module, firePoint);
		Point2 scratch = AreaEffect.start; // Scratch buffer.
		module.getFirePoint(firePoint, scratch, end);
		centerX = scratch.x;
		centerY = scratch.y;
		endRadius = module.currentStage.reach;
		// Reach 20 gives a start radius of 20; reach 90 gives 30.
		startRadius = Math.min(30, endRadius);
		scaleSprite.setAngle(0);
	}

	/**
	 * Each effect is applied only when its configured value is positive, and damage uses
	 * damageType.
	 */
	protected final void applyTo(Unit2 target) {
		if (target.isDead())
			return;
		if (damage > 0)
			target.takeHit(damageType, damage);
		if (burnTime > 0)
			target.addBurn(burnTime);
		if (slowTime > 0)
			target.addSlow(slowTime);
		if (poisonTime > 0)
			target.addPoison(poisonTime);
		if (freezeTime > 0)
			target.addFreeze(freezeTime);
	}

	@Override
	public final void readFrom(DataReader reader) {
		// Each hasOptional flag comes just before its value, so the reads must stay in this order
		// to match the data.
		if (reader.hasOptional())
			duration = reader.readVarInt();
		burnTime = reader.hasOptional() ? reader.readVarInt() : 0;
		slowTime = reader.hasOptional() ? reader.readVarInt() : 0;
		poisonTime = reader.hasOptional() ? reader.readVarInt() : 0;
		freezeTime = reader.hasOptional() ? reader.readVarInt() : 0;
		if (reader.hasOptional()) {
			damageType = reader.readVarInt();
			damage = reader.readInt();
		}
		spriteRadius = reader.readVarInt();
		// A positive spriteRadius becomes spriteRadius * 6 + 30 pixels, so 2 gives 42. Zero disables
		// the sprite and draw.
		if (spriteRadius > 0)
			spriteRadius = (spriteRadius * 6) + 30;
		spriteId = reader.readVarInt();
		// -1 means no sound is played.
		soundId = reader.hasOptional() ? reader.readVarInt() : -1;
	}

	@Override
	public final void attachChild(PoolableNode node) {
		// Only config is copied from the template; the centre and radii come later from setModule
		// or configure.
		AreaEffect other = (AreaEffect) node;
		duration = other.duration;
		burnTime = other.burnTime;
		slowTime = other.slowTime;
		poisonTime = other.poisonTime;
		freezeTime = other.freezeTime;
		damageType = other.damageType;
		damage = other.damage;
		spriteId = other.spriteId;
		spriteRadius = other.spriteRadius;
		soundId = other.soundId;
		copyBase(other);
	}

	@Override
	public final void reset() {
		super.reset();
		// Stops the animation left over from the node's previous use before it is set up again.
		scaleSprite.stop();

		if (spriteRadius > 0) {
			// Sets a 16.16 scale; endRadius 21 with spriteRadius 42 gives 32768.
			int step = (endRadius > 0) ? ((endRadius << 16) / spriteRadius) : 65536;
			scaleSprite.setFrameSet(spriteId);
			scaleSprite.setTime(1);
			scaleSprite.setScale(step);
			scaleSprite.setPosition(centerX, centerY);
			scaleSprite.setSpeed(1);
		}
		// The computed frame count is stored back into duration. For example, frames 10 to 19 give
		// a duration of 10 ticks.
		if (duration == 0) {
			MeshPart part = MeshPart.getPart(spriteId);
			duration = part.lastFrame - part.firstFrame + 1;
		}

		if (soundId != -1)
			GameActivity.playSoundEffect(scaleSprite, soundId);
	}

	@Override
	public final void update() {
		scaleSprite.advance();
		// With addedTick 100 and duration 10, effects run through tick 110, and from tick 111 the
		// entity only waits for its sprite.
		if (GameActivity.tick - addedTick > duration) {
			// Wait for the sprite to finish before recycling.
			if (!scaleSprite.hasFrames())
				GameActivity.instance.removeEntity(this);
			return;
		}

		// An effect with no damage and no status times is only visual, so it skips the area query.
		if (burnTime == 0 && slowTime == 0 && poisonTime == 0 && freezeTime == 0 && damage == 0)
			return;

		if (endRadius > 0) {
			// The radius moves from startRadius toward endRadius over duration.
			int radius = MathUtil.ramp(startRadius, endRadius, GameActivity.tick - addedTick, duration);
			affectNearby(centerX, centerY, radius);
		} else {
			// When endRadius is not positive, every creep is affected, whatever its distance.
			tempList.clear();

			// Collect all enemies.
			GameActivity g = GameActivity.instance;
			Entity doublyLinkedListHead = g.entityRoot;
			Entity unitCur = g.entityTail;
			// Walks the ring from the node after entityTail until it comes back to entityRoot.
			while ((unitCur = unitCur.next) != doublyLinkedListHead) {
				// Bit 2 is the same test Particle uses to pick damageable targets, and the Unit2
				// cast in the loop below relies on it.
				if ((unitCur.collisionMask & 2) != 0) {
					tempList.add(unitCur);
				}
			}
			for (int i = 0, len = tempList.size; i < len; i++)
				applyTo((Unit2) tempList.items[i]);
		}
	}

	@Override
	public final void render() {
		if (spriteRadius <= 0)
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
		// Takes a pooled node built from prototype and fills its config from this one.
		return obtainWith(prototype, this);
	}
}
