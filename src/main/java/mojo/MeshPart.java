/*
 * Loads a packed skeletal figure set from the "figures" stream, evaluates every frame of every
 * part once at load time, and bakes the results into GPU vertex buffers. load() reads keyframes,
 * channel curves and point data into shared static arrays, then calls buildVertices for each part.
 * buildVertices samples the curves, depth-sorts keyframes, emits textured quads and transformed
 * points, and reuses earlier identical frames, matched by CRC hash and then a byte compare. Each
 * frame ends up as three ints in frameData: quad count with first vertex, and a packed integer
 * bounding box that drawRange, getBounds and applyTransform read. initSkeleton must run before
 * drawing so the texture is set, and getBounds and applyTransform hand back one shared scratch
 * box.
 */
package mojo;

import mojo.geom.FixedMatrix;
import mojo.geom.FloatBox;
import mojo.geom.IntBox;
import mojo.geom.Matrix;
import mojo.geom.Point2;
import mojo.util.Crc32;
import mojo.util.IntHashMap;

/**
 * Asset data lives in static arrays shared by all parts; an instance holds only its start offsets
 * into them, its frame range, the vertex buffer it draws from and its tint.
 */
public final class MeshPart extends Base {
	/**
	 * Key frame numbers and values for every animation curve, addressed in parallel through
	 * channelDescs; within one curve the key frames must ascend for the binary search in
	 * buildVertices.
	 */
	private static short[] curveKeys;
	private static int[] curveValues;
	/**
	 * Three shorts per channel: a head whose low byte is the key count and whose high byte selects
	 * the keyframe slot written, then the curve key start and the value start.
	 */
	private static short[] channelDescs;
	/**
	 * Three ints per baked frame: quad count << 24 | first vertex, then left << 16 | top and right
	 * << 16 | bottom in whole units.
	 */
	private static int[] frameData;
	private static int frameBase;
	/**
	 * Ten ints per keyframe: parent << 24 | flags << 16 | atlas entry, anchor x << 16 | y, colour,
	 * depth, scaleX, scaleY, rotation, translateY, translateX (16.16 fixed), then channel count <<
	 * 24 | start in channelIndices. Sampling curves overwrites slots 2 to 8.
	 */
	private static int[] keyframeData;
	private static int keyframeBase;
	/**
	 * Per-keyframe runs of channelDescs triple numbers.
	 */
	private static short[] channelIndices;
	private static int channelBase;
	/**
	 * Running totals while parts are read; at the end they are the lengths of pointCounts and
	 * shortBuffer.
	 */
	private static int byteBase;
	private static int shortBase;
	private static MeshPart[] parts;
	private static FigureAsset atlas;
	private static Bone texture;
	/**
	 * partGroups entries are part count << 16 | first part index; groupRanges entries are entry
	 * count << 16 | first index into partGroups.
	 */
	private static int[] partGroups;
	private static int[] groupRanges;
	/**
	 * Point baking output: pointCounts holds one byte per point-bearing keyframe, and shortBuffer
	 * holds, per frame, a 5-short header (mask, min and max point) plus two shorts per point.
	 */
	public static byte[] pointCounts;
	public static short[] shortBuffer;
	private static boolean supportsBatching = true;
	/**
	 * Largest quad count of any baked frame; sizes the one index buffer every draw uses.
	 */
	private static int maxQuadCount;
	private static VertexBuffer quadIndices;
	private static VertexBuffer sharedBatch;
	/**
	 * Maps a frame's geometry hash to the frameData index that first produced it; set only while
	 * load bakes.
	 */
	private static IntHashMap vertexCache;
	private static int bakeCount;
	private static int reusedVertices;
	private static int reuseHits;
	/**
	 * Two ints per atlas entry: origin x << 16 | y, then point count << 24 | start of its
	 * coordinates in vertexCoords.
	 */
	private static int[] vertexWords;
	private static short[] vertexCoords;
	private static final FloatBox boundsBox = new FloatBox();
	private static final IntBox boundsScratch = new IntBox();
	private static final Point2 pointScratch = new Point2();
	private static final FixedMatrix drawStateScratch = new FixedMatrix();
	private final static Matrix matrixA = new Matrix();
	private final static Matrix matrixB = new Matrix();
	/**
	 * Counting-sort scratch: one bucket per integer depth from -7 to 7.
	 */
	private final static int[] bucketCounts = new int[15];
	private final static int[] groupOffsets = new int[15];
	/**
	 * Draw order of one frame's keyframes; its length and byte entries cap a part at 128
	 * keyframes.
	 */
	private final static byte[] sortOrder = new byte[128];
	private final static Matrix matrixC = new Matrix();
	private short keyframeCount;
	private int frameStart;
	private int keyframeStart;
	private int channelStart;
	private VertexBuffer batch;
	public short partIndex;
	public short groupIndex;
	public short frameCount;
	public short firstFrame;
	public short lastFrame;
	public short ticksPerFrame;
	/**
	 * Point-bearing keyframe count << 24 | start of this part's bytes in pointCounts; zero when
	 * the part has none, which buildVertices reads as having no points.
	 */
	public int bufferByteStart;
	/**
	 * Point total << 24 | start of this part's frames in shortBuffer.
	 */
	public int bufferShortStart;
	private int color = -1;

