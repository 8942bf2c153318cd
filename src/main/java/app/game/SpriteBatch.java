/*
 * Holds a packed set of sprites that draw with one indexed call, each sprite as a quad of four
 * vertices. Callers keep stable slot handles, and slotToIndex and indexToSlot map them to packed
 * positions, so remove can fill a hole with the last sprite. Edits only widen a dirty index range;
 * flush rebuilds and uploads just that range, and draw flushes first. reserve must run before any
 * sprite is added, and an atlas must be bound before flush or addSprite.
 */
package app.game;

import mojo.FrameTable;
import mojo.Base;
import mojo.Level;
import mojo.FigureAsset;
import mojo.GeometryData;
import mojo.GlRenderer;
import mojo.Bone;
import mojo.Figure;
import mojo.VertexBuffer;

public final class SpriteBatch extends Base
{
	private int count;
	
	/**
	 * Each entry packs x in the high 16 bits and y in the low 16 bits.
	 */
	private int[] positions;
	/**
	 * Holds half sizes, packed the same way as positions.
	 */
	private int[] packedSizes;
	private byte[] directions;
	private int[] colors;
	private short[] frames;
	private short[] slotToIndex;
	private short[] indexToSlot;
	public static int[] dirOffsets = { 1, 0, 0, 1, -1, 0, 0, -1 };

	private VertexBuffer indexBuffer;
	private VertexBuffer quadBuffer;
	private GeometryData geometry;
	private boolean dirty;
	/**
	 * While clean, dirtyMin is Integer.MAX_VALUE and dirtyMax is Integer.MIN_VALUE, so the first
	 * markDirty sets both to its index.
	 */
	private int dirtyMin;
	private int dirtyMax;
	private FigureAsset atlas;
	private Bone texture;
	
	public final void setAnimation(int tableId)
	{
		FigureAsset atlas = FrameTable.currentSheet();
		// Binds the atlas page named by the table's first frame.
		int mapping = FrameTable.get(tableId).frameAt(0);
		bindAtlas(atlas, atlas.entries[mapping]);
	}
	
	private void markDirty(int index)
	{
		dirty = true;
		
		// The range only grows. Marking 5 and then 2 gives 2..5, and flush then rewrites all four
		// quads, changed or not.
		dirtyMin = Math.min(dirtyMin, index);
		dirtyMax = Math.max(dirtyMax, index);
	}
	
	public final int addSprite(int x, int y, int direction, int color, int texIndex)
	{
		// Each frame has four shorts in rects: x, y, width and height. Halving the size centres
		// the quad, so a 32x20 frame gives sizeX 16 and sizeY 10.
		short[] rects = atlas.rects;
		int rectOffset = texIndex * 4;
		short sizeX = rects[rectOffset + 2];
		short sizeY = rects[rectOffset + 3];
		
		return addSpriteSized(x, y, direction, color, texIndex, sizeX / 2, sizeY / 2);
	}
	
	/**
	 * There is no capacity check, so count must stay below the size given to allocate. y and sizeY
	 * fill the low 16 bits, masked so a negative value leaves x and sizeX intact, and flush reads
	 * them back as signed shorts.
	 */
	public final int addSpriteSized(int x, int y, int direction, int color, int texIndex, int sizeX, int sizeY)
	{
		int index = count;
		count++;

		positions[index] = x << 16 | (y & 0xffff);
		packedSizes[index] = (sizeX << 16) | (sizeY & 0xffff);
		directions[index] = (byte) direction;
		colors[index] = color;
		frames[index] = (short) texIndex;
		markDirty(index);

		// remove stores a freed slot at the index it vacates, so the next add reuses that slot.
		// Before any removal, indexToSlot is the identity.
		short slot = indexToSlot[index];
		slotToIndex[slot] = (short) index;

		return slot;
	}
	
	public final void setDirection(int slot, int direction)
	{
		int index = slotToIndex[slot];
		// The quad is marked dirty only when the value actually changes.
		if (directions[index] != direction)
		{
			directions[index] = (byte) direction;
			markDirty(index);
		}
	}
	
	public final void setFrame(int slot, int frameIndex)
	{
		int index = slotToIndex[slot];
		if (frames[index] != frameIndex)
		{
			frames[index] = (short) frameIndex;
			markDirty(index);
		}
	}
	
