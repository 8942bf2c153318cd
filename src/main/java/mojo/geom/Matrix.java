/*
 * Float 2D affine transform laid out in two rows: scaleX, skewY, translateX, then skewX, scaleY,
 * translateY. A new instance is the identity. The setters overwrite either the linear part or the
 * translation. concatenate stores the product of two matrices in this one. equals and hashCode
 * both use all six fields.
 */
package mojo.geom;

import mojo.Base;

public final class Matrix extends Base
{
  public final static Matrix IDENTITY = new Matrix();

  public float scaleX = 1.0F;
  public float skewY;
  public float translateX;

  public float skewX;
  public float scaleY = 1.0F;
  public float translateY;

  public final void setScale(float x, float y)
  {
    scaleX = x;
    skewY = 0;
    skewX = 0;
    scaleY = y;
  }

  public final void setTranslate(float x, float y)
  {
    translateX = x;
    translateY = y;
  }

  /**
   * Argument order is cos before sin. Translation is left unchanged. Example: cos=1, sin=0, x=2,
   * y=3 gives scaleX=2, skewY=0, skewX=0, scaleY=3.
   */
  public final void setScaleRotate(float cos, float sin, float x, float y)
  {
    scaleX =  x * cos;
    skewY  = -y * sin;
    skewX  =  x * sin;
    scaleY =  y * cos;
  }

  /**
   * Stores m1 × m2, so a point goes through m2 first and then m1. Every input is read into locals
   * before any field is written, so this may be m1 or m2. Example: m1 with translateX=5 and m2
   * with scaleX=2 gives scaleX=2 and translateX=5.
   */
  public final void concatenate(Matrix m1, Matrix m2)
  {
    float ax = m1.scaleX;
    float ay = m2.scaleX;
    float bx = m1.skewY;
    float by = m2.skewX;
    float dx = m2.skewY;
    float dy = m2.scaleY;
    float tx = m2.translateX;
    float ty = m2.translateY;

    float cx = m1.skewX;
    float cy = m1.scaleY;

    // m2's translation is mapped through m1's linear part, then m1's own translation is added.
    float txx = ax * tx + bx * ty + m1.translateX;
    float tyy = cx * tx + cy * ty + m1.translateY;

    scaleX = ax * ay +  bx * by;
    skewY = ax * dx + bx * dy;
    translateX = txx;

    skewX = ay * cx + by * cy;
    scaleY = dx * cx + dy * cy;
    translateY = tyy;
  }

  public final boolean equals(Object object)
  {
    if (object instanceof Matrix)
    {
      Matrix values = (Matrix)object;

      return values != null && scaleX == values.scaleX
                            && skewY == values.skewY
                            && translateX == values.translateX
                            && skewX == values.skewX
                            && scaleY == values.scaleY
                            && translateY == values.translateY;
    }
    return false;
  }

  public final int hashCode()
  {
    // floatToIntBits gives an int, widened here to long. The later >> 32 therefore yields 0 for
    // non-negative bits and all ones for negative bits, which turns each term into the bits or
    // their complement.
    long scaleXbits  = Float.floatToIntBits(scaleX);
    long skewYbits   = Float.floatToIntBits(skewY);
    long txbits      = Float.floatToIntBits(translateX);
    long skewXbits   = Float.floatToIntBits(skewX);
    long scaleYbits  = Float.floatToIntBits(scaleY);
    long tybits      = Float.floatToIntBits(translateY);

    // translateX is mixed in twice and so cancels out of the hash
    return ((int)(scaleXbits ^ scaleXbits >> 32)  ^ (int)(skewYbits  ^ skewYbits  >> 32)  ^
            (int)(txbits ^ txbits >> 32) ^ (int)(txbits ^ txbits >> 32) ^ (int)(skewXbits ^ skewXbits >> 32) ^
            (int)(scaleYbits ^ scaleYbits >> 32) ^ (int)(tybits ^ tybits >> 32));
  }
}
