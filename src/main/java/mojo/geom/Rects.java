package mojo.geom;

/**
   Freestanding rectangle tests.
*/
public final class Rects {
  /**
   * Half-open: ox and oy are inside, ox+ow and oy+oh are outside.
   */
  public static boolean contains(int x,int y,int ox,int oy,int ow,int oh) {
    return (x >= ox) & (x < ox+ow) & (y >= oy) & (y < oy+oh);
  }
  
  /**
     Test whether two rectangles overlap. The order of the two
     rectangles does not affect the result.
  */
  public static boolean overlaps(int minX1,int minY1,int maxX1,int maxY1,int minX2,int minY2,int maxX2,int maxY2) {
    // Touching edges count as overlap.
    if (minX1 > maxX2) return false;
    if (maxX1 < minX2) return false;
    if (minY1 > maxY2) return false;
    if (maxY1 < minY2) return false;
    return true;
  }
}
