package app.game;

import mojo.PoolableNode;
import mojo.geom.IntBox;
import mojo.geom.Path;

public class Entity extends PoolableNode {
	Entity next;
	Entity prev;
	boolean active;
	byte typeId;
	int collisionMask;
	int gridSlot;
	int left;
	int top;
	int right;
	int bottom;
	int mark;
	Entity listNext;
	int addedTick = Integer.MAX_VALUE;
	private Path cachedMesh;
	private int cacheStamp;
	
	protected final void copyBase(Entity e) {
		typeId = e.typeId;
		active = e.active;
		collisionMask = e.collisionMask;
		// Bounds and addedTick are reset rather than copied, so the copy starts fresh until
		// updateBounds runs.
		left = 0;
		top = 0;
		right = 0;
		bottom = 0;
		addedTick = Integer.MAX_VALUE;
		removeAllListeners();
	}
	
	public void reset() {}

	public void update() {}

	public void initBounds() {}

	public final void updateBounds(Animator item) {
		IntBox bb = item.getBounds();
		left = bb.minX >> 16;
		top = bb.minY >> 16;
		right = bb.maxX >> 16;
		bottom = bb.maxY >> 16;
	}

	public final void setCollisionMask(int filter,int segment) {
		// Packs filter into the low 16 bits and segment into the high 16 bits. Example: (2, 0)
		// gives 2.
		collisionMask = filter | (segment << 16);
	}

	protected Path buildMesh() { return null; }

	public void render() {}

	public final boolean isAdded() {
		// The default of Integer.MAX_VALUE is never reached.
		return addedTick <= GameActivity.tick;
	}

	// Rebuilt at most once per frame stamp.
	public final Path getMesh() {
		if (cacheStamp == GameApp.frameStamp) return cachedMesh;
		cacheStamp = GameApp.frameStamp;
		cachedMesh = buildMesh();
		return cachedMesh;
	}

	public void onWaveStart() {}

	public void onWaveEnd() {}
}
