/*
 * Samples a keyed curve in which ascending integer keys each carry stride fixed point values. Each
 * sample clamps the key to the key range and finds the segment holding it, starting the search
 * from the segment found last time. It then blends that segment's values by one of five modes.
 * readFrom must run before any sample, and every sample writes into one static array shared by all
 * instances.
 */
package mojo.geom;

import mojo.DataReader;
import mojo.FixedTrig;
import mojo.PoolableNode;

/**
   Encapsulates an animation curve: fixed point values stored per
   key and interpolated between keys.
*/
public final class Sampler extends PoolableNode {
  private int[] keys;
  private int[] values;
  private int stride;
  private int mode;
  private int minKey;
  public int maxKey;
  private int segment;
	
  // Place to put output results
  private static final int[] result = new int[4];
    
  /**
   * Returns i with keys[i] <= key < keys[i+1], or the first or last segment at the ends. For keys
   * {0,10,20,30}, key 25 and hint 0: pivot 0 sets lo 0, pivot 1 sets lo 1, and pivot 2 holds the
   * key, so 2 is returned.
   */
  private final int findSegment(int key,int segmentHint) {
    int hi = keys.length - 1;
    if (key >= maxKey)
      return hi - 1;
    int lo = 0;
        
    if (key <= minKey)
      return 0;
        
    // Search starting from the hinted segment
    int pivot = segmentHint;
    while (true) {
      if (key < keys[pivot])
	hi = pivot;
      else if (key < keys[pivot+1])
	return pivot;
      else
	lo = pivot;
            
      // Bisection
      pivot = (lo + hi)/2;
    }
  }
    
  private final void fill(int key,int[] result) {
    key = Math.min(Math.max(key,minKey),maxKey);
    segment = findSegment(key,segment);
        
    int keyStart = keys[segment];
    int keyEnd = keys[segment+1];
        
    // This is the position within the segment, with 65536 as one: key 15 between keys 10 and 20
    // gives 32768. Equal adjacent keys would make the divisor zero.
    int interpolant = FixedTrig.divide((key-keyStart)<<16,(keyEnd-keyStart)<<16);
        
    // Interpolate the current segment. Each key holds
    // <code>stride</code> consecutive values.
        
    switch (mode) {
    // Modes outside 0 to 4 write nothing, leaving the previous sample's values in the array.
    case 0: fillLinear(interpolant,result); break;
    case 1: fillCubic(interpolant,result); break;
    case 2: fillSmooth(interpolant,result); break;
    case 3: copyCurrent(result); break;
    case 4: fillEased(interpolant,result); break;
    }
  }
    
  private void copyCurrent(int[] result) {
    for (int offset = stride*segment, index = 0; index < stride; index++, offset++)
      result[index] = values[offset];
  }
    
  private final void fillLinear(int interpolant,int[] result) {
    for (int offset = stride*segment, index = 0; index < stride; index++, offset++) {
      int value0 = values[offset];
      int value1 = values[offset+stride];
      result[index] = value0 + FixedTrig.multiply(interpolant,(value1-value0));
    }
  }
    
  private final void fillCubic(int t,int[] result) {
    int keyCount = keys.length;
    int offset = stride * segment;
    int lastoffset = stride * (keyCount - 1);
    for (int index = 0; index < stride; index++, offset++) {
      int value0 = values[offset];
      int value1 = values[offset + stride];
      // The index is clamped to the last key, so in the final segment value2 repeats value1. With
      // 3 keys and stride 2, segment 1 asks for offset 6+index and gets 4+index.
      int value2 = values[Math.min(lastoffset + index,offset + 2*stride)];

      // Blend two linear interpolations by the squared interpolant.
      int dir00 = value0 + FixedTrig.multiply((value1 - value0),t);
      int dir01 = value1 + FixedTrig.multiply((value2 - value1),(t-65536));

      int tsq = FixedTrig.multiply(t,t);
      // At t=0 this gives value0, and at t=65536 both lines meet at value1, so the curve passes
      // through both keys.
      result[index] = FixedTrig.multiply(dir00,65536-tsq) + FixedTrig.multiply(dir01,tsq);
    }
  }

  private final void fillSmooth(int interpolant,int[] result) {
    int keyCount = keys.length;
    int offset = stride * segment;
    int lastoffset = stride * (keyCount - 1);
    for (int index = 0; index < stride; index++, offset++) {
      int value1 = values[offset];
      int value2 = values[offset+stride];
      // At segment 0, offset-stride is below index, so the first key's values stand in for the
      // missing previous key.
      int value0 = values[Math.max(index,offset-stride)];
      int value3 = values[Math.min(lastoffset + index,offset+2*stride)];

      // Cubic spline through the neighbouring keys.
      int l = value3 - value2 - value0 + value1;
      int n = value0 - value1 - l;
      int m = value2 - value0;
      int interpolantsq = FixedTrig.multiply(interpolant,interpolant);
      // l*t^3 + n*t^2 + m*t + value1 gives value1 at t=0 and l+n+m+value1 = value2 at t=65536.
      result[index] = FixedTrig.multiply(FixedTrig.multiply(l,interpolant),interpolantsq) + FixedTrig.multiply(n,interpolantsq) + FixedTrig.multiply(m,interpolant) + value1;
    }
  }
    
  // Cosine ease in and out: (1 - cos(t*pi)) / 2
  private final void fillEased(int interpolant,int[] result) {
    int offset = stride*segment;
    interpolant = FixedTrig.multiply(65536-FixedTrig.cos(FixedTrig.multiply(interpolant,205888)),32768);
    for (int index = 0; index < stride; index++, offset++) {
      int value0 = values[offset];
      int value1 = values[offset+stride];
      result[index] = value0 + FixedTrig.multiply(interpolant,(value1-value0));
    }
  }
    
  @Override
  public final void readFrom(DataReader in) {
    // The fields are read in this order; an empty key array makes the keys[0] read throw.
    keys = in.readIntArray();
    values = in.readIntArray();
    stride = in.readInt();
    mode = in.readInt();

    minKey = keys[0];
    maxKey = keys[keys.length-1];
  }

  /**
   * The returned array holds four ints and is overwritten by the next sample on any Sampler, so
   * stride must not exceed 4.
   */
  public final int[] sample(int key) {
    fill(key,result);
    return result;
  }
    
  public final int[] sampleWrapped(int key) {
    // With maxKey 100, key 250 samples key 50; a negative key leaves a negative remainder, which
    // fill clamps to minKey.
    fill(key % maxKey,result);
    return result;
  }
}
