/*
 * Holds a 2D affine transform in 16.16 fixed point, where 65536 is 1.0, so a new instance starts
 * as the identity. Each setter writes only the linear part or only the translation, so a full
 * transform needs setScale or setScaleRotate plus setTranslate. equals compares all six fields,
 * and hashCode XORs the same six, so equal matrices hash alike.
 */
package mojo.geom;

import mojo.Base;
import mojo.FixedTrig;

public final class FixedMatrix extends Base
{
  /**
   * Shared mutable instance: its public fields can be written through this reference by any
   * caller.
   */
  public final static FixedMatrix IDENTITY = new FixedMatrix();

  public int scaleX = 65536;
  public int skewY;
  public int translateX;

  public int skewX;
  public int scaleY = 65536;
  public int translateY;

  public final void setScale(int value)
  {
    scaleX = value;
    skewY = 0;
    skewX = 0;
    scaleY = value;
  }

  public final void setTranslate(int x, int y)
  {
    translateX = x;
    translateY = y;
  }

  /**
   * Argument order is cos before sin, as in Matrix.setScaleRotate. Translation is left unchanged.
   */
  public final void setScaleRotate(int cos, int sin, int x, int y)
  {
    // Each entry is a FixedTrig.multiply product, with sin negated only for skewY, giving the same
    // layout as the float Matrix version.
    scaleX =  FixedTrig.multiply(cos, x);
    skewY  =  FixedTrig.multiply(-sin, y);
    skewX  =  FixedTrig.multiply(sin, x);
    scaleY =  FixedTrig.multiply(cos, y);
  }

  public final boolean equals(Object object)
  {
    if (object instanceof FixedMatrix)
    {
      FixedMatrix cast = (FixedMatrix)object;

      return cast != null && scaleX == cast.scaleX
                          && skewY == cast.skewY
                          && translateX == cast.translateX
                          && skewX == cast.skewX
                          && scaleY == cast.scaleY
                          && translateY == cast.translateY;
    }
    return false;
  }

  public final int hashCode()
  {
    // Swapping values between two fields leaves the XOR unchanged, so such matrices collide, while
    // equals still tells them apart.
    return scaleX ^ skewY ^ translateX ^ skewX ^ scaleY ^ translateY;
  }
}
