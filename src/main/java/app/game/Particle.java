package app.game;

import mojo.DataReader;
import mojo.FixedTrig;
import mojo.PoolableNode;
import mojo.geom.Path;
import mojo.geom.Point2;
import mojo.util.MathUtil;

/**
 * Moves in a straight line: the segment's start point is the position and its end point is the
 * per-tick velocity.
 */
public class Particle extends Projectile {
	private static Particle prototype = new Particle();

	// Config values
	private int spawnEffect; // area effect spawned where the particle ends
	private int spawnRate;
	private int spawnRateMax;
	protected int visibleRange; // Destroy projectile after this many ticks.
	private int damageType;
	private int color;
	private int spriteId;
	private int trailEffect;
	private int hitEffect;
	private int startEffect;
	private int endEffect;
	private int deathEffect;

	// State
	protected int posX;
	protected int posY;
	protected int velX;
	protected int velY;
	protected final Animator path = new Animator();
	private final Path pathBuffer = new Path();

	// Helpers

	protected final void emit(Unit2 ref) {
		// emit always ends in recycle, so callers must not touch this particle afterwards.
		if (startEffect != -1)
			GameActivity.playSoundEffect(path, startEffect);
		if (hitEffect != -1) {
			MessageSprite.create(hitEffect, posX, posY, MathUtil.random() % 205889);
		}
		if (spawnEffect != -1) {
			AreaEffect effect = (AreaEffect) PoolableNode.pool[spawnEffect];
			// With a zero rate the area effect is applied once to ref, or not at all when ref is
			// null.
			if (spawnRate == 0) {
				if (ref != null)
					effect.applyTo(ref);
			} else {
				// Otherwise a copy of the pooled effect is placed here with a random angle, with
				// span spawnRateMax and count spawnRate.
				AreaEffect nova = (AreaEffect) AreaEffect.obtainWith(AreaEffect.prototype, effect);
				nova.configure(posX, posY, MathUtil.random() % 205889, spawnRateMax, spawnRate);
				GameActivity.instance.addEntityAtTail(nova);
			}
		}

		GameActivity.instance.removeEntity(this);
	}

	// Main methods

	@Override
	public void readFrom(DataReader reader) {
		visibleRange = reader.readVarInt();
		spawnEffect = -1;
		if (reader.hasOptional()) {
			spawnEffect = reader.readVarInt();
			// Rates are stored as six times the read value, and the maximum defaults to the rate.
			spawnRate = reader.readVarInt() * 6;
			spawnRateMax = spawnRate;
			if (reader.hasOptional())
				spawnRateMax = reader.readVarInt() * 6;
		}
		damageType = reader.readVarInt();
		color = reader.readInt();
		spriteId = reader.readVarInt();
		trailEffect = reader.hasOptional() ? reader.readVarInt() : -1;
		endEffect = reader.hasOptional() ? reader.readVarInt() : -1;
		startEffect = reader.hasOptional() ? reader.readVarInt() : -1;
		hitEffect = reader.hasOptional() ? reader.readVarInt() : -1;
		deathEffect = reader.hasOptional() ? reader.readVarInt() : -1;
		// Zero means the particle never expires, because no tick difference exceeds 0x7FFFFFFF.
		if (visibleRange == 0)
			visibleRange = 0x7FFFFFFF;
	}

	@Override
	public void attachChild(PoolableNode node) {
		Particle B = (Particle) node;
		visibleRange = B.visibleRange;
		spawnEffect = B.spawnEffect;
		spawnRate = B.spawnRate;
		spawnRateMax = B.spawnRateMax;
		damageType = B.damageType;
		color = B.color;
		spriteId = B.spriteId;
		trailEffect = B.trailEffect;
		endEffect = B.endEffect;
		startEffect = B.startEffect;
		hitEffect = B.hitEffect;
		deathEffect = B.deathEffect;
		copyBase(B);
	}

	@Override
	public void reset() {
		super.reset();
		active = true;
		setOffset(4, 2);

		path.setFrameSet(spriteId);
		path.setTime(1);
		path.setSpeed(0);

		Point2 start = this.start, end = this.end; // Scratch buffers.
		module.getFirePoint(firePoint, start, end);

		posX = start.x;
		posY = start.y;
		// The end point is a velocity, not a destination.
		velX = end.x;
		velY = end.y;

		// Face along the velocity.
		int angle = FixedTrig.atan2(velY, velX);
		path.setAngle(angle);
		path.setPosition(posX, posY);

		if (trailEffect != -1)
			GameActivity.playSoundEffect(path, trailEffect);
		if (endEffect != -1)
			MessageSprite.create(endEffect, posX, posY, MathUtil.random() % 411777);
	}

	@Override
	public void update() {
		if (GameActivity.tick - expireTime > visibleRange) {
			// The death effect is shown only while the sprite is on screen.
			if (deathEffect != -1 && path.isOnScreen())
				MessageSprite.create(deathEffect, posX, posY, MathUtil.random() % 205889);
			GameActivity.instance.removeEntity(this);
			return;
		}

		path.advance();
		posX += velX;
		posY += velY;
		path.setPosition(posX, posY);

		updateBounds(path);
	}

	@Override
	public void dispatchEvent(int event, Object sender) {
		// Event 1 is handled here and never reaches super. Only senders with offset bit 2 set are
		// damaged.
		if (event == 1) {
			Entity self = (Entity) sender;
			if ((self.offset & 2) != 0) {
				Unit2 creep = (Unit2) self;
				creep.takeHit(damageType, color);
				emit(creep);
			}
			return;
		}
		super.dispatchEvent(event, sender);
	}

	@Override
	public final void draw() {
		updateBounds(path);
	}

	@Override
	protected final Path buildMesh() {
		// Returns the same buffer every time, so the next call overwrites it.
		path.buildMesh(pathBuffer);
		return pathBuffer;
	}

	@Override
	public final void render() {
		if (!path.isOnScreen())
			return;
		GameActivity.queueDraw(path, 3);
	}

	@Override
	public PoolableNode createNode() {
		return new Particle();
	}

	@Override
	public PoolableNode copy() {
		return obtainWith(prototype, this);
	}
}
