/*
 * Schedules a list of steps over time. readFrom loads the steps and the total span, and restartAt
 * sets the first trigger. tryAdvance, called with the current time, sends the due step to the
 * listener as event 11. Each step fires repeat times, interval apart, after its delay. After the
 * last step, the trigger moves to Integer.MAX_VALUE and true is returned once. Copies share the
 * steps array and the offset with their source.
 */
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
    nextTrigger = time + offset + steps[0].delay;
  }

  @Override
  public final void readFrom(DataReader in) {
    if (in.readBoolean()) offset = in.readInt();
    int len = in.readInt();
    steps = new Step[len];
    int segmentLen = 0;
    for (int j = 0; j < len; j++) {
      Step step = new Step();
      step.readFrom(in);
      // A step spans its delay plus repeat-1 intervals. Example: delay 30, repeat 4 and interval
      // 10 add 60.
      segmentLen += step.delay + ((step.repeat - 1) * step.interval);
      steps[j] = step;
    }
    totalLength = offset + segmentLen;
  }

  @Override
  public final void attachChild(PoolableNode node) {
    Timeline other = (Timeline) node;
    offset = other.offset;
    steps = other.steps;
  }

  public final void applyStepDeltas(ObjectList grid) {
    for (int i = 0; i < steps.length; i++) {
      Step step = this.steps[i];
      Unit2 unit = step.target;
      if (grid.contains(unit)) {
        // posY is used when phase is nonzero and posX otherwise; the step's repeat count is added
        // to it.
        if (step.phase != 0) unit.posY += step.repeat;
        else unit.posX += step.repeat;
      } else {
        // A unit not yet in the grid has its position zeroed before it is added, so repeated steps
        // on it accumulate from 0.
        unit.posX = 0;
        unit.posY = 0;
        grid.add(unit);
        if (step.phase != 0) unit.posY += step.repeat;
        else unit.posX += step.repeat;
      }
    }
  }

  public final boolean tryAdvance(int time, EventListener listener) {
    if (time < this.nextTrigger) return false;
    stepRepeat++;
    Step step = steps[stepIndex];
    listener.handleEvent(11, this, step);
    int delta;
    if (stepRepeat < step.repeat) delta = step.interval;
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
