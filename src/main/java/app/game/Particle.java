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
	private int areaEffect; // area effect spawned where the particle ends
	private int areaRadius;
	private int areaStartRadius;
	protected int lifetime; // Destroy projectile after this many ticks.
	private int damageType;
	private int damage;
	private int spriteId;
	private int launchSound;
	private int hitEffect;
	private int hitSound;
	private int launchEffect;
	private int deathEffect;

	// State
	protected int posX;
	protected int posY;
	protected int velX;
	protected int velY;
	protected final Animator sprite = new Animator();
	private final Path pathBuffer = new Path();

	// Helpers

	protected final void emit(Unit2 target) {
		// emit always ends in recycle, so callers must not touch this particle afterwards.
		if (hitSound != -1)
			GameActivity.playSoundEffect(sprite, hitSound);
		if (hitEffect != -1) {
			MessageSprite.create(hitEffect, posX, posY, MathUtil.random() % 205889);
		}
		if (areaEffect != -1) {
			AreaEffect effect = (AreaEffect) PoolableNode.pool[areaEffect];
			// With a zero radius the area effect is applied once to target, or not at all when
			// target is null.
			if (areaRadius == 0) {
				if (target != null)
					effect.applyTo(target);
			} else {
				// Otherwise a copy of the pooled effect is placed here with a random angle, with
				// start radius areaStartRadius and radius areaRadius.
				AreaEffect nova = (AreaEffect) AreaEffect.obtainWith(AreaEffect.prototype, effect);
				nova.configure(posX, posY, MathUtil.random() % 205889, areaStartRadius, areaRadius);
				GameActivity.instance.addEntityAtTail(nova);
			}
		}

		GameActivity.instance.removeEntity(this);
	}

	// Main methods

	@Override
	public void readFrom(DataReader reader) {
		lifetime = reader.readVarInt();
		areaEffect = -1;
		if (reader.hasOptional()) {
			areaEffect = reader.readVarInt();
			// Radii are stored as six times the read value, and the start radius defaults to it.
			areaRadius = reader.readVarInt() * 6;
			areaStartRadius = areaRadius;
			if (reader.hasOptional())
				areaStartRadius = reader.readVarInt() * 6;
		}
		damageType = reader.readVarInt();
		damage = reader.readInt();
		spriteId = reader.readVarInt();
		launchSound = reader.hasOptional() ? reader.readVarInt() : -1;
		launchEffect = reader.hasOptional() ? reader.readVarInt() : -1;
		hitSound = reader.hasOptional() ? reader.readVarInt() : -1;
		hitEffect = reader.hasOptional() ? reader.readVarInt() : -1;
		deathEffect = reader.hasOptional() ? reader.readVarInt() : -1;
		// Zero means the particle never expires, because no tick difference exceeds 0x7FFFFFFF.
		if (lifetime == 0)
			lifetime = Integer.MAX_VALUE;
	}

	@Override
	public void attachChild(PoolableNode node) {
		Particle other = (Particle) node;
		lifetime = other.lifetime;
		areaEffect = other.areaEffect;
		areaRadius = other.areaRadius;
		areaStartRadius = other.areaStartRadius;
		damageType = other.damageType;
		damage = other.damage;
		spriteId = other.spriteId;
		launchSound = other.launchSound;
		launchEffect = other.launchEffect;
		hitSound = other.hitSound;
		hitEffect = other.hitEffect;
		deathEffect = other.deathEffect;
		copyBase(other);
	}

	@Override
	public void reset() {
		super.reset();
		active = true;
		setCollisionMask(4, 2);

		sprite.setFrameSet(spriteId);
		sprite.setTime(1);
		sprite.setSpeed(0);

		Point2 start = this.start, end = this.end; // Scratch buffers.
		module.getFirePoint(firePoint, start, end);

		posX = start.x;
		posY = start.y;
		// The end point is a velocity, not a destination.
		velX = end.x;
		velY = end.y;

		// Face along the velocity.
		int angle = FixedTrig.atan2(velY, velX);
		sprite.setAngle(angle);
		sprite.setPosition(posX, posY);

		if (launchSound != -1)
			GameActivity.playSoundEffect(sprite, launchSound);
		if (launchEffect != -1)
			MessageSprite.create(launchEffect, posX, posY, MathUtil.random() % 411777);
	}

	@Override
	public void update() {
		if (GameActivity.tick - addedTick > lifetime) {
			// The death effect is shown only while the sprite is on screen.
			if (deathEffect != -1 && sprite.isOnScreen())
				MessageSprite.create(deathEffect, posX, posY, MathUtil.random() % 205889);
			GameActivity.instance.removeEntity(this);
			return;
		}

		sprite.advance();
		posX += velX;
		posY += velY;
		sprite.setPosition(posX, posY);

		updateBounds(sprite);
	}

	@Override
	public void dispatchEvent(int event, Object sender) {
		// Event 1 is handled here and never reaches super. Only senders with collisionMask bit 2 set are
		// damaged.
		if (event == 1) {
			Entity entity = (Entity) sender;
			if ((entity.collisionMask & 2) != 0) {
				Unit2 creep = (Unit2) entity;
				creep.takeHit(damageType, damage);
				emit(creep);
			}
			return;
		}
		super.dispatchEvent(event, sender);
	}

	@Override
	public final void initBounds() {
		updateBounds(sprite);
	}

	@Override
	protected final Path buildMesh() {
		// Returns the same buffer every time, so the next call overwrites it.
		sprite.buildMesh(pathBuffer);
		return pathBuffer;
	}

	@Override
	public final void render() {
		if (!sprite.isOnScreen())
			return;
		GameActivity.queueDraw(sprite, 3);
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
