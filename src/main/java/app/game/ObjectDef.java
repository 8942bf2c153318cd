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
  public int price;
  public int turnRate;
  public int minRange;
  public int maxRange;
  public int reach;
  public int[] firePoints;
  public int readyIcon;
  public short[] frames;
  public short[] idleFrames;
  public int turnLimit;
  public int burstSize;
  public int reload;
  public int windupFrames;
  public int recoveryFrames;
  public int activeFrames;
  public int fireSoundInterval;
  public int fireSound;
  public int effectAnim;
  public int fireAnim;
  public int slotIcon;

  @Override
  public final void readFrom(DataReader in) {
    price = in.readInt();
    // degrees to 16.16 fixed-point radians (205888 is about pi * 65536)
    turnRate = in.readInt() * 205888 / 180;
    maxRange = toPixelOffset(in.readInt());
    // The flag is read before the value, and minRange is 0 when the flag is false.
    minRange = in.readBoolean() ? toPixelOffset(in.readInt()) : 0;
    // reach defaults to maxRange, so maxRange must be read before this line.
    reach = in.readBoolean() ? toPixelOffset(in.readInt()) : maxRange;
    effectAnim = in.readBoolean() ? in.readInt() : -1;
    frames = in.readShorts();
    if (in.readBoolean()) {
      fireAnim = in.readInt();
      // This is the default when the next flag is false. An override goes through the same degree
      // conversion as turnRate.
      turnLimit = 11438;
      if (in.readBoolean()) turnLimit = in.readInt() * 205888 / 180;
      burstSize = Integer.MAX_VALUE;
      if (in.readBoolean()) burstSize = in.readInt();
      if (in.readBoolean())
        reload = in.readInt();
      if (in.readBoolean()) {
        windupFrames = in.readByte();
      }
      if (in.readBoolean()) {
        recoveryFrames = in.readByte();
      }
      activeFrames = in.readInt();
      // activeFrames is read after reload, so this adjustment must follow it. Example: reload 10
      // and activeFrames 4 give 14. A reload of 0 stays 0.
      if (reload > 0) reload += activeFrames;
      fireSound = -1;
      if (in.readBoolean()) {
        fireSound = in.readInt();
        // A missing interval falls back to activeFrames, so a zero activeFrames also ends up as
        // Integer.MAX_VALUE.
        fireSoundInterval = in.readBoolean() ? in.readInt() : activeFrames;
        if (fireSoundInterval == 0) fireSoundInterval = Integer.MAX_VALUE;
      }
      // Each fire point takes six ints: a byte, four fixed values and an int. A count of 3 gives 18
      // slots.
      this.firePoints = new int[in.readInt() * 6];
      int n = 0;
      for (int i = 0; i < firePoints.length / 6; i++) {
        firePoints[n++] = in.readByte();
        firePoints[n++] = in.readFixed();
        firePoints[n++] = in.readFixed();
        firePoints[n++] = in.readFixed();
        firePoints[n++] = in.readFixed();
        firePoints[n++] = in.readInt();
      }
    }
    if (in.readBoolean()) {
      slotIcon = in.readInt();
      readyIcon = in.readInt();
      idleFrames = in.readShorts();
    }
  }
}
