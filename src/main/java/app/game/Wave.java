/*
 * Holds one wave: an optional briefing, label and module reward, plus the spawn groups read from
 * the stream. spawnAll resets the wave clock and starts each group at its gate's tile centre on
 * that gate's route. collectGroups lets a gate draw its group into a list.
 */
package app.game;

import app.route.Route;
import mojo.DataReader;
import mojo.PoolableNode;
import mojo.util.ObjectList;

public final class Wave extends PoolableNode {
  LocalizedStrings briefing;
  String label;
  int moduleReward;
  ListMenu[] spawns;
  int tick;
  int duration;
  int finishedSpawns;

  private void placeSpawn(ListMenu b) {
    Level level = GameActivity.level;
    Actor gate = level.gates[b.gateIndex];
    // cell holds a tile index split by level width. Example: width 10 and index 23 give tile
    // (3,2), centred at (210,150).
    int cell = gate.cell;
    Route path = gate.getOutput();
    int width = level.width;
    int tx = (cell % width);
    int ty = (cell / width);
    b.begin(tick, (tx * 60 + 30) << 16, (ty * 60 + 30) << 16, path);
    // beginAttack is called on the gate once for each group started there.
    gate.beginAttack();
  }

  public final void spawnAll() {
    tick = 0;
    finishedSpawns = 0;
    for (int i = 0; i < this.spawns.length; i++) {
      placeSpawn(this.spawns[i]);
    }
  }

  @Override
  public final void readFrom(DataReader in) {
    if (in.readBoolean()) {
      briefing = new LocalizedStrings();
      briefing.readFrom(in);
    }
    if (in.readBoolean()) label = NLS(in.readString());
    if (in.readBoolean()) moduleReward = in.readInt();
    int count = in.readInt();
    spawns = new ListMenu[count];
    int max = 0;
    for (int i = 0; i < count; i++) {
      ListMenu c = new ListMenu();
      c.readFrom(in);
      max = Math.max(max, c.totalSize);
      spawns[i] = c;
    }
    // The duration is one more than the largest group totalSize. Example: sizes 40 and 55 give 56.
    duration = max + 1;
  }

  public final void collectGroups(Actor gate, ObjectList q) {
    int gateIndex = gate.index;
    for (int i = 0; i < this.spawns.length; i++) {
      ListMenu b = spawns[i];
      // Only the first spawn whose gateIndex matches is drawn.
      if (b.gateIndex == gateIndex) {
        b.draw(q);
        return;
      }
    }
  }
}
