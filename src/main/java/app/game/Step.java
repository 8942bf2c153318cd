/*
 * Holds one timeline step: a delay, speed and health scales defaulting to 65536, a repeat count,
 * an interval, a target, an optional phase shifted left 16 bits, then score and gold.
 */
package app.game;

import mojo.DataReader;
import mojo.PoolableNode;

public final class Step extends PoolableNode {

  int delay;

  int repeat;

  int interval;

  int speedScale;

  int healthScale;

  Unit2 target;

  int phase;

  int score;

  int gold;

  @Override
  public final void readFrom(DataReader in) {
    delay = in.readInt();
    speedScale = in.readBoolean() ? in.readFixed() : 65536;
    healthScale = in.readBoolean() ? in.readFixed() : 65536;
    repeat = in.readInt();
    interval = in.readInt();
    target = (Unit2) in.readObject();
    if (in.readBoolean()) phase = in.readInt() << 16;
    score = in.readInt();
    gold = in.readInt();
  }
}