	/**
	 * Bakes every frame of this part into vbuf from vertex maxVertex and returns the next free
	 * vertex. Per frame it samples curves into keyframeData, orders keyframes by depth, writes
	 * points to shortBuffer and one quad per drawn keyframe, then records the frame in frameData.
	 * It needs vertexCache to be set.
	 */
	private int buildVertices(GeometryData vbuf, int maxVertex) {
		int[] wordData = vertexWords;
		int[] kfData = keyframeData;

		boolean hasPoints = this.bufferByteStart > 0;

		// One point count is written per point-bearing keyframe, in unsorted order, filling
		// exactly the pointKeyframes bytes reserved at load.
		if (hasPoints) {
			byte[] byteBuf = pointCounts;
			int byteIdx = this.bufferByteStart & 0xffffff;

			int kfIdx = keyframeStart;

			for (int k = 0; k < keyframeCount; ++k, kfIdx += 10) {
				int flags0 = kfData[kfIdx + 0];

				if ((flags0 >> 16 & 0x10) == 0) {
					int pointCount = wordData[(flags0 & 0xffff) * 2 + 1] >> 24 & 0xff;

					if (pointCount != 0) {
						byteBuf[byteIdx++] = (byte)pointCount;
					}
				}
			}
		}

		final short[] pageSizes = atlas.sizes;
		final short[] rects = atlas.rects;
		final short pageWidth = pageSizes[0];
		final short pageHeight = pageSizes[1];

		final int[] crcTable = Crc32.getTable();
		final int[] frames = frameData;
		final short[] shortBufArr = shortBuffer;

		int bufferShort = this.bufferShortStart;
		int bufferBaseOffset = bufferShort & 0xffffff;
		// Shorts per frame in shortBuffer: the 5-short header plus x and y per point, so 3 points
		// give 11.
		int stride = (bufferShort >> 24 & 0xff) * 2 + 5;
		int frameIdx = frameStart;

		for (int i = 0; i < this.frameCount; ++i, frameIdx += 3) {
			int kfIdx = keyframeStart;

			int depths = 0;

			for (int k = 0; k < keyframeCount; ++k, kfIdx += 10) {
				int meta = kfData[kfIdx + 9];
				int numChannels = meta >> 24 & 0xff;
				int descStart = meta & 0xffffff;

				if (numChannels > 0) {
					final short[] channelIdx = channelIndices;
					final short[] channelDesc = channelDescs;
					final int[] kd = keyframeData;
					final int base = keyframeStart + k * 10;
					final short[] ck = curveKeys;
					final int[] cv = curveValues;

					for (int c = 0; c < numChannels; ++c) {
						// descCount keys start at curveBase in curveKeys and at valueBase in
						// curveValues.
						int descBase = (channelIdx[descStart++] & 0xffff) * 3;
						short descHead = channelDesc[descBase];
						int curveBase = channelDesc[descBase + 1] & 0xffff;
						int valueBase = channelDesc[descBase + 2] & 0xffff;
						int descCount = descHead & 0xff;
						short startFrame = ck[curveBase];
						short endFrame = ck[curveBase + descCount - 1];
						int value;

						// Frames up to the first key, or from the last key on, take the end
						// values, so the search below runs only strictly inside the curve.
						if (i <= startFrame) {
							value = cv[valueBase];
						}
						else if (i < endFrame) {
							/* binary search for pair */
							int left = 0;
							// The loop keeps ck[curveBase+left] <= i < ck[curveBase+right] and
							// halves the range until i lies between two adjacent keys.
							int right = descCount - 1;
							int mid = right / 2;

							while (true) {
								int idx = curveBase + mid;
								if (i < ck[idx]) {
									right = mid;
								}
								else {
									if (i < ck[idx + 1]) {
										short t0 = ck[idx];
										short t1 = ck[idx + 1];
										int v0 = cv[valueBase + mid];
										int v1 = cv[valueBase + mid + 1];
										// Interpolates in long to avoid overflow; keys 0 and 10
										// with values 0 and 65536 give 32768 at frame 5.
										value = v0 + (int)((long)(i - t0) * (v1 - v0) / (t1 - t0));
										break;
									}

									left = mid;
								}

								mid = (left + right) / 2;
							}
						}
						else {
							value = cv[valueBase + descCount - 1];
						}

						// The head's high byte picks the slot: 0 depth, 1 and 2 scale, 3 rotation
						// converted to radians, 4 and 5 translation, 6 to 9 one byte each of the
						// colour word.
						switch (descHead >> 8) {
							case 0:
								kd[base + 3] = value;
								break;
							case 1:
								kd[base + 4] = value;
								break;
							case 2:
								kd[base + 5] = value;
								break;
							case 3:
								kd[base + 6] = FixedTrig.toRadians(value);
								break;
							case 4:
								kd[base + 8] = value;
								break;
							case 5:
								kd[base + 7] = value;
								break;
							case 6: {
								int tc0 = base + 2;
								// Colour channels are 16.16 fractions scaled to 0..255, so 65536
								// gives 255 and 32768 gives 127; this case fills the top byte.
								kd[tc0] = value * 255 >> 16 << 24 | kd[tc0] & 0xffffff;
								break;
							}
							case 7: {
								int tc0 = base + 2;
								kd[tc0] = value * 255 >> 16 << 16 | kd[tc0] & ~0xff0000;
								break;
							}
							case 8: {
								int tc0 = base + 2;
								kd[tc0] = value * 255 >> 16 << 8 | kd[tc0] & ~0xff00;
								break;
							}
							case 9: {
								int tc0 = base + 2;
								kd[tc0] = value * 255 >> 16 << 0 | kd[tc0] & ~0xff;
								break;
							}
							default:
								break;
						}
					}
				}

				// The OR of all depths shows whether any keyframe has a nonzero depth after
				// sampling.
				depths |= kfData[kfIdx + 3];
			}

			// With all depths zero, keyframes are drawn in stored order and the sort is skipped.
			if (depths == 0) {
				for (int j = 0; j < keyframeCount; ++j) {
					sortOrder[j] = (byte)j;
				}
			}
			else {
				// counting sort of the keyframes by their depth value
				int[] bucketCountsLocal = bucketCounts;

				for (int j = 0; j < 15; ++j) {
					bucketCountsLocal[j] = 0;
				}

				kfIdx = keyframeStart;

				for (int j = 0; j < keyframeCount; ++j, kfIdx += 10) {
					// Depth is stored as whole units << 16, so depth -2 lands in bucket 5.
					bucketCountsLocal[(kfData[kfIdx + 3] >> 16) + 7]++;
				}

				int[] groupOffsetsLocal = groupOffsets;
				groupOffsetsLocal[0] = 0;
				int accum = 0;

				// Prefix sums give each bucket its first output slot.
				for (int j = 1; j < 15; ++j) {
					accum += bucketCountsLocal[j - 1];
					groupOffsetsLocal[j] = accum;
				}

				kfIdx = keyframeStart;

				for (int j = 0; j < keyframeCount; ++j, kfIdx += 10) {
					int bucket = (kfData[kfIdx + 3] >> 16) + 7;
					// Placing keyframes in index order keeps equal depths in stored order, and
					// lower depths come first.
					sortOrder[groupOffsetsLocal[bucket]++] = (byte)j;
				}
			}

			byte[] order = sortOrder;

			int outBase = bufferBaseOffset + i * stride;
			int outIdx = outBase + 5;
			int vertex = maxVertex;
			int pointMask = 0;
			int pointIndex = -1;
			// CRC state over everything that shapes this frame's quads, seeded with -1 as in
			// CRC-32.
			int frameHash = -1;

			for (int j = 0; j < keyframeCount; ++j) {
				byte keyIdx = order[j];
				int kfOffset = keyframeStart + keyIdx * 10;

				int flags0 = kfData[kfOffset + 0];
				int wordIdx = flags0 & 0xffff;
				int bIdx = wordIdx * 2;
				int flags1 = flags0 >> 16;
				// Flag 0x10 zeroes the point word, so the keyframe adds no points and does not
				// advance pointIndex. This matches the count taken at load.
				int skipMask = (flags1 & 0x10) == 0 ? -1 : 0;
				int pointWord = wordData[bIdx + 1] & skipMask;
				// pointIndex ends up as the index of this keyframe among the point-bearing ones, in
				// draw order. It starts at -1 so the first such keyframe gets bit 0 of pointMask.
				// Only 16 bits survive the short store.
				pointIndex += (pointWord != 0 ? 1 : 0);

				// Keyframes with 0x80 emit nothing, but they have already advanced pointIndex above.
				if ((flags1 & 0x80) != 0) {
					continue;
				}

				int scaleX = kfData[kfOffset + 4];
				int scaleY = kfData[kfOffset + 5];

				// A zero scale collapses the keyframe, so it emits neither quad nor points.
				if (scaleX == 0 || scaleY == 0) {
					continue;
				}

				int anchor = kfData[kfOffset + 1];
				// The anchor is the pivot: quads and points are placed relative to it before the
				// transform.
				short ax = (short)(anchor >> 16);
				short ay = (short)(anchor & 0xffff);
				int pointCount = pointWord >> 24 & 0xff;
				int texOffset = pointWord & 0xffffff;

				Matrix xform;

				if (hasPoints && pointCount > 0) {
					xform = matrixA;
					computeTransform(keyIdx, xform);

					int origin = wordData[bIdx];
					final short[] src = vertexCoords;
					// Points are stored relative to the atlas entry's origin and are shifted by
					// origin minus anchor.
					int offsetX = (short)(origin >> 16) - ax;
					int offsetY = (short)(origin & 0xffff) - ay;
					float mx = xform.scaleX;
					float my = xform.skewY;
					float tx = xform.translateX;
					float mz = xform.skewX;
					float mw = xform.scaleY;
					float ty = xform.translateY;

					int secOutIdx = outIdx;

					for (int ii = 0; ii < pointCount; ++ii) {
						short xPos = src[texOffset + 0];
						short yPos = src[texOffset + 1];

						float opx = xPos + offsetX;
						float opy = yPos + offsetY;

						// points are stored in 1/16 units
						shortBufArr[secOutIdx + 0] = (short)(int)((mx * opx + my * opy + tx) * 16.0F);
						shortBufArr[secOutIdx + 1] = (short)(int)((opx * mz + opy * mw + ty) * 16.0F);

						texOffset += 2;
						secOutIdx += 2;
					}

					outIdx += pointCount * 2;
					pointMask |= 1 << pointIndex;
				}
				else {
					xform = null;
				}

				int color = kfData[kfOffset + 2];

				// Only a colour with a nonzero top byte draws a quad; the default -1 does.
				if ((~0xffffff & color) != 0) {
					if (xform == null) {
						xform = matrixA;
						computeTransform(keyIdx, xform);
					}

					int vertexColor = Graphics.makeColor(color, flags1 & 1);

					int sizeIdx = wordIdx * 4;

					short u0 = rects[sizeIdx + 0];
					short v0 = rects[sizeIdx + 1];
					short w = rects[sizeIdx + 2];
					short h = rects[sizeIdx + 3];

					// The quad spans the atlas rectangle with the anchor at the origin, so anchor
					// (8,4) with a 16x8 rectangle gives corners (-8,-4) and (8,4).
					int x0 = 0 - ax;
					int y0 = 0 - ay;

					// Texture coordinates are normalized by the first two pageSizes. For example
					// u0=64, w=32 and sw=256 give 0.25 to 0.375.
					float sw = pageWidth;
					float sh = pageHeight;

					GeometryData.QuadPCTxM(
						vbuf.buffer,
						vertex,
						xform.scaleX,
						xform.skewY,
						xform.translateX,
						xform.skewX,
						xform.scaleY,
						xform.translateY,
						x0,
						y0,
						x0 + w,
						y0 + h,
						u0 / sw,
						v0 / sh,
						(u0 + w) / sw,
						(v0 + h) / sh,
						vertexColor
					);

					vertex += 4;

					int hash = frameHash;
					// The hash takes the atlas entry, colour, anchor and the six matrix floats,
					// four bytes each.
					hash = crcUpdate(crcTable, hash, wordIdx);
					hash = crcUpdate(crcTable, hash, vertexColor);
					hash = crcUpdate(crcTable, hash, anchor);
					hash = crcUpdate(crcTable, hash, Float.floatToIntBits(xform.scaleX));
					hash = crcUpdate(crcTable, hash, Float.floatToIntBits(xform.skewY));
					hash = crcUpdate(crcTable, hash, Float.floatToIntBits(xform.translateX));
					hash = crcUpdate(crcTable, hash, Float.floatToIntBits(xform.skewX));
					hash = crcUpdate(crcTable, hash, Float.floatToIntBits(xform.scaleY));
					hash = crcUpdate(crcTable, hash, Float.floatToIntBits(xform.translateY));

					frameHash = hash;
				}
			}

			if (hasPoints) {
				// header: point mask followed by the bounding box of all points
				shortBufArr[outBase] = (short)pointMask;
				int first = outBase + 5;

				// If no point was written this frame, first equals outIdx and the bounds stay as
				// they were.
				if (first < outIdx) {
					int minX = shortBufArr[first];
					int minY = shortBufArr[first + 1];
					int maxX = minX;
					int maxY = minY;

					for (int p = first + 2; p < outIdx; p += 2) {
						short px = shortBufArr[p];
						short py = shortBufArr[p + 1];
						minX = Math.min(minX, px);
						minY = Math.min(minY, py);
						maxX = Math.max(maxX, px);
						maxY = Math.max(maxY, py);
					}

					shortBufArr[outBase + 1] = (short)minX;
					shortBufArr[outBase + 2] = (short)minY;
					shortBufArr[outBase + 3] = (short)maxX;
					shortBufArr[outBase + 4] = (short)maxY;
				}
			}

			int vcount = vertex - maxVertex;

			done: {
				if (vcount != 0) {
					int quadCount = vcount / 4;
					maxQuadCount = Math.max(quadCount, maxQuadCount);
					bakeCount++;

					// When another frame already holds this hash, its index comes back; an index
					// other than frameIdx marks a candidate duplicate.
					int cached = vertexCache.getOrPut(frameHash, frameIdx);

					if (cached != frameIdx) {
						int cachedWord = frames[cached + 0];
						int cachedQuads = cachedWord >> 24 & 0xff;

						// identical geometry already emitted: reuse it and drop the new vertices
						if (quadCount == cachedQuads && GeometryData.Compare(vbuf.buffer, vbuf.stride * maxVertex, (cachedWord & 0xffffff) * vbuf.stride, cachedQuads * 4 * vbuf.stride) == 0) {
							++reuseHits;
							reusedVertices += vcount;
							int cachedMin = frames[cached + 1];
							int cachedMax = frames[cached + 2];
							frames[frameIdx + 0] = cachedWord;
							frames[frameIdx + 1] = cachedMin;
							frames[frameIdx + 2] = cachedMax;
							// Leaving the block skips the maxVertex update, so the next frame
							// overwrites the vertices just written.
							break done;
						}
					}

					// New geometry: this frame owns vcount vertices starting at maxVertex.
					frames[frameIdx + 0] = quadCount << 24 | maxVertex;

					final FloatBox bounds = boundsBox;
					final float[] tmp = GeometryData.boundsResult;
					GeometryData.Bounds(vbuf.buffer, maxVertex, vbuf.stride, vcount, tmp);
					bounds.left = tmp[0];
					bounds.top = tmp[1];
					bounds.right = tmp[2];
					bounds.bottom = tmp[3];
					// Rounding outward keeps every vertex inside the integer box, which is stored
					// as two 16-bit halves per int.
					int bl = (int)Math.floor(bounds.left);
					int bt = (int)Math.floor(bounds.top);
					int br = (int)Math.ceil(bounds.right);
					int bb = (int)Math.ceil(bounds.bottom);

					frames[frameIdx + 1] = bl << 16 | bt & 0xffff;
					frames[frameIdx + 2] = bb & 0xffff | br << 16;
				}

				// Only frames that keep their vertices advance the start. A frame with none leaves
				// its frameData word zero, and drawRange skips it.
				maxVertex = vertex;
			}
		}

		return maxVertex;
	}