	final void flush()
	{
		if (!dirty)
			return;
		
		short[] texSizes = atlas.sizes;
		short[] texIds = atlas.entries;
		short[] rects = atlas.rects;

		int start = dirtyMin;
		int end = dirtyMax;
		GeometryData data = geometry;
		// Each sprite owns four vertices, so sprite index i starts at vertex i * 4.
		int base = start * 4;
		
		int offset = base;
		
		for (int i = start; i <= end; i++)
		{
			int pos = positions[i];
			int size = packedSizes[i];
			
			byte direction = directions[i];
			int color = colors[i];
			short frameIndex = frames[i];
			
			// The arithmetic shift and the short cast turn both halves back into signed values.
			int x = pos >> 16;
			short y = (short) (pos & 0xffff);
			int sizeX = size >> 16;
			short sizeY = (short) (size & 0xffff);
			
			int texId = texIds[frameIndex];

			// The frame's entry picks a texture, and that texture's width and height normalise the
			// frame rectangle into UVs.
			short texSizeX = texSizes[texId * 2 + 0];
			short texSizeY = texSizes[texId * 2 + 1];

			int rectOffset = frameIndex * 4;
			short frameX = rects[rectOffset + 0];
			short frameY = rects[rectOffset + 1];
			short frameSizeX = rects[rectOffset + 2];
			short frameSizeY = rects[rectOffset + 3];

			// The stored direction byte picks a pair from dirOffsets, so it must be 0..3.
			int dirX = dirOffsets[direction * 2 + 0];
			int dirY = dirOffsets[direction * 2 + 1];
			
			// The quad spans from -size to -size + frameSize around the position. With the half
			// sizes from addSprite, that is -16..16 for a 32 px frame.
			int extraX = 0 - sizeX;
			int extraY = 0 - sizeY;
			
			GeometryData.QuadPCTxRT(data.buffer, offset, x, y, dirX, dirY, extraX, extraY, extraX + frameSizeX, extraY + frameSizeY, frameX / (float) texSizeX, frameY / (float) texSizeY, (frameX + frameSizeX) / (float) texSizeX, (frameY + frameSizeY) / (float) texSizeY, color);
			
			offset += 4;
		}
		
		// Only the dirty range is uploaded, (end - start + 1) * 4 vertices starting at vertex
		// base.
		quadBuffer.upload(data, base, base, (end - start + 1)*4);
		
		dirty = false;
		dirtyMin = Integer.MAX_VALUE;
		dirtyMax = Integer.MIN_VALUE;
	}
	
	public final void bindAtlas(FigureAsset atlas, int pageIndex)
	{
		// The texture of the chosen page is the one every sprite draws with.
		Figure page = atlas.figures[pageIndex];
		this.atlas = atlas;
		this.texture = page.texture;
	}
	
	public final void draw()
	{
		if (count == 0)
			return;
		
		// A dirty batch is flushed first, so its changes are drawn this frame.
		if (dirty)
			flush();
		
		GlRenderer.offset(0.0F, 0.0F);
		
		// Six indices per quad, so only the first count packed quads are drawn. This is why remove
		// keeps the batch packed.
		int indexCount = count * 6;
		
		GlRenderer.setColor(-1);
		GlRenderer.bindTexture(texture);
		GlRenderer.setIndexBuffer(indexBuffer);
		GlRenderer.bindBuffer(quadBuffer, 0);
		GlRenderer.drawElements(indexCount);
	}

	public final void reserve(int newCount)
	{
		// count is cleared even when newCount is 0.
		count = 0;
		if (newCount == 0)
			return;
		
		dirty = false;
		dirtyMin = Integer.MAX_VALUE;
		dirtyMax = Integer.MIN_VALUE;

		// The existing arrays and buffers are kept when newCount is strictly below their length;
		// an equal size reallocates.
		if (slotToIndex != null && newCount < slotToIndex.length)
			return;

		positions = new int[newCount];
		packedSizes = new int[newCount];
		directions = new byte[newCount];
		colors = new int[newCount];
		frames = new short[newCount];
		
		slotToIndex = new short[newCount];
		indexToSlot = new short[newCount];

		// A fresh batch hands out slot i for index i.
		for (int i = 0; i < newCount; i++)
			indexToSlot[i] = (short) i;

		if (geometry == null)
			geometry = new GeometryData();
		else
			geometry.release();
		
		geometry.allocate(newCount * 4, 578);
		
		if (quadBuffer != null)
			quadBuffer.release();
		
		quadBuffer = GlRenderer.createBuffer(newCount * 4, 578);
		indexBuffer = Level.createIndexBuffer(newCount);
	}
	
	/**
	 * slot must be live; count is decremented without checking.
	 */
	public final void remove(int slot)
	{
		int index = count - 1;
		count--;

		// Removing the last sprite only shrinks count. That index is no longer drawn, so it needs
		// no flush.
		if (slotToIndex[slot] != index)
		{
			// move the last sprite into the freed index to keep the batch packed
			int lastSlot = indexToSlot[index];
			
			int targetIndex = slotToIndex[slot];
			
			positions[targetIndex] = positions[index];
			packedSizes[targetIndex] = packedSizes[index];
			frames[targetIndex] = frames[index];
			directions[targetIndex] = directions[index];
			colors[targetIndex] = colors[index];

			indexToSlot[targetIndex] = (short) lastSlot;
			slotToIndex[lastSlot] = (short) targetIndex;

			markDirty(targetIndex);
		}
		
		// The freed slot is parked at the now-unused last index, so the next addSpriteSized
		// returns it.
		slotToIndex[slot] = -1;
		indexToSlot[index] = (short) slot;
	}
}
