package mojo.geom;

/**
   Represents a bounding box with floating point coordinates.
*/
public final class FloatBox {
  /**
   * Nothing keeps left at or below right, or top at or below bottom.
   */
  public float left;
  public float top;
  public float right;
  public float bottom;
  
  public final String toString() {
    return "<Box "+left+","+top+","+right+","+bottom+">";
  }
}