	/**
	 * One table-driven CRC-32 step for each byte of word, most significant byte first, with no
	 * final inversion.
	 */
	private static int crcUpdate(int[] table, int hash, int word) {
		hash = hash >>> 8 ^ table[(word >> 24 ^ hash) & 0xff];

		hash = hash >>> 8 ^ table[(word >> 16 ^ hash) & 0xff];

		hash = hash >>> 8 ^ table[(word >> 8 ^ hash) & 0xff];

		return table[(word >> 0 ^ hash) & 0xff] ^ hash >>> 8;
	}

	/**
	 * Reads the whole figure set, lays out each part's slices of the shared arrays, then bakes all
	 * frames into vertex buffers. It must run before getPart or drawRange.
	 */
	public static void load() {
		atlas = FigureAsset.get("figure");

		DataReader reader = ArrayUtils.openStream("figures");
		// The leading short count and its shorts are skipped unread.
		reader.skip(reader.readUnsignedShort() * 2);
		reader.align();

		vertexCoords = reader.readShortArray();

		vertexWords = new int[atlas.entries.length * 2];

		int needed = reader.readUnsignedShort();

		int base = 0;

		for (int i = 0; i < needed; ++i) {
			// Only listed atlas entries get words; the rest stay 0, meaning no origin and no
			// points.
			int bIdx = reader.readUnsignedShort() * 2;
			vertexWords[bIdx + 0] = reader.readInt();

			if (reader.readBoolean()) {
				int count = reader.readByte();
				vertexWords[bIdx + 1] = count << 24 | base;
				// Offsets count shorts, two per point.
				base += count * 2;
			}
		}

		int frameTotal = reader.readInt();
		int keyframeTotal = reader.readInt();
		int channelTotal = reader.readInt();
		// Totals across all parts size the shared arrays before any part is read.
		frameData = new int[frameTotal * 3];
		keyframeData = new int[keyframeTotal * 10];
		channelIndices = new short[channelTotal];

		curveKeys = reader.readShortArray();
		curveValues = reader.readIntArray();

		needed = reader.readUnsignedShort() * 3;
		channelDescs = new short[needed];
		reader.readShorts(channelDescs, 0, needed);

		int partCount = reader.readUnsignedShort();
		MeshPart[] tmpParts = new MeshPart[partCount];

		for (int i = 0; i < partCount; ++i) {
			MeshPart part = new MeshPart();
			part.partIndex = (short)i;
			part.frameStart = frameBase;
			part.keyframeStart = keyframeBase;
			part.channelStart = channelBase;

			// Optional frame range; without it firstFrame and lastFrame stay 0.
			if (reader.readBoolean()) {
				part.firstFrame = (short)reader.readUnsignedByte();
				part.lastFrame = (short)reader.readUnsignedByte();
				part.ticksPerFrame = (short)reader.readUnsignedByte();
			}

			// lastFrame defaults to 0, so a part without the optional block has one frame. Each
			// frame takes 3 ints in frameData.
			part.frameCount = (short)(part.lastFrame + 1);

			if (reader.readBoolean()) {
				needed = reader.readUnsignedShort();
				reader.readShorts(channelIndices, part.channelStart, needed);
				channelBase += needed;
			}

			// A keyframe's channel list is a run of this part's channelIndices, and wordBase walks
			// those runs in keyframe order.
			int wordBase = part.channelStart;
			int[] wordArr = vertexWords;
			int[] kframeArr = keyframeData;
			needed = reader.readUnsignedShort();

			int kfBase = part.keyframeStart;
			int pointKeyframes = 0;
			int pointTotal = 0;

			for (int j = 0; j < needed; ++j, kfBase += 10) {
				// Ten presence bits: parent, flags, colour, depth, scaleX, scaleY, rotation,
				// translateX, translateY, channels.
				int flags = reader.readBits(10);
				int color = -1;
				int parent = (flags & 1) != 0 ? reader.readByte() : -1;
				int keyFlags;

				if ((flags & 2) != 0) {
					keyFlags = reader.readUnsignedByte();
				}
				else {
					keyFlags = 0;
				}

				int wordIdx = reader.readUnsignedShort();
				int dx = reader.readShort();
				int dy = reader.readShort();

				if ((flags & 4) != 0) {
					color = reader.readInt();
				}

				// Depth is kept as whole units << 16 to match the sort buckets.
				int depth = (flags & 8) != 0 ? reader.readByte() << 16 : 0;

				// 65536 is 1.0 in 16.16 fixed point.
				int scaleY = 65536;
				int scaleX = (flags & 16) != 0 ? reader.readInt() : 65536;

				if ((flags & 32) != 0) {
					scaleY = reader.readInt();
				}

				int rotation = (flags & 64) != 0 ? reader.readInt() : 0;
				int translateX = (flags & 128) != 0 ? reader.readInt() : 0;
				int translateY = (flags & 256) != 0 ? reader.readInt() : 0;

				// A parent of -1 fills the top byte with 0xFF, which >> 24 turns back into -1.
				kframeArr[kfBase + 0] = parent << 24 | keyFlags << 16 | wordIdx;
				kframeArr[kfBase + 1] = dx << 16 | dy & 0xffff;
				kframeArr[kfBase + 2] = color;
				kframeArr[kfBase + 3] = depth;
				kframeArr[kfBase + 4] = scaleX;
				kframeArr[kfBase + 5] = scaleY;
				kframeArr[kfBase + 6] = FixedTrig.toRadians(rotation);
				// Translation X goes in slot 8 and Y in slot 7, the order computeTransform and the
				// channel switch also use.
				kframeArr[kfBase + 8] = translateX;
				kframeArr[kfBase + 7] = translateY;

				if ((flags & 512) != 0) {
					int channelCount = reader.readByte();
					kframeArr[kfBase + 9] = channelCount << 24 | wordBase;
					wordBase += channelCount;
				}

				if ((keyFlags & 16) == 0) {
					int pointCount = wordArr[wordIdx * 2 + 1] >> 24 & 0xff;
					// counts keyframes with at least one point
					pointKeyframes += -pointCount >> 31 & 1;
					pointTotal += pointCount;
				}
			}

			part.keyframeCount = (short)needed;

			if (pointKeyframes > 0) {
				// Both stay zero when no keyframe carries points, so buildVertices writes no point
				// data for this part.
				part.bufferByteStart = pointKeyframes << 24 | byteBase;
				part.bufferShortStart = pointTotal << 24 | shortBase;
			}

			short frames = part.frameCount;
			frameBase += frames * 3;
			keyframeBase += needed * 10;
			byteBase += pointKeyframes;
			// Each frame reserves 5 header shorts plus two per point, so 4 frames of 3 points take
			// 44.
			shortBase += frames * (pointTotal * 2 + 5);

			tmpParts[i] = part;
		}

		pointCounts = new byte[byteBase];
		shortBuffer = new short[shortBase];

		int pIdx = 0;
		int needed2 = reader.readUnsignedShort();
		int[] partGroupsArr = new int[needed2];
		partGroups = partGroupsArr;

		// Groups are consecutive runs of parts, and each part records its group number.
		for (int i = 0; i < needed2; ++i) {
			int num = reader.readUnsignedShort();
			partGroupsArr[i] = num << 16 | pIdx;

			for (int j = 0; j < num; ++j) {
				MeshPart part = tmpParts[pIdx++];
				part.groupIndex = (short)i;
			}
		}

		needed2 = reader.readUnsignedShort();
		int[] groupRangesArr = new int[needed2];
		groupRanges = groupRangesArr;

		int groupOffset = 0;

		// Each range covers count consecutive partGroups entries.
		for (int i = 0; i < needed2; i++) {
			int count = reader.readUnsignedShort();
			groupRangesArr[i] = count << 16 | groupOffset;
			groupOffset += count;
		}

		parts = tmpParts;
		reader.close();

		String gpuRenderer = GlRenderer.getRendererName();

		// Renderers whose name starts with either prefix get one buffer per group range instead of
		// one shared buffer.
		if (gpuRenderer.startsWith("Adreno 2") || gpuRenderer.startsWith("Adreno (TM) 2")) {
			supportsBatching = false;
		}

		if (supportsBatching) {
			int count = parts.length;
			int maxPartVerts = 0;
			int maxGroupVerts = 0;

			for (int j = 0; j < count; ++j) {
				MeshPart part = parts[j];
				short vc = part.frameCount;
				maxPartVerts += part.keyframeCount * vc;
				maxGroupVerts += vc;
			}

			GeometryData vbuf = new GeometryData();
			// Sized for one quad per keyframe per frame, the most buildVertices can emit.
			vbuf.allocate(maxPartVerts * 4, 578);

			// One cache across all parts lets frames share geometry between parts.
			vertexCache = new IntHashMap(maxGroupVerts, 50);

			int maxVertex = 0;

			for (int j = 0; j < count; ++j) {
				maxVertex = parts[j].buildVertices(vbuf, maxVertex);
			}

			// Dropped after baking, so buildVertices cannot run again later.
			vertexCache = null;
			sharedBatch = GlRenderer.createBuffer(maxVertex, 578);
			sharedBatch.upload(vbuf, 0, 0, maxVertex);

			vbuf.release();

			for (int j = 0; j < count; ++j) {
				parts[j].batch = sharedBatch;
			}
		}
		else {
			int numGroups = groupRanges.length;
			int maxPartVerts = 0;
			int maxGroupVerts = 0;
			int partVerts = 0;
			int partKeyVerts = 0;
			int partIndex = 0;

			for (int i = 0; i < numGroups; ++i) {
				int groupSize = getGroupSize(i);

				for (int j = 0; j < groupSize; ++j) {
					MeshPart part = parts[partIndex];
					short vc = part.frameCount;
					partVerts += part.keyframeCount * vc;
					partKeyVerts += vc;
					partIndex++;
				}

				maxPartVerts = Math.max(maxPartVerts, partVerts);
				maxGroupVerts = Math.max(maxGroupVerts, partKeyVerts);
			}

			GeometryData vbuf = new GeometryData();
			vbuf.allocate(maxPartVerts * 4, 578);

			vertexCache = new IntHashMap(maxGroupVerts, 50);

			int partBase = 0;

			for (int i = 0; i < numGroups; ++i) {
				// Cleared per range so a frame reuses vertices only from its own buffer, because
				// frame offsets are relative to that buffer.
				vertexCache.clear();
				int groupSize = getGroupSize(i);

				int vcount = 0;

				for (int j = 0; j < groupSize; ++j) {
					// Vertex numbering restarts at 0 in each range's buffer.
					vcount = parts[partBase + j].buildVertices(vbuf, vcount);
				}

				VertexBuffer groupBuffer = GlRenderer.createBuffer(vcount, 578);
				groupBuffer.upload(vbuf, 0, 0, vcount);

				for (int j = 0; j < groupSize; ++j) {
					parts[partBase + j].batch = groupBuffer;
				}

				partBase += groupSize;
			}

			vbuf.release();
			vertexCache = null;
		}

		// Sized for the largest baked frame, so every drawRange fits.
		quadIndices = Level.createIndexBuffer(maxQuadCount);
	}

