package mojo.geom;

import mojo.Base;

/**
   Path made of polyline segments. Each segment stores its bounding
   box followed by its vertices.
*/
public final class Path extends Base {
  private static final FloatBox scratch = new FloatBox();

  public float[] pointData; // Per segment: bounding box (min x, min y, max x, max y) followed by x,y vertex pairs
  public int[] segmentData; // Per segment: vertex count in the top 8 bits, offset into pointData in the low 24 bits
  public int segmentCount;
    
  /**
     Test whether <code>path1</code> and <code>path2</code> intersect.
     Depending on the order of <code>path1</code> and <code>path2</code>,
     the result may vary for very small paths or paths with little or no
     area. For most paths, however, the result should be correct
     regardless of the argument order.
  */
  public static boolean intersects(Path path1,Path path2) {
    boolean result = false;
        
    int na = path1.segmentCount;
    int nb = path2.segmentCount;
        
    if ((na == 0) | (nb == 0))
      return false;
        
    int[] as = path1.segmentData;
    int[] bs = path2.segmentData;
        
    float[] av = path1.pointData;
    float[] bv = path2.pointData;

    for (int i1 = 0; i1 < na; i1++)
      {
	for (int i2 = 0; i2 < nb; i2++)
	  {
	    int aWord = as[i1];
	    int bWord = bs[i2];
		
	    // The mask undoes the sign extension of the arithmetic shift, so counts up to 255 read
	    // correctly; 0x05000010 is five vertices at offset 16.
	    int aCount = (aWord >> 24) & 255;
	    int aStart = (aWord & 0xFFFFFF);

	    int bCount = (bWord >> 24) & 255;
	    int bStart = (bWord & 0xFFFFFF);
		
	    // The four box values come first; after these reads aStart and bStart index each
	    // segment's first vertex.
	    float aMinX = av[aStart++];
	    float aMinY = av[aStart++];
	    float aMaxX = av[aStart++];
	    float aMaxY = av[aStart++];

	    float bMinX = bv[bStart++];
	    float bMinY = bv[bStart++];
	    float bMaxX = bv[bStart++];
	    float bMaxY = bv[bStart++];

	    boolean boxesOverlap = ((bMinX > aMaxX) | (bMaxX < aMinX) | (bMinY > aMaxY) | (bMaxY < aMinY)) == false;
	    boolean overlap = false;
		
	    if (boxesOverlap)
	      {
		int ai = aStart;
		float px = av[ai++];
		float py = av[ai++];
		// Edges join consecutive vertices only; the last vertex is not joined back to the first.
		for (int i = 1; i < aCount; i++)
		  {
		    float qx = av[ai++];
		    float qy = av[ai++];

		    // If the whole segment lies on one side of the other
		    // segment's bounding box, it cannot cross that segment.
		    boolean crosses = false;
		    if ((((px > bMaxX) & (qx > bMaxX)) |
			 ((px < bMinX) & (qx < bMinX)) |
			 ((py > bMaxY) & (qy > bMaxY)) |
			 ((py < bMinY) & (qy < bMinY))) == false)
		      {
			// Line equation of the segment
			float delx = px - qx;
			float dely = qy - py;
			float cf = qx * py - px * qy;

			// Evaluate it at all four corners of the box
			float c00 = dely * bMinX + delx * bMinY + cf;
			float c10 = dely * bMaxX + delx * bMinY + cf;
			float c11 = dely * bMaxX + delx * bMaxY + cf;
			float c01 = dely * bMinX + delx * bMaxY + cf;

			// The line passes through the box unless all four
			// corners are on the same side of it.
			crosses = (((c00 < 0) & (c10 < 0) & (c11 < 0) & (c01 < 0)) |
				   ((c00 >= 0) & (c10 >= 0) & (c11 >= 0) & (c01 >= 0))) == false;
		      }

		    if (crosses)
		      {
			// Test the segment against each edge of the other segment
			int bi = bStart;
			float rx = bv[bi++];
			float ry = bv[bi++];
			for (int j = 1; j < bCount; j++)
			  {
			    float sx = bv[bi++];
			    float sy = bv[bi++];
			    float ex = qx - px;
			    float ey = qy - py;
			    float fx = rx - sx;
			    float fy = ry - sy;
			    float gx = px - rx;
			    float gy = py - ry;
			    float denom = ey * fx - ex * fy;
			    float absDenom = Math.abs(denom);
			    // Skip (nearly) parallel edges
			    if (!(absDenom < 0.001F))
			      {
				float ta = fy * gx - fx * gy;
				float tb = ex * gy - ey * gx;
				// ta/denom and tb/denom are positions along the two edges; both must lie in 0..1,
				// tested without dividing, so touching endpoints count.
				if (((ta * denom < 0) | (Math.abs(ta) > absDenom) |
				     (tb * denom < 0) | (Math.abs(tb) > absDenom)) == false)
				  {
				    overlap = true;
				    break;
				  }
			      }
			    rx = sx;
			    ry = sy;
			  }
			if (overlap)
			  break;
		      }

		    px = qx;
		    py = qy;
		  }

		// px,py now hold the last vertex of this segment, used as the sample point when testing
		// containment.
		if (!overlap)
		  {
		    // No edges cross, but one segment may still lie
		    // inside the other.
		    if ((aMinX >= bMinX) & (aMaxX <= bMaxX) & (aMinY >= bMinY) & (aMaxY <= bMaxY))
		      overlap = containsPoint(bv,bStart,bCount,px,py);
		    else if ((bMinX >= aMinX) & (bMaxX <= aMaxX) & (bMinY >= aMinY) & (bMaxY <= aMaxY))
		      overlap = containsPoint(av,aStart,aCount,bv[bStart],bv[bStart+1]);
		  }
	      }
			
	    if (overlap)
	      {
		result = true;
		break;
	      }
	  }

	if (result)
	  break;
      }
        
    return result;
  }
    
  private static boolean containsPoint(float[] vertexData,int offset,int pointCount,float hx,float hy) {
    // Fewer than three vertices enclose no area.
    if (pointCount <= 2)
      return false;
        
    // Even-odd rule: count the edges crossed by a ray cast from
    // (hx,hy) in the positive x direction.
    int index = offset;
    float px = vertexData[index++];
    float py = vertexData[index++];
    int crossingCount = 0;

    for (int i = 1; i < pointCount; i++) {
      float cx = vertexData[index++];
      float cy = vertexData[index++];
            
      // One bound is inclusive and one exclusive, so a vertex exactly at hy is counted once; this
      // also keeps cy - py nonzero below.
      if ((py <= hy) & (cy > hy) | (py > hy) & (cy <= hy)) {
	float vt = (hy - py) / (cy - py);
	if (hx < px + vt * (cx - px))
	  crossingCount++;
      }
                
      px = cx;
      py = cy;
    }
        
    return (crossingCount & 1) != 0;
  }
}
