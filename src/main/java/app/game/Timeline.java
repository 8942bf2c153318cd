package app.game;

import mojo.DataReader;
import mojo.EventListener;
import mojo.PoolableNode;
import mojo.util.ObjectList;

public final class Timeline extends PoolableNode {
  static Timeline prototype = new Timeline();
  Step[] steps;
  int totalLength;
  private int offset;
  private int nextTrigger;
  private int stepIndex;
  private int stepRepeat;

  public final void restartAt(int time) {
    this.stepIndex = 0;
    this.stepRepeat = 0;
    // steps must be non-empty.
    nextTrigger = time + offset + steps[0].delay;
  }

  @Override
  public final void readFrom(DataReader i) {
    if (i.readBoolean()) offset = i.readInt();
    int len = i.readInt();
    steps = new Step[len];
    int segmentLen = 0;
    for (int j = 0; j < len; j++) {
      Step b = new Step();
      b.readFrom(i);
      // Each step adds delay + (repeat-1)*interval. Example: delay 10, repeat 3, interval 5 gives
      // 20.
      segmentLen += b.delay + ((b.repeat - 1) * b.interval);
      steps[j] = b;
    }
    totalLength = offset + segmentLen;
  }

  @Override
  public final void attachChild(PoolableNode g) {
    Timeline c = (Timeline) g;
    offset = c.offset;
    // The steps array is shared, and the playback counters are not copied. Call restartAt before
    // use.
    steps = c.steps;
  }

  public final void applyStepDeltas(ObjectList grid) {
    for (int i = 0; i < steps.length; i++) {
      Step b = this.steps[i];
      Unit2 c = b.target;
      boolean cond = grid.contains(c);
      if (cond) {
        // A non-zero phase moves the target on Y, otherwise on X. A target not yet in grid is
        // zeroed first.
        if (b.phase != 0) c.posY += b.repeat;
        else c.posX += b.repeat;
      } else {
        c.posX = 0;
        c.posY = 0;
        grid.add(c);
        if (b.phase != 0) c.posY += b.repeat;
        else c.posX += b.repeat;
      }
    }
  }

  public final boolean tryAdvance(int time, EventListener rj) {
    // At most one event fires per call. The call returns true once, after the final repeat of the
    // last step. Later calls return false.
    if (time < this.nextTrigger) return false;
    // The counter is incremented before the comparison, so repeat 3 fires three times.
    stepRepeat++;
    Step b = steps[stepIndex];
    rj.handleEvent(11, this, b);
    int delta;
    if (stepRepeat < b.repeat) delta = b.interval;
    else {
      ++stepIndex;
      stepRepeat = 0;
      if (stepIndex >= steps.length) {
        nextTrigger = Integer.MAX_VALUE;
        return true;
      }
      delta = steps[stepIndex].delay;
    }
    this.nextTrigger = time + delta;
    return false;
  }

  @Override
  public final PoolableNode createNode() {
    return new Timeline();
  }

  @Override
  public final PoolableNode copy() {
    return obtainWith(prototype, this);
  }
}
