/*
 * Plays a frame range from a shared MeshPart (frameSet) and can turn the current frame into
 * transformed outline paths. setRange or setSpeed sets startFrame, frameCount and lastTick and
 * zeroes counter. Each advance call then increments counter and derives frame from it, and
 * hasFrames reports whether counter is still within lastTick. buildMesh reads the frame's packed
 * vertex data from MeshPart's static buffers, applies the sprite's fixed-point transform and
 * writes bounds and points into a Path. getBounds, isOnScreen, render and buildMesh all read
 * frameSet, so it must be set before any of them is called.
 */
package app.game;

import mojo.FixedTrig;
import mojo.MeshPart;
import mojo.PoolableNode;
import mojo.geom.FixedMatrix;
import mojo.geom.IntBox;
import mojo.geom.Path;

public final class Animator extends Sprite {
   private int startFrame;
   private int lastTick;
   private int counter;
   private int elapsed;
   MeshPart frameSet;
   int frame;
   private int frameCount = 1;
   /**
    * Shared template instance that copy passes to PoolableNode.obtainWith.
    */
   private static PoolableNode prototype = new Animator();   

   public Animator() {
   }

   /**
    * With counter 1 above lastTick 0, hasFrames is false and advance returns false. With
    * frameCount 1, each advance computes min(counter, 0) % 1 = 0, so frame becomes startFrame +
    * elapsed.
    */
   public final void stop() {
      counter = 1;
      lastTick = 0;
      frameCount = 1;
   }

   @Override
   public final void readFrom(mojo.DataReader source) {
      super.readFrom(source);
      // The frameSet id is read after the base sprite fields, so the stream must store it in that
      // order.
      frameSet = MeshPart.getPart(source.readInt());
   }
   
   /**
    * Each segmentData entry packs a segment's point count in its top 8 bits and its start offset
    * into pointData in its low 24 bits. In pointData, each segment is 4 floats of bounds (minX,
    * minY, maxX, maxY) followed by count x,y pairs.
    */
   protected final void buildMesh(Path out) {
      MeshPart set = frameSet;
      int frameIdx = frame;
      FixedMatrix xf = transform;
      // A zero bufferByteStart means the set has no vertex data, and a frame past frameCount has
      // nothing to draw; both give an empty path.
      if (set.bufferByteStart == 0 || frameIdx >= set.frameCount) {
         out.segmentCount = 0;
         return;
      }
      byte[] bytes = MeshPart.pointCounts;
      // bufferByteStart packs the channel count in its top 8 bits and the start offset into
      // pointCounts in its low 24 bits.
      int byteOff = set.bufferByteStart & 0xFFFFFF;
      int chanCount = set.bufferByteStart >> 24;
      short[] shorts = MeshPart.shortBuffer;
      // Each frame record holds one mask short, four more shorts, then stride coordinate shorts,
      // where stride is twice the top byte of bufferShortStart. Example: a top byte of 10 gives
      // stride 20, so frame 3 starts 3 * 25 = 75 shorts after the base.
      int stride = ((set.bufferShortStart >> 24) & 0xFF) * 2;
      int idx = (set.bufferShortStart & 0xFFFFFF) + frameIdx * (stride + 5);
      short mask = shorts[idx];
      // Skips the mask and the four shorts after it to reach the first coordinate.
      int shortPos = idx + 1 + 4;

      // Each coordinate short becomes one float, and each channel adds 6 floats: 4 for its bounds
      // and 2 for the closing point.
      int outCount = stride + chanCount * 6;
      // Both arrays are reused when they are already large enough and replaced only when too
      // short.
      if (out.segmentData == null || out.segmentData.length < chanCount) {
         out.segmentData = new int[chanCount];
      }
      int[] segData = out.segmentData;
      if (out.pointData == null || out.pointData.length < outCount) {
         out.pointData = new float[outCount];
      }
      float[] points = out.pointData;

      int scaleX = xf.scaleX;
      int skewY = xf.skewY;
      int transX = xf.translateX;
      int skewX = xf.skewX;
      int scaleY = xf.scaleY;
      int transY = xf.translateY;

      int outSegs = 0;
      int pointPos = 0;
      for (int ch = 0; ch < chanCount; ++ch) {
         // byteOff advances only for channels whose mask bit is set, so the pointCounts entries
         // are read in the order of the set bits.
         if ((mask & (1 << ch)) == 0)
            continue;
         int nextByte = byteOff + 1;
         int count = bytes[byteOff];
         // The first 4 floats at pointPos are reserved for the bounds, which are written once the
         // loop has found them.
         int writePos = pointPos + 4;
         int minY = Integer.MAX_VALUE;
         int maxY = Integer.MIN_VALUE;
         int maxX = Integer.MIN_VALUE;
         int minX = Integer.MAX_VALUE;
         for (int v = 0; v < count; ++v) {
            int vx = shorts[shortPos++] << 12;
            int vy = shorts[shortPos++] << 12;
            // Applies the affine transform: px = scaleX*vx + skewY*vy + translateX, and py =
            // skewX*vx + scaleY*vy + translateY. The results are 16.16, which is why they are
            // divided by 65536 below.
            int px = FixedTrig.multiply(scaleX, vx) + FixedTrig.multiply(skewY, vy) + transX;
            int py = FixedTrig.multiply(skewX, vx) + FixedTrig.multiply(scaleY, vy) + transY;
            points[writePos++] = px / 65536.0f;
            points[writePos++] = py / 65536.0f;
            minX = Math.min(minX, px);
            minY = Math.min(minY, py);
            maxX = Math.max(maxX, px);
            maxY = Math.max(maxY, py);
         }
         // Degenerate outlines are skipped; their points get overwritten by the next channel.
         if (minX == maxX || minY == maxY) {
            byteOff = nextByte;
            continue;
         }
         // Adds one extra point that repeats the first vertex (copied in just below), so the
         // outline closes.
         count += 1;
         // Example: 4 vertices at pointPos 0 give the entry (5 << 24) | 0. The vertices fill
         // floats 4–11, the closing point fills 12–13, and the next segment starts at 14.
         segData[outSegs] = (count << 24) | pointPos;
         points[pointPos] = minX / 65536.0f;
         points[pointPos + 1] = minY / 65536.0f;
         points[pointPos + 2] = maxX / 65536.0f;
         points[pointPos + 3] = maxY / 65536.0f;
         points[writePos] = points[pointPos + 4];
         points[writePos + 1] = points[pointPos + 5];
         pointPos = writePos + 2;
         outSegs++;
         byteOff = nextByte;
      }
      out.segmentData = segData;
      out.pointData = points;
      out.segmentCount = outSegs;
   }

