/*
 * Integer 2D point: equality compares x and y, and hashCode XORs them so equal points hash alike.
 */
package mojo.geom;

import mojo.Base;

public final class Point2 extends Base
{
  public int x;
  public int y;
  
  public final boolean equals(Object object)
  {
    if (object instanceof Point2)
    {
      Point2 cast = (Point2)object;
    
      return x == cast.x && y == cast.y;
    }
    
    return false;
  }

  public final int hashCode()
  {
    return x ^ y;
  }
}
