package app.game;

import mojo.DataReader;
import mojo.FixedTrig;
import mojo.MeshPart;
import mojo.PoolableNode;
import mojo.geom.Point2;

/**
 * Draws a main sprite stretched along the segment from the module's segment start to the module's
 * position, with optional trail sprites at both ends.
 */
public final class TweenEffect extends Projectile {
	private static TweenEffect prototype = new TweenEffect();

	// Config values
	private int width;
	private int areaEffect;
	private int areaRadius;
	private int lifetime;
	private int damageType;
	private int damage;
	private int delayA;
	private int mainSprite;
	private int trailSpriteA;
	private int trailSpriteB;

	// State
	private int phaseA;
	private Animator mainPath = new Animator();
	private Animator trailA = new Animator();
	private Animator trailB = new Animator();

	// Helpers

	private void updatePaths() {
		// These points are shared scratch storage, and this call overwrites them.
		Point2 start = this.start, end = this.end; // Scratch buffers.
		module.getFirePoint(firePoint, start, end);

		int x1 = start.x;
		int y1 = start.y;
		int x2 = module.aimX;
		int y2 = module.aimY;
		int dx = x2 - x1;
		int dy = y2 - y1;
		// The hypotenuse is divided by 256 before it becomes the main path's range.
		int distance = FixedTrig.hypot(dx, dy) / 256;
		int angle = FixedTrig.atan2(dy, dx);

		mainPath.setScale(distance, width);
		mainPath.setAngle(angle);
		mainPath.setPosition(x1, y1);

		// The trails follow both ends of the path.
		trailA.setPosition(x1, y1);
		trailB.setPosition(x2, y2);
	}

	private void initTrail(Animator trail, int spriteID) {
		trail.frameSet = MeshPart.getPart(spriteID);
		trail.stop();
		trail.setScale(width);
		trail.setTime(1);
		trail.setSpeed(0);
	}

	// Main methods

	@Override
	public final void readFrom(DataReader reader) {
		// The width also becomes the trail scale, and defaults to 65536.
		width = reader.hasOptional() ? reader.readInt() : 65536;
		// Area effect, radius and lifetime are read as one group, and only when the optional flag
		// is set.
		areaEffect = -1;
		if (reader.hasOptional()) {
			areaEffect = reader.readVarInt();
			// Both values are stored as six times the read value; 5 becomes 30. Lifetime equals
			// areaRadius unless a value of its own follows.
			areaRadius = reader.readVarInt() * 6;
			lifetime = areaRadius;
			if (reader.hasOptional())
				lifetime = reader.readVarInt() * 6;
		}
		damageType = reader.readVarInt();
		damage = reader.readInt();
		delayA = reader.hasOptional() ? reader.readVarInt() : -1;
		mainSprite = reader.readVarInt();
		trailSpriteA = reader.hasOptional() ? reader.readVarInt() : -1;
		trailSpriteB = reader.hasOptional() ? reader.readVarInt() : -1;
		// Children copy phaseA through attachChild.
		phaseA = 1;
	}

	@Override
	public final void attachChild(PoolableNode node) {
		TweenEffect other = (TweenEffect) node;
		phaseA = other.phaseA;
		width = other.width;
		areaEffect = other.areaEffect;
		areaRadius = other.areaRadius;
		lifetime = other.lifetime;
		damageType = other.damageType;
		damage = other.damage;
		delayA = other.delayA;
		mainSprite = other.mainSprite;
		trailSpriteA = other.trailSpriteA;
		trailSpriteB = other.trailSpriteB;
		copyBase(other);
	}

	@Override
	public final void reset() {
		super.reset();
		mainPath.setFrameSet(mainSprite);
		mainPath.setTime(1);
		mainPath.setSpeed(0);

		// A trail is set up only when its sprite id is present; draw skips it under the same test.
		if (trailSpriteA != -1)
			initTrail(trailA, trailSpriteA);
		if (trailSpriteB != -1)
			initTrail(trailB, trailSpriteB);

		updatePaths();
	}

	@Override
	public final void update() {
		// The effect is recycled as soon as the module is inactive or no longer hidden, and
		// nothing below runs.
		if (!module.isPlaced() || !module.isFiring()) {
			GameActivity.instance.removeEntity(this);
			return;
		}

		mainPath.advance();
		trailA.advance();
		trailB.advance();
		updatePaths();

		// Apply effect to the module's target.
		Unit2 target = module.target;
		if (target != null) {
			// Damage is applied only when positive, and lastEventTime is stamped with the current
			// tick.
			if (damage > 0) {
				target.takeHit(damageType, damage);
				target.lastEventTime = GameActivity.tick;
			}
		}
		// areaEffect indexes an AreaEffect in the node pool, and areaRadius is passed as the pixel
		// radius.
		if (areaEffect != -1)
			((AreaEffect) PoolableNode.pool[areaEffect]).affectNearby(module.aimX, module.aimY, areaRadius);
	}

	@Override
	public final void render() {
		GameActivity.queueDraw(mainPath, 5);
		if (trailSpriteA != -1)
			GameActivity.queueDraw(trailA, 5);
		if (trailSpriteB != -1)
			GameActivity.queueDraw(trailB, 5);
	}

	@Override
	public final PoolableNode createNode() {
		return new TweenEffect();
	}

	@Override
	public final PoolableNode copy() {
		return obtainWith(prototype, this);
	}
}