	/**
	 * Builds the keyframe's world matrix in out by recursing up its parent chain. Parents are
	 * keyframe numbers in this part, and the chain must end at -1. matrixB is filled only after
	 * the recursive call returns, so nesting does not clobber it.
	 */
	private void computeTransform(int keyframe, Matrix out) {
		int[] src = keyframeData;

		int offset = keyframeStart + keyframe * 10;
		int word = src[offset + 0];
		int parent = word >> 24;
		int flags = word >> 16;

		// Slots are 16.16 fixed; rotation is already in radians.
		float scaleX = src[offset + 4] / 65536.0f;
		float scaleY = src[offset + 5] / 65536.0f;
		float rotation = src[offset + 6] / 65536.0f;
		float translateX = src[offset + 8] / 65536.0f;
		float translateY = src[offset + 7] / 65536.0f;

		float cos = (float)Math.cos(rotation);
		float sin = (float)Math.sin(rotation);

		if (parent == -1) {
			out.setScaleRotate(cos, sin, scaleX, scaleY);
			out.setTranslate(translateX, translateY);
			return;
		}

		computeTransform(parent, out);

		Matrix local = matrixB;

		local.setScaleRotate(cos, sin, scaleX, scaleY);
		local.setTranslate(translateX, translateY);

		out.concatenate(out, local);

		// Flags rebuild out with setScaleRotate. With 0x20 alone the child keeps the inherited
		// scale and its local rotation. With 0x40 alone it keeps the inherited rotation and its
		// local scale. With both it keeps local scale and local rotation.
		if ((flags & 0x60) != 0) {
			if ((flags & 0x40) == 0) {
				scaleX = (float)Math.sqrt(out.scaleX * out.scaleX + out.skewX * out.skewX);
				scaleY = (float)Math.sqrt(out.skewY * out.skewY + out.scaleY * out.scaleY);
			}
			else if ((flags & 0x20) == 0) {
				double angle = (float)Math.atan2(-out.skewY, out.scaleY);

				cos = (float)Math.cos(angle);
				sin = (float)Math.sin(angle);
			}

			out.setScaleRotate(cos, sin, scaleX, scaleY);
		}
	}