   @Override
   public final void attachChild(PoolableNode node) {
      Animator o = (Animator)node;
      frameSet = o.frameSet;
      counter = 0;
      elapsed = 0;
      startFrame = 0;
      lastTick = 0;
      frame = 0;
      frameCount = 1;
      super.copyFrom(o);
   }

   public final void setFrameSet(int id) {
      frameSet = MeshPart.getPart(id);
   }

   public final void setRange(int start, int end, int ticks) {
      int span = end - start + 1;
      // lastTick is the last counted tick, and ticks <= 0 loops forever. Example: frames 3–6 with
      // ticks 2 give span 4 and lastTick 7.
      int tick = ticks <= 0 ? Integer.MAX_VALUE : ticks * span - 1;
      startFrame = start;
      lastTick  = tick;
      frameCount = span;
      elapsed = 0;
      counter = 0;
      frame = startFrame;
   }

   /**
    * Stays true until advance has pushed counter past lastTick.
    */
   public final boolean hasFrames() {
      return counter <= lastTick;
   }

   public final void setSpeed(int ticks) {
      // Plays the set's whole range from firstFrame to lastFrame.
      setRange(frameSet.firstFrame, frameSet.lastFrame, ticks);
   }

   /**
    * Example: setRange(3, 6, 2) gives lastTick 7. Counters 1–7 give frames 4, 5, 6, 3, 4, 5, 6.
    * Counter 8 is capped at 7, so it holds frame 6 and returns false.
    */
   public final boolean advance() {
      counter++;
      // Cycles one frame per call, then holds the last frame once counter passes lastTick.
      // Returns false after that point.
      int v = Math.min(counter, lastTick);
      v %= frameCount;
      v ^= elapsed;
      frame = startFrame + v;
      return counter <= lastTick;
   }

   protected final IntBox getBounds() {
      return frameSet.applyTransform(frame,transform);
   }

   /**
    * Both rectangles are in 16.16. The scroll values are used as they are, and the screen size is
    * shifted left by 16 to match before the overlap test.
    */
   public final boolean isOnScreen() {
      IntBox bb = frameSet.applyTransform(frame,transform);
      int left = bb.minX;
      int top = bb.minY;
      int right = bb.maxX;
      int bottom = bb.maxY;
      int viewLeft = GameActivity.scrollX;
      int viewTop = GameActivity.scrollY;
      int viewRight = (GameApp.width << 16) + viewLeft;
      int viewBottom = (GameApp.height << 16) + viewTop;
      return left <= viewRight && right >= viewLeft && top <= viewBottom && bottom >= viewTop;
   }

   @Override
   public final void render() {
      if (!visible) return;
      frameSet.drawRange(frame,transform);
   }

   @Override
   public final PoolableNode createNode() { return new Animator(); }
   
   @Override
   public final PoolableNode copy() {
      return PoolableNode.obtainWith(prototype,this);
   }

}
