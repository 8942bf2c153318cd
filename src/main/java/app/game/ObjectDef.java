package app.game;

import mojo.DataReader;
import mojo.PoolableNode;

/**
 * Definition record filled by readFrom. Fields are read in one fixed order, so every optional
 * value is preceded by a boolean flag in the stream.
 */
public final class ObjectDef extends PoolableNode {
  /** Converts an encoded distance to pixels: {@code encoded * 6 + 30}, or 0 when unset. */
  private static final int toPixelOffset(int encoded) {
    return encoded == 0 ? 0 : encoded * 6 + 30;
  }
  public int sizeTiles;
  public int sizePixels;
  public int minRange;
  public int maxRange;
  public int reach;
  public int[] waypoints;
  public int soundLength;
  public short[] frames;
  public short[] idleFrames;
  public int hitRadius;
  public int lifespan;
  public int damage;
  public int splashDamage;
  public int stunFrames;
  public int delay;
  public int chainCount;
  public int chainTarget;
  public int targetId;
  public int animSpeed;
  public int soundId;

  @Override
  public final void readFrom(DataReader in) {
    sizeTiles = in.readInt();
    // degrees to 16.16 fixed-point radians (205888 is about pi * 65536)
    sizePixels = in.readInt() * 205888 / 180;
    maxRange = toPixelOffset(in.readInt());
    // The flag is read before the value, and minRange is 0 when the flag is false.
    minRange = in.readBoolean() ? toPixelOffset(in.readInt()) : 0;
    // reach defaults to maxRange, so maxRange must be read before this line.
    reach = in.readBoolean() ? toPixelOffset(in.readInt()) : maxRange;
    targetId = in.readBoolean() ? in.readInt() : -1;
    frames = in.readShorts();
    if (in.readBoolean()) {
      animSpeed = in.readInt();
      // This is the default when the next flag is false. An override goes through the same degree
      // conversion as sizePixels.
      hitRadius = 11438;
      if (in.readBoolean()) hitRadius = in.readInt() * 205888 / 180;
      lifespan = Integer.MAX_VALUE;
      if (in.readBoolean()) lifespan = in.readInt();
      if (in.readBoolean())
        damage = in.readInt();
      if (in.readBoolean()) {
        splashDamage = in.readByte();
      }
      if (in.readBoolean()) {
        stunFrames = in.readByte();
      }
      delay = in.readInt();
      // delay is read after damage, so this adjustment must follow it. Example: damage 10 and
      // delay 4 give 14. A damage of 0 stays 0.
      if (damage > 0) damage += delay;
      chainTarget = -1;
      if (in.readBoolean()) {
        chainTarget = in.readInt();
        // A missing count falls back to delay, so a zero delay also ends up as Integer.MAX_VALUE.
        chainCount = in.readBoolean() ? in.readInt() : delay;
        if (chainCount == 0) chainCount = Integer.MAX_VALUE;
      }
      // Each waypoint takes six ints: a byte, four fixed values and an int. A count of 3 gives 18
      // slots.
      this.waypoints = new int[in.readInt() * 6];
      int n = 0;
      for (int i = 0; i < waypoints.length / 6; i++) {
        waypoints[n++] = in.readByte();
        waypoints[n++] = in.readFixed();
        waypoints[n++] = in.readFixed();
        waypoints[n++] = in.readFixed();
        waypoints[n++] = in.readFixed();
        waypoints[n++] = in.readInt();
      }
    }
    if (in.readBoolean()) {
      soundId = in.readInt();
      soundLength = in.readInt();
      idleFrames = in.readShorts();
    }
  }
}