	/**
	 * Issues one indexed draw of indexCount indices from batch, starting at firstVertex; the
	 * texture comes from initSkeleton and quadIndices from load.
	 */
	private void draw(FixedMatrix matrix, int firstVertex, int indexCount) {
		GlRenderer.setFixedMatrix(matrix);

		GlRenderer.setColor(color);

		GlRenderer.bindTexture(texture);
		GlRenderer.setIndexBuffer(quadIndices);
		GlRenderer.bindBuffer(batch, firstVertex);
		GlRenderer.drawElements(indexCount);
	}

	/**
	 * Colour the next draws are multiplied by, premultiplied ARGB; -1 leaves them unchanged.
	 */
	public final void setColor(int argb) {
		color = argb;
	}

	public static MeshPart getPart(int index) {
		return parts[index];
	}

	/**
	 * Fetches the figure atlas if load has not, loads it, and takes the first figure's texture for
	 * all draws.
	 */
	public static void initSkeleton() {
		if (atlas == null) {
			atlas = FigureAsset.get("figure");
		}

		atlas.load();

		texture = atlas.figures[0].texture;
	}

	/**
	 * Counts the parts in a group range as the end of its last group minus the first part of its
	 * first group. Groups of 4 parts from 10 and 3 parts from 14 give 3 + 14 - 10 = 7.
	 */
	private static int getGroupSize(int id) {
		int range = groupRanges[id];
		int size = range >> 16;
		int offset = range & 0xffff;
		int partIndex = partGroups[offset] & 0xffff;
		int endIndex = partGroups[offset + size - 1];
		int p1 = endIndex >> 16;
		int p2 = endIndex & 0xffff;

		return p1 + p2 - partIndex;
	}

