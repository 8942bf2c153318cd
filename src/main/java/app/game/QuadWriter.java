/*
 * Maps a quad corner, given as sign values, to its vertex position and to a texture coordinate.
 * The texture coordinate lies inside a texWidth by texHeight texture, centred on originU and
 * originV and reaching radius texels out. The shared buffers, sweepRanges and the corner tables
 * are not read by writeVertex.
 */
package app.game;

import mojo.GeometryData;
import mojo.Bone;
import mojo.VertexBuffer;

public final class QuadWriter
{
	static final byte[] cornerSigns =
	{
		1, -1,
		1, 1,
		-1, 1,
		-1, -1,
	};

	static final byte[] cornerOffsets = {
		0, 1,
		-1, 0,
		
		1, 0,
		0, -1,
		
		1, 0,
		0, 1,
		
		0, 1,
		1, 0,
	
		0, -1,
		1, 0,
		
		-1, 0,
		0, 1,
		
		-1, 0,
		0, -1,
		
		0, -1,
		-1, 0,
	};
	
	static VertexBuffer sharedVertexBuffer;
	static VertexBuffer sharedIndexBuffer;
	static int[] sweepRanges;
	Bone texture;
	int color = -1;
	int texWidth;
	int texHeight;
	int originU;
	int originV;
	int radius;
	
	final void writeVertex(GeometryData data, int index, float signX, float signY)
	{
		// signX is a float, so the division is in float. For example, originU 64, radius 16,
		// signX -1 and texWidth 256 give 48 / 256 = 0.1875.
		float u = (originU + radius * signX) / texWidth;
		float v = (originV + radius * signY) / texHeight;
		// The signs are written unchanged as the vertex position, with u and v as its texture
		// coordinate.
		GeometryData.VertexPT(data.buffer, index, signX, signY, u, v);
	}
}
