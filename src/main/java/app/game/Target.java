package app.game;

import mojo.DataReader;
import mojo.geom.Sampler;
import mojo.util.MathUtil;

/**
 * Background target in {@link ShooterScene}. It follows a path sampler
 * and loops random idle frame sets.
 */
public final class Target extends Entity {

	/** Unit definition read from the level data. */
	Unit2 type;
	/** Speed factor read from the level data. */
	int speedFactor;
	/** Position X, 16.16 fixed point. */
	int posX;
	/** Position Y, 16.16 fixed point. */
	int posY;
	/** Start time of the path; pulled back while hit so the target speeds up. */
	int pathStart;
	/** Path speed, 16.16 fixed point. */
	int scrollSpeed;
	/** Path sampler for the target's movement. */
	Sampler path;
	/** Idle frame sets picked from at random. */
	short[] idleFrames;
	/** Animates and draws the target. */
	final Animator mover = new Animator();
	/** World time before which the hit speed-up is active. */
	private int hitTimer;

	/** Pointer-down at {@code (x, y)} — if within 100 px, mark hit. */
	public final void checkHit(int x, int y) {
		// Compares in whole pixels against the animator's 16.16 position; 10000 is 100 squared, so
		// no square root is needed.
		int dx = x - (mover.posX >> 16);
		int dy = y - (mover.posY >> 16);
		int d2 = dx * dx + dy * dy;
		if (d2 > 10000) return;
		// The speed-up lasts 5 time units past the latest hit, and repeated hits extend it.
		hitTimer = GameApp.elapsedTime + 5;
	}

	@Override
	public final void readFrom(DataReader reader) {
		type = (Unit2) reader.readObject();
		speedFactor = reader.readInt();
	}

	@Override
	public final void update() {
		if (!mover.advance()) {
			// The current frame set ended — pick a random idle one.
			int last = idleFrames.length - 1;
			int pick = MathUtil.random() % (last + 1);
			mover.setFrameSet(idleFrames[pick]);
			mover.setSpeed(1);
		}
		// While hit, move the start time back so the path advances faster.
		if (GameApp.elapsedTime < hitTimer) pathStart -= 10;
	}
}
