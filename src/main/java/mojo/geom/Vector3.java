/*
 * Integer 3D vector with axis constants, which use 65536 per unit like FixedMatrix's fixed-point
 * identity. The constants are shared mutable instances.
 */
package mojo.geom;

import mojo.Base;

public final class Vector3 extends Base
{
  public final static Vector3 ZERO   = new Vector3(0, 0, 0);
  public final static Vector3 UNIT_X = new Vector3(65536, 0, 0);
  public final static Vector3 UNIT_Y = new Vector3(0, 65536, 0);
  public final static Vector3 UNIT_Z = new Vector3(0, 0, 65536);
  public final static Vector3 NEG_X  = new Vector3(-65536, 0, 0);
  public final static Vector3 NEG_Y  = new Vector3(0, -65536, 0);
  public final static Vector3 NEG_Z  = new Vector3(0, 0, -65536);

  public int x, y, z;

  /**
   * Private, so only the constants above are built with values; the public constructor gives a
   * zero vector.
   */
  private Vector3(int x, int y, int z)
  {
    this.x = x;
    this.y = y;
    this.z = z;
  }

  public Vector3()
  {
  }
  
  public final boolean equals(Object object)
  {
    if (object instanceof Vector3)
    {
      Vector3 cast = (Vector3)object;
    
      return x == cast.x && y == cast.y && z == cast.z;
    }
    
    return false;
  }

  public final int hashCode()
  {
    // XOR of the three fields; (1,2,3) and (3,2,1) collide, which equals still separates.
    return x ^ y ^ z;
  }
}
