/*
 * Tints the whole screen through an AlphaOverlay whose alpha follows the sampled curve over the
 * ticks since the entity was added. When the elapsed time reaches curve.maxKey, the overlay and
 * the entity are removed. The entity draws nothing itself.
 */
package app.game;

import mojo.DataReader;
import mojo.Graphics;
import mojo.PoolableNode;
import mojo.geom.Sampler;

public final class TintedSprite extends Projectile {
	private static TintedSprite prototype = new TintedSprite();

	// Config values
	private int tint;
	private Sampler curve; // alpha
	private int soundId;

	// State
	private AlphaOverlay overlay = new AlphaOverlay();

	@Override
	public final void setModule(Unit module, int firePoint) {
		super.setModule(module, firePoint);
	}

	@Override
	public final void readFrom(DataReader reader) {
		// Defaults to white when no tint is given.
		tint = reader.hasOptional() ? reader.readInt() : 0xFFFFFF;
		curve = (Sampler) reader.readObject();
		soundId = reader.hasOptional() ? reader.readVarInt() : -1;
	}

	@Override
	public final void attachChild(PoolableNode node) {
		TintedSprite other = (TintedSprite) node;
		tint = other.tint;
		curve = other.curve;
		soundId = other.soundId;
		copyBase(other);
	}

	@Override
	public final void reset() {
		super.reset();
		GameActivity.instance.addRenderable(overlay);
		if (soundId != -1)
			RenderCache.randomEffect(soundId, 1);
		// Calling update here sets the overlay color before it is first drawn.
		update();
	}

	@Override
	public final void update() {
		int lifetime = GameActivity.tick - addedTick;
		if (lifetime >= curve.maxKey) {
			overlay.remove();
			GameActivity.instance.removeEntity(this);
			return;
		}
		// Scales the 16.16 sample to 0–255: 32768 gives 127.
		int alpha = (curve.sample(lifetime)[0] * 255) >> 16;
		overlay.color = Graphics.blendColor(tint, alpha, 1);
	}

	@Override
	public final void render() {
	}

	@Override
	public final PoolableNode createNode() {
		return new TintedSprite();
	}

	@Override
	public final PoolableNode copy() {
		return obtainWith(prototype, this);
	}
}
