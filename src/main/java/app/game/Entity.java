package app.game;

import mojo.PoolableNode;
import mojo.geom.IntBox;
import mojo.geom.Path;

public class Entity extends PoolableNode {
	Entity next;
	Entity prev;
	boolean active;
	byte priority;
	int offset;
	int depth;
	int left;
	int top;
	int right;
	int bottom;
	int sortKey;
	Entity listNext;
	int expireTime = Integer.MAX_VALUE;
	private Path cachedMesh;
	private int cacheStamp;
	
	protected final void copyBase(Entity e) {
		priority = e.priority;
		active = e.active;
		offset = e.offset;
		// Bounds and expiry are reset rather than copied, so the copy starts fresh until
		// updateBounds runs.
		left = 0;
		top = 0;
		right = 0;
		bottom = 0;
		expireTime = Integer.MAX_VALUE;
		removeAllListeners();
	}
	
	public void reset() {}

	public void update() {}

	public void draw() {}

	public final void updateBounds(Animator item) {
		IntBox bb = item.getBounds();
		left = bb.minX >> 16;
		top = bb.minY >> 16;
		right = bb.maxX >> 16;
		bottom = bb.maxY >> 16;
	}

	public final void setOffset(int x,int y) {
		// Packs x into the low 16 bits and y into the high 16 bits. Example: (2, 0) gives 2.
		offset = x | (y << 16);
	}

	protected Path buildMesh() { return null; }

	public void render() {}

	public final boolean isExpired() {
		// The default of Integer.MAX_VALUE never expires.
		return expireTime <= GameActivity.tick;
	}

	// Rebuilt at most once per frame stamp.
	public final Path getMesh() {
		if (cacheStamp == GameApp.frameStamp) return cachedMesh;
		cacheStamp = GameApp.frameStamp;
		cachedMesh = buildMesh();
		return cachedMesh;
	}

	public void onAdded() {}

	public void onRemoved() {}
}
