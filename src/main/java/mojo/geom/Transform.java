/*
 * Holds a 4x4 matrix of fixed point ints, where 0x10000 is one, and changes it in place. It can
 * reset to the identity, rotate about y, translate, scale, flip y, set a perspective projection or
 * store a product of two matrices. Each method writes this instance's fields directly, so the
 * order of calls decides the resulting product. Equality and hashing cover all sixteen components.
 */
package mojo.geom;

import mojo.Base;
import mojo.FixedTrig;

/**
   Declares a 4x4 matrix, with fixed point components.
*/
public final class Transform extends Base {
  /**
   * Created with the identity values; the field is not final, and its components are writable.
   */
  public static Transform IDENTITY = new Transform();
    
  public int m00 = 0x10000; 
  public int m01, m02, m03;
  public int m10, m11 = 0x10000, m12, m13;
  public int m20, m21, m22 = 0x10000, m23;
  public int m30, m31, m32, m33 = 0x10000;
    
  // Rotation about the y axis; the translation column is left as is.
  private void setRotation(int c,int s) {
    // This overwrites the upper-left 3x3 block, so any earlier scale or rotation there is
    // discarded.
    m00 = c;
    m01 = 0;
    m02 = s;

    m10 = 0;
    m11 = 0x10000;
    m12 = 0;

    m20 = -s;
    m21 = 0;
    m22 = c;
  }
    
  /**
   * Restores the same values the field initialisers give.
   */
  public final void reset() {
    m00 = 0x10000;
    m01 = 0;
    m02 = 0;
    m03 = 0;
        
    m10 = 0;
    m11 = 0x10000;
    m12 = 0;
    m13 = 0;
        
    m20 = 0;
    m21 = 0;
    m22 = 0x10000;
    m23 = 0;
        
    m30 = 0;
    m31 = 0;
    m32 = 0;
    m33 = 0x10000;
  }
    
  public final void setAngle(int theta) {
    // Only the rotation block changes, so an earlier translation is kept.
    setRotation(FixedTrig.cos(theta),FixedTrig.sin(theta));
  }
    
  /**
   * Sets the translation column outright, ignoring rotation and scale, and zeroes the z
   * translation.
   */
  public final void setTranslation(int xpixels,int ypixels) {
    m03 = xpixels;
    m13 = ypixels;
    m23 = 0;
  }
    
  /**
   * The translation column becomes this matrix applied to (x,y,z,1), the same as right-multiplying
   * by a translation when the bottom row is 0 0 0 1; that row is not updated. With m00 = 0x20000
   * and xpixels = 0x30000, m03 grows by 0x60000.
   */
  public final void translate(int xpixels,int ypixels,int zpixels) {
    int x = FixedTrig.multiply(m00,xpixels) + FixedTrig.multiply(m01,ypixels) + FixedTrig.multiply(m02,zpixels) + m03;
    int y = FixedTrig.multiply(m10,xpixels) + FixedTrig.multiply(m11,ypixels) + FixedTrig.multiply(m12,zpixels) + m13;
    int z = FixedTrig.multiply(m20,xpixels) + FixedTrig.multiply(m21,ypixels) + FixedTrig.multiply(m22,zpixels) + m23;
    m03 = x;
    m13 = y;
    m23 = z;
  }

  /**
     Set a perspective projection. This method sets all components
     of the matrix.
     
     @param qa Divisor of the near plane distance for the x scale.
     @param qb Divisor of the near plane distance for the y scale.
     @param zn The near plane distance.
     @param zf The far plane distance.
  */
  public final void setPerspective(int qa,int qb,int zn,int zf) {
    // If zf equals zn, range is zero and the divisions below divide by it.
    int range = zf-zn;

    m00 = FixedTrig.divide(zn,qa);
    m01 = 0;
    m02 = 0;
    m03 = 0;

    m10 = 0;
    m11 = FixedTrig.divide(zn,qb);
    m12 = 0;
    m13 = 0;
	
    m20 = 0;
    m21 = 0;
    // With zn = 0x10000 and zf = 0x30000, range is 0x20000, m22 becomes -0x20000, and m23 becomes
    // one times 1.5 times -2, that is -0x30000.
    m22 = -FixedTrig.divide(zf+zn,range);
    m23 = FixedTrig.multiply(zn,FixedTrig.divide(zf,range)) * -2;
    
    m30 = 0;
    m31 = 0;
    // This bottom row puts negated z into the w component of a transformed point.
    m32 = -0x10000;
    m33 = 0;
  }
    