	/**
	 * Frames past lastFrame clamp to it. The stored integer box is unpacked into 16.16 fixed
	 * values with each half sign-extended, and the returned box is shared scratch that the next
	 * call overwrites.
	 */
	public final IntBox getBounds(int frame) {
		int v = frameStart + Math.min(frame, lastFrame) * 3;

		int a = frameData[v + 1];
		int b = frameData[v + 2];

		final IntBox box = boundsScratch;

		box.minX = a >> 16 << 16;
		box.minY = (short)(a & 0xffff) << 16;
		box.maxX = b >> 16 << 16;
		box.maxY = (short)(b & 0xffff) << 16;

		return box;
	}

	/**
	 * Transforms the frame's box by matrix, in the same scratch box.
	 */
	public final IntBox applyTransform(int frame, FixedMatrix matrix) {
		IntBox box = getBounds(frame);

		box.transformBounds(matrix, box.minX, box.minY, box.maxX, box.maxY);

		return box;
	}

	/**
	 * Six indices per quad (two triangles), so 3 quads give 18; a frame with no quads draws
	 * nothing.
	 */
	public final void drawRange(int frame, FixedMatrix matrix) {
		int v = frameStart + Math.min(frame, lastFrame) * 3;
		int word = frameData[v + 0];
		int bufferOffset = word & 0xffffff;
		int indexCount = (word >> 24 & 0xff) * 6;

		if (indexCount > 0) {
			draw(matrix, bufferOffset, indexCount);
		}
	}
}
