/*
 * Holds a 4x4 float matrix as sixteen public fields named by row and column, starting as the
 * identity. equals compares every component, hashCode folds each component's bit pattern into one
 * int, and toString prints the matrix row by row.
 */
package mojo.geom;

/**
   Declares a 4x4 matrix.
*/
public final class Matrix4 {
  /**
   * Built by the default constructor, so it holds the identity values from the field initialisers;
   * its fields stay public and writable.
   */
  public static final Matrix4 IDENTITY = new Matrix4();
    
  public float m00 = 1, m01, m02, m03;
  public float m10, m11 = 1, m12, m13;
  public float m20, m21, m22 = 1, m23;
  public float m30, m31, m32, m33 = 1;
    
  /**
   * Comparison uses float ==, so a NaN component makes a matrix unequal even to itself, while 0.0
   * and -0.0 count as equal; null fails the instanceof test.
   */
  public final boolean equals(Object second) {
    if ((second == null) | !(second instanceof Matrix4))
      return false;
    Matrix4 other = (Matrix4)second;
    
    return (((other != null) &&
	     m00 == other.m00 && m01 == other.m01 && m02 == other.m02 && m03 == other.m03 &&
	     m10 == other.m10 && m11 == other.m11 && m12 == other.m12 && m13 == other.m13 &&
	     m20 == other.m20 && m21 == other.m21 && m22 == other.m22 && m23 == other.m23 &&
	     m30 == other.m30 && m31 == other.m31 && m32 == other.m32 && m33 == other.m33));
  }
    
  /**
   * Each term widens a component's float bits to long and XORs them with that long shifted right
   * by 32; only sign bits remain after the shift, so each term is the bits or their complement,
   * and all sixteen terms are XORed together.
   */
  public final int hashCode() {
    return (int)((long)Float.floatToIntBits(m00)^(long)Float.floatToIntBits(m00)>>32) ^
      (int)((long)Float.floatToIntBits(m01)^(long)Float.floatToIntBits(m01)>>32) ^
      (int)((long)Float.floatToIntBits(m02)^(long)Float.floatToIntBits(m02)>>32) ^
      (int)((long)Float.floatToIntBits(m03)^(long)Float.floatToIntBits(m03)>>32) ^

      (int)((long)Float.floatToIntBits(m10)^(long)Float.floatToIntBits(m10)>>32) ^
      (int)((long)Float.floatToIntBits(m11)^(long)Float.floatToIntBits(m11)>>32) ^
      (int)((long)Float.floatToIntBits(m12)^(long)Float.floatToIntBits(m12)>>32) ^
      (int)((long)Float.floatToIntBits(m13)^(long)Float.floatToIntBits(m13)>>32) ^

      (int)((long)Float.floatToIntBits(m20)^(long)Float.floatToIntBits(m20)>>32) ^
      (int)((long)Float.floatToIntBits(m21)^(long)Float.floatToIntBits(m21)>>32) ^
      (int)((long)Float.floatToIntBits(m22)^(long)Float.floatToIntBits(m22)>>32) ^
      (int)((long)Float.floatToIntBits(m23)^(long)Float.floatToIntBits(m23)>>32) ^

      (int)((long)Float.floatToIntBits(m30)^(long)Float.floatToIntBits(m30)>>32) ^
      (int)((long)Float.floatToIntBits(m31)^(long)Float.floatToIntBits(m31)>>32) ^
      (int)((long)Float.floatToIntBits(m32)^(long)Float.floatToIntBits(m32)>>32) ^
      (int)((long)Float.floatToIntBits(m33)^(long)Float.floatToIntBits(m33)>>32);
  }
    
  public final String toString() {
    return ("[\n"+
	    "["+m00+"\t"+m01+"\t"+m02+"\t"+m03+"]\n"+
	    "["+m10+"\t"+m11+"\t"+m12+"\t"+m13+"]\n"+
	    "["+m20+"\t"+m21+"\t"+m22+"\t"+m23+"]\n"+
	    "["+m30+"\t"+m31+"\t"+m32+"\t"+m33+"]\n"+
	    "]\n");
  }
}