  /**
   * Stores a times b in this matrix. All sixteen results go into locals before any field is
   * written, so this may be passed as a or b without half-updated values being read.
   */
  public final void multiply(Transform a,Transform b) {
    int c00 = FixedTrig.multiply(a.m00,b.m00) + FixedTrig.multiply(a.m01,b.m10) + FixedTrig.multiply(a.m02,b.m20) + FixedTrig.multiply(a.m03,b.m30);
    int c01 = FixedTrig.multiply(a.m00,b.m01) + FixedTrig.multiply(a.m01,b.m11) + FixedTrig.multiply(a.m02,b.m21) + FixedTrig.multiply(a.m03,b.m31);
    int c02 = FixedTrig.multiply(a.m00,b.m02) + FixedTrig.multiply(a.m01,b.m12) + FixedTrig.multiply(a.m02,b.m22) + FixedTrig.multiply(a.m03,b.m32);
    int c03 = FixedTrig.multiply(a.m00,b.m03) + FixedTrig.multiply(a.m01,b.m13) + FixedTrig.multiply(a.m02,b.m23) + FixedTrig.multiply(a.m03,b.m33);
        
    int c10 = FixedTrig.multiply(a.m10,b.m00) + FixedTrig.multiply(a.m11,b.m10) + FixedTrig.multiply(a.m12,b.m20) + FixedTrig.multiply(a.m13,b.m30);
    int c11 = FixedTrig.multiply(a.m10,b.m01) + FixedTrig.multiply(a.m11,b.m11) + FixedTrig.multiply(a.m12,b.m21) + FixedTrig.multiply(a.m13,b.m31);
    int c12 = FixedTrig.multiply(a.m10,b.m02) + FixedTrig.multiply(a.m11,b.m12) + FixedTrig.multiply(a.m12,b.m22) + FixedTrig.multiply(a.m13,b.m32);
    int c13 = FixedTrig.multiply(a.m10,b.m03) + FixedTrig.multiply(a.m11,b.m13) + FixedTrig.multiply(a.m12,b.m23) + FixedTrig.multiply(a.m13,b.m33);
        
    int c20 = FixedTrig.multiply(a.m20,b.m00) + FixedTrig.multiply(a.m21,b.m10) + FixedTrig.multiply(a.m22,b.m20) + FixedTrig.multiply(a.m23,b.m30);
    int c21 = FixedTrig.multiply(a.m20,b.m01) + FixedTrig.multiply(a.m21,b.m11) + FixedTrig.multiply(a.m22,b.m21) + FixedTrig.multiply(a.m23,b.m31);
    int c22 = FixedTrig.multiply(a.m20,b.m02) + FixedTrig.multiply(a.m21,b.m12) + FixedTrig.multiply(a.m22,b.m22) + FixedTrig.multiply(a.m23,b.m32);
    int c23 = FixedTrig.multiply(a.m20,b.m03) + FixedTrig.multiply(a.m21,b.m13) + FixedTrig.multiply(a.m22,b.m23) + FixedTrig.multiply(a.m23,b.m33);
        
    int c30 = FixedTrig.multiply(a.m30,b.m00) + FixedTrig.multiply(a.m31,b.m10) + FixedTrig.multiply(a.m32,b.m20) + FixedTrig.multiply(a.m33,b.m30);
    int c31 = FixedTrig.multiply(a.m30,b.m01) + FixedTrig.multiply(a.m31,b.m11) + FixedTrig.multiply(a.m32,b.m21) + FixedTrig.multiply(a.m33,b.m31);
    int c32 = FixedTrig.multiply(a.m30,b.m02) + FixedTrig.multiply(a.m31,b.m12) + FixedTrig.multiply(a.m32,b.m22) + FixedTrig.multiply(a.m33,b.m32);
    int c33 = FixedTrig.multiply(a.m30,b.m03) + FixedTrig.multiply(a.m31,b.m13) + FixedTrig.multiply(a.m32,b.m23) + FixedTrig.multiply(a.m33,b.m33);
        
    m00 = c00; m01 = c01; m02 = c02; m03 = c03;
    m10 = c10; m11 = c11; m12 = c12; m13 = c13;
    m20 = c20; m21 = c21; m22 = c22; m23 = c23;
    m30 = c30; m31 = c31; m32 = c32; m33 = c33;
  }
    
