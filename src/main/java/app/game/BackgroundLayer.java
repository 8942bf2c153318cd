/*
 * Draws a scrolling background from up to three quads: the base texture texA, an optional tile
 * sheet and an optional texB. All three quads live in one shared 12-vertex buffer. init must run
 * once before drawing. It sets lowMemory from the device model, loads the shared tile sheet and
 * builds the geometry, and buildGeometry reads the tile sheet's size. setup loads this layer's
 * textures and picks which extra quads to draw, scroll moves the offsets, and draw binds each
 * texture and translates its quad.
 */
package app.game;

import android.opengl.GLES20;
import mojo.ArrayUtils;
import mojo.GeometryData;
import mojo.GlRenderer;
import mojo.Manifest;
import mojo.NativeBridge;
import mojo.PoolableNode;
import mojo.Bone;
import mojo.VertexBuffer;

public class BackgroundLayer extends PoolableNode {
	/**
	 * The 16.16 width of quad 2's repeating span; texBOffsetX cycles modulo this value.
	 */
	protected static int wrapWidth;
	protected static int tileWrapWidth;

	private static VertexBuffer buffer;
	private static Bone tileSheet; // Shared if created.
	private static boolean lowMemory; // Skips the extra layers on weak devices.

	private static Bone loadTexture(int i) {
		Bone texture = ArrayUtils.openImage(Manifest.entries[i]).createTexture();
		// Repeat wrapping lets texture coordinates above 1 tile across the quads.
		texture.setRepeatX();
		texture.setRepeatY();
		return texture;
	}

	public static void init() { // To create background textures and geometry.
		// A non-null tileSheet marks init as done, so later calls keep the first lowMemory result
		// and geometry.
		if (tileSheet != null)
			return;

		final String BN_NOOK = "BNRV200";
		final String NOOK_COLOR = "NOOKcolor";
		final String DROID = "Droid";
		final String MILESTONE = "Milestone";

		String model = ArrayUtils.deviceModel();
		// On these models, lowMemory turns off both extra layers in setup.
		if (BN_NOOK.equals(model) || NOOK_COLOR.equals(model) || DROID.equals(model) || MILESTONE.equals(model))
			lowMemory = true;

		tileSheet = loadTexture(66);
		buildGeometry();
	}

	public static void buildGeometry() {
		GeometryData data = new GeometryData();
		// Three quads of four vertices each, starting at vertices 0, 4 and 8, which are the starts
		// draw passes to drawArrays.
		data.allocate(3 * 4, 514);

		int screenWidthPixels = NativeBridge.screenWidth;
		int screenHeightPixels = NativeBridge.screenHeight;

		// The first term is twice the height and the second reduces to the width. On 800x480 the
		// quad is max(960, 800) + 2 = 962 wide and 482 tall, and starting at -1 it overhangs each
		// edge by a pixel.
		data.setQuad(0, -1.0F, -1.0F,
				Math.max(screenHeightPixels * 1024 / 512, screenHeightPixels * screenWidthPixels / screenHeightPixels) + 2 * 1,
				screenHeightPixels + 2 * 1, 1.0F, 1.0F);

		Bone desc = tileSheet;
		int wrapHorizontal = desc.width;
		int wrapVertical = desc.height;
		// Rounds up: an 800-pixel screen with 256-pixel tiles needs 4, so the tiled width is 1024.
		int numX = (screenWidthPixels + wrapHorizontal - 1) / wrapHorizontal;
		int numY = (screenHeightPixels + wrapVertical - 1) / wrapVertical;
		// tileWrapWidth is the tiled width in 16.16 that draw subtracts from quad 1's offset.
		tileWrapWidth = numX * wrapHorizontal << 16;
		// The quad spans 2 * numX tiles, twice tileWrapWidth, with texture coordinates repeating 2
		// * numX times across and numY times down.
		data.setQuad(4, 0.0F, 0.0F, wrapHorizontal * 2 * numX, wrapVertical * numY, 2 * numX, numY);

		int wrapScale = screenHeightPixels * 256 / 256;

		// With 800x480, wrapScale is 480 and wrapSpan is 2, so wrapWidth is 960 << 16.
		int wrapSpan = (screenWidthPixels + wrapScale - 1) / wrapScale; // Round up to whole tiles.
		wrapWidth = (wrapSpan * wrapScale) << 16;
		data.setQuad(8, 0.0F, 0.0F, wrapSpan * 2 * wrapScale, screenHeightPixels, wrapSpan * 2, 1.0F);

		// The buffer is created once and refilled on later calls.
		if (buffer == null) {
			buffer = GlRenderer.createBuffer(3 * 4, 514);
		}
		buffer.upload(data, 0, 0, 3 * 4);
		data.release();
	}

	protected int offsetX;
	protected int texBOffsetX;
	protected int tileOffsetX;

	private Bone texA;
	private Bone texB;
	private boolean useTexB;
	private boolean useTileSheet;
	private int idA = -1;
	private int idB = -1;

	public void scroll() {
		offsetX = -GameActivity.scrollX / 32;
		// Advances one pixel in 16.16 per call and wraps at wrapWidth, which must be nonzero, so
		// buildGeometry has to have run first.
		texBOffsetX = (texBOffsetX + 65536) % wrapWidth;
		tileOffsetX = offsetX;
	}

	// Main methods

	public final void setup(int layerA, int layerB, boolean sunEnabled) {
		offsetX = 0;

		// lowMemory turns off both extra quads whatever the arguments.
		useTileSheet = !lowMemory && sunEnabled;
		useTexB = !lowMemory && layerB != -1;
		if (idA != layerA) {
			// Any previous texture is released before a new one replaces it.
			if (texA != null) {
				texA.release();
				texA = null;
			}
			texA = loadTexture(layerA);
		}
		// A layerB of -1 leaves texB loaded but turns its quad off through useTexB.
		if (layerB != -1 && idB != layerB) {
			if (texB != null) {
				texB.release();
				texB = null;
			}
			texB = loadTexture(layerB);
		}
	}

	public void draw() {
		// Later quads are drawn over earlier ones, so the order is texA, then the tile sheet, then
		// texB.
		GlRenderer.setBlendMode(0);
		GlRenderer.setColor(0xFFFFFFFF);

		// Draw texA.
		GlRenderer.bindTexture(texA);
		GlRenderer.translateX(offsetX);
		GlRenderer.bindBuffer(buffer, 0);
		GlRenderer.drawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

		if (useTileSheet) {
			GlRenderer.setColor(0x00FFFFFF);

			// Draw tileSheet.
			GlRenderer.bindTexture(tileSheet);
			// The buffer bound for quad 0 stays bound, so only the texture, offset and starting
			// vertex change.
			GlRenderer.translateX(tileOffsetX - tileWrapWidth);
			GlRenderer.drawArrays(GLES20.GL_TRIANGLE_STRIP, 4, 4);
		}

		if (useTexB) {
			GlRenderer.setColor(0xFFFFFFFF);

			// Draw texB.
			GlRenderer.bindTexture(texB);
			// texBOffsetX positions quad 2, shifted back by one wrap.
			GlRenderer.translateX(texBOffsetX - wrapWidth);
			GlRenderer.drawArrays(GLES20.GL_TRIANGLE_STRIP, 8, 4);
		}
	}
}
