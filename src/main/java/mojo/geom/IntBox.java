package mojo.geom;

import mojo.FixedTrig;

/**
   Represents a bounding box with fixed point coordinates.
*/
public final class IntBox {
  public int minX;
  public int minY;
  public int maxX;
  public int maxY;
  
  /**
     Transform the rectangle with coordinates <code>left</code>,
     <code>bottom</code>, <code>right</code>, <code>top</code> using
     the given transform. The bounds of the result are stored in this
     instance.
  */
  public final void transformBounds(FixedMatrix transform,int left,int bottom,int right,int top) {
    int m00 = transform.scaleX;
    int m01 = transform.skewY;
    int m03 = transform.translateX;
    int m10 = transform.skewX;
    int m11 = transform.scaleY;
    int m13 = transform.translateY;
        
    // Use center-extent form
    int cx = (left+right)/2;
    // Halving truncates, so an odd span loses one unit: left 0 and right 3 give center 1 and half
    // width 1.
    int cy = (bottom+top)/2;
    int hw = (right-left)/2;
    int hh = (top-bottom)/2;
        
    // Transform center
    int tx = FixedTrig.multiply(m00,cx) + FixedTrig.multiply(m01,cy) + m03;
    int ty = FixedTrig.multiply(m10,cx) + FixedTrig.multiply(m11,cy) + m13;
        
    // Transform extents
    int nx = FixedTrig.abs(FixedTrig.multiply(m00,hw)) + FixedTrig.abs(FixedTrig.multiply(m01,hh));
    int ny = FixedTrig.abs(FixedTrig.multiply(m10,hw)) + FixedTrig.abs(FixedTrig.multiply(m11,hh));
        
    minX = tx - nx;
    minY = ty - ny;
    maxX = tx + nx;
    maxY = ty + ny;
  }
  
  public final String toString() {
    return "<Box "+FixedTrig.toFloat(minX)+","+FixedTrig.toFloat(minY)+","+FixedTrig.toFloat(maxX)+","+FixedTrig.toFloat(maxY)+">";
  }
}