  /**
   * Negates the second row, the same as left-multiplying by diag(1,-1,1,1), so the y of every
   * transformed point changes sign; the other rows are multiplied by one and the bottom row is not
   * touched.
   */
  public final void flipY() {
    m00 = FixedTrig.multiply(m00,0x10000);
    m01 = FixedTrig.multiply(m01,0x10000);
    m02 = FixedTrig.multiply(m02,0x10000);
    m03 = FixedTrig.multiply(m03,0x10000);

    m10 = FixedTrig.multiply(m10,-0x10000);
    m11 = FixedTrig.multiply(m11,-0x10000);
    m12 = FixedTrig.multiply(m12,-0x10000);
    m13 = FixedTrig.multiply(m13,-0x10000);

    m20 = FixedTrig.multiply(m20,0x10000);
    m21 = FixedTrig.multiply(m21,0x10000);
    m22 = FixedTrig.multiply(m22,0x10000);
    m23 = FixedTrig.multiply(m23,0x10000);
  }
    
  /**
   * Scales the first three columns, the same as right-multiplying by diag(xscale,yscale,zscale,1),
   * so the scale applies before the existing transform; the translation column and bottom row keep
   * their values.
   */
  public final void scale(int xscale,int yscale,int zscale) {
    m00 = FixedTrig.multiply(m00,xscale);
    m01 = FixedTrig.multiply(m01,yscale);
    m02 = FixedTrig.multiply(m02,zscale);

    m10 = FixedTrig.multiply(m10,xscale);
    m11 = FixedTrig.multiply(m11,yscale);
    m12 = FixedTrig.multiply(m12,zscale);

    m20 = FixedTrig.multiply(m20,xscale);
    m21 = FixedTrig.multiply(m21,yscale);
    m22 = FixedTrig.multiply(m22,zscale);
  }
    
  public final boolean equals(Object other) {
    // A null or non-Transform argument fails instanceof and || skips the casts; the component
    // tests use |, so all sixteen are evaluated.
    if (!(other instanceof Transform) ||
	m00 != ((Transform)other).m00 | m01 != ((Transform)other).m01 | m02 != ((Transform)other).m02 | m03 != ((Transform)other).m03 |
	m10 != ((Transform)other).m10 | m11 != ((Transform)other).m11 | m12 != ((Transform)other).m12 | m13 != ((Transform)other).m13 |
	m20 != ((Transform)other).m20 | m21 != ((Transform)other).m21 | m22 != ((Transform)other).m22 | m23 != ((Transform)other).m23 |
	m30 != ((Transform)other).m30 | m31 != ((Transform)other).m31 | m32 != ((Transform)other).m32 | m33 != ((Transform)other).m33)
      return false;
    return true;
  }
    
  public final int hashCode() {
    // For an int, the sign-extended long shifted right by 32 is 0 or -1, so each term is the
    // component or its complement; equal transforms hash alike because both methods read the same
    // sixteen ints.
    return ((int)((long)m00^(long)m00>>32)) ^
      ((int)((long)m01^(long)m01>>32)) ^
      ((int)((long)m02^(long)m02>>32)) ^
      ((int)((long)m03^(long)m03>>32)) ^

      ((int)((long)m10^(long)m10>>32)) ^
      ((int)((long)m11^(long)m11>>32)) ^
      ((int)((long)m12^(long)m12>>32)) ^
      ((int)((long)m13^(long)m13>>32)) ^

      ((int)((long)m20^(long)m20>>32)) ^
      ((int)((long)m21^(long)m21>>32)) ^
      ((int)((long)m22^(long)m22>>32)) ^
      ((int)((long)m23^(long)m23>>32)) ^

      ((int)((long)m30^(long)m30>>32)) ^
      ((int)((long)m31^(long)m31>>32)) ^
      ((int)((long)m32^(long)m32>>32)) ^
      ((int)((long)m33^(long)m33>>32));
  }
    
  private static final Vector3 tmpA = new Vector3();
  private static final Vector3 tmpB = new Vector3();
  private static final Vector3 tmpC = new Vector3();
}
