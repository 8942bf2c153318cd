package app.game;

import mojo.PoolableNode;
import mojo.TextBuilder;
import mojo.geom.FixedMatrix;
import mojo.util.MathUtil;

/**
 * Shared scratch objects that are reused instead of being allocated
 * each time they are needed.
 */
public final class RenderCache {
  /** Reusable {@link TextBuilder} for building display strings. */
  public static final TextBuilder textScratch = new TextBuilder(64);

  /** Preallocated {@link FixedMatrix} returned by {@link #setScratchPoint}. */
  public static final FixedMatrix pointScratch = new FixedMatrix();

  /** Preallocated {@link FixedMatrix}. */
  public static final FixedMatrix clipScratch = new FixedMatrix();

  /** Preallocated {@link FixedMatrix} for per-draw transform operations. */
  public static final FixedMatrix transformScratch = new FixedMatrix();

  /**
   * Fetches the pooled {@link SoundPlayer} with the given id and updates it.
   *
   * @param resId the pool key
   * @return the pooled {@link SoundPlayer}
   */
  public static SoundPlayer getEffect(int resId) {
    // The cast throws ClassCastException if the pooled slot does not hold a SoundPlayer.
    SoundPlayer p = (SoundPlayer) PoolableNode.getPooled(resId);
    p.update();
    return p;
  }

  /**
   * Sets the scratch point matrix to the given translation and returns it.
   *
   * @param x the X translation
   * @param y the Y translation
   * @return the reusable {@link FixedMatrix} configured with the supplied offset
   */
  public static FixedMatrix setScratchPoint(int x, int y) {
    // Always returns the same instance, so each call overwrites the previous result. Callers must
    // not keep it across calls.
    pointScratch.setTranslate(x, y);
    return pointScratch;
  }

  /**
   * Tests whether a point lies within an axis-aligned rectangle.
   *
   * @param px point X
   * @param py point Y
   * @param rx rectangle X
   * @param ry rectangle Y
   * @param rw rectangle width
   * @param rh rectangle height
   * @return {@code true} if the point is inside the rectangle
   */
  public static boolean inRect(int px, int py, int rx, int ry, int rw, int rh) {
    // The range is half-open. With rx 0 and rw 10, x values 0 through 9 pass and 10 does not.
    return px >= rx && px < rx + rw && py >= ry && py < ry + rh;
  }

  /**
   * Picks a random entry from a consecutive block of pool slots and updates it.
   *
   * @param baseId   the first pool slot index in the range
   * @param variants number of sequential slots to choose from
   * @return the selected {@link SoundPlayer}
   */
  public static SoundPlayer randomEffect(int baseId, int variants) {
    // variants must be at least 1 or the modulo throws. With base 10, variants 3 and a
    // non-negative random value, slots 10 to 12 are used.
    SoundPlayer p = (SoundPlayer) PoolableNode.getPooled(baseId + (MathUtil.random() % variants));
    p.update();
    return p;
  }
}
