/*
 * A Particle that steers toward its module's target. After delay ticks, and then every interval
 * ticks, it turns its velocity toward the target by at most turnRate. Its speed stays the
 * magnitude taken at reset. When lifetime runs out it calls emit with no target, so the hit sound,
 * effect and area effect still fire, but a zero-radius area effect does nothing. Otherwise it
 * moves as Particle does.
 */
package app.game;

import mojo.DataReader;
import mojo.FixedTrig;
import mojo.PoolableNode;
import mojo.util.MathUtil;

public final class HomingEffect extends Particle {
	private static HomingEffect prototype = new HomingEffect();

	// Config values
	private int delay; // in ticks
	private int turnRate; // largest turn per step, in fixed-point radians

	// State
	private int nextTick; // game tick of the next turn
	private int interval; // in ticks
	private int speed;

	@Override
	public final void readFrom(DataReader reader) {
		super.readFrom(reader);
		delay = reader.readVarInt();
		interval = reader.readVarInt();
		// Converts degrees to 16.16 radians; 90 becomes 90 * 205888 / 180 = 102944.
		turnRate = (reader.readVarInt() * 205888) / 180;
	}

	@Override
	public final void attachChild(PoolableNode node) {
		HomingEffect other = (HomingEffect) node;
		delay = other.delay;
		interval = other.interval;
		turnRate = other.turnRate;
		super.attachChild(node);
	}

	@Override
	public final void reset() {
		super.reset();
		nextTick = GameActivity.tick + delay;
		// Every turn rebuilds the velocity at this magnitude, so steering changes direction only.
		speed = FixedTrig.hypot(velX, velY);
	}

	@Override
	public final void update() {
		if (GameActivity.tick - addedTick > lifetime) {
			emit(null);
			return;
		}

		if (GameActivity.tick >= nextTick) {
			// An interval of 0 turns on every tick.
			nextTick = GameActivity.tick + interval;

			Unit2 target = module.target;
			if (target != null) {
				// Track homing target.
				int targetX = target.posX;
				int targetY = target.posY - target.elevation;
				int dx = targetX - posX;
				int dy = targetY - posY;
				int angle = FixedTrig.atan2(dy, dx);

				// Turn toward the target angle, limited by the turn rate.
				int velAngle = FixedTrig.atan2(velY, velX);
				int delta = MathUtil.angleDiff(velAngle, angle);
				// A half-radian gap with a turnRate of a fifth of a radian turns only a fifth of a
				// radian this step.
				velAngle += MathUtil.clamp(delta, -turnRate, turnRate);

				// Transform angle back to vector.
				velX = FixedTrig.multiply(speed, FixedTrig.cos(velAngle));
				velY = FixedTrig.multiply(speed, FixedTrig.sin(velAngle));
				sprite.setAngle(velAngle);
			}
		}

		sprite.advance();
		posX += velX;
		posY += velY;
		sprite.setPosition(posX, posY);

		updateBounds(sprite);
	}

	@Override
	public final PoolableNode createNode() {
		return new HomingEffect();
	}

	@Override
	public final PoolableNode copy() {
		return obtainWith(prototype, this);
	}
}
