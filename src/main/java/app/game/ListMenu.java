package app.game;

import app.route.Route;
import mojo.DataReader;
import mojo.PoolableNode;
import mojo.util.ObjectList;

public final class ListMenu extends PoolableNode
{
	public int gateIndex;
	public Timeline[] items;
	int totalSize;

	Timeline currentItem;
	int cursor;
	
	private Route route;
	private int posX;
	private int posY;
	private int direction;
	
	/**
	 * Resets the menu to its first item and restarts it at tick. items must hold at least one
	 * entry. Units launched afterwards start in direction 1.
	 */
	public final void begin(int tick, int posX, int posY, Route route)
	{
		this.posX = posX;
		this.posY = posY;
		this.route = route;
		this.cursor = 0;
		this.currentItem = items[cursor];
		this.currentItem.restartAt(tick);
		direction = 1;
	}
	
	@Override
	public final void readFrom(DataReader archive)
	{
		gateIndex = archive.readInt();
		int count = archive.readVarInt();
		items = new Timeline[count];
		// Sum of every item's totalLength. It stays 0 when the archive holds no items.
		int totalSize = 0;
		for (int i = 0; i < count; i++)
		{
			Timeline timeline = new Timeline();
			timeline.readFrom(archive);
			totalSize += timeline.totalLength;
			items[i] = timeline;
		}
		this.totalSize = totalSize;
	}

	public final void draw(ObjectList stream)
	{
		for(int i = 0; i < items.length; i++)
			items[i].applyStepDeltas(stream);
	}
	
	@Override
	public final void handleEvent(int type, Object source, Object arg)
	{
		// arg must be a Step. Each event spawns exactly one unit at the stored begin position.
		Step step = (Step) arg;
		Unit2 unit = (Unit2) Unit2.obtainWith(Unit2.prototype, step.target);
		unit.launchTo(posX, posY, route, 1, step.speedScale, step.healthScale, step.phase, step.score, step.gold, direction);
		GameActivity.instance.addEntityAtTail(unit);
		// alternate the launch direction for each spawned unit
		direction = -direction;
	}
}
