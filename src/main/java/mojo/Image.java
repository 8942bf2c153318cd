package mojo;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import mojo.util.MathUtil;

/**
 * A rectangle of a texture drawn as one quad. Image-bank images are the entries of the "images"
 * atlas, fetched by entry index with {@link #get(int)} and kept for reuse; images loaded by path
 * (ArrayUtils.loadImage, decodeImage) are whole bitmaps with a texture of their own.
 */
public final class Image extends Sprite {

    private static Image[] bank;
    private static GeometryData scratch;

    public final Bone texture;
    /** Position of the rectangle on the texture in pixels. */
    private final int x, y;
    private final VertexBuffer quad;

    Image(Bone texture, int x, int y, int width, int height) {
        this.texture = texture;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        // The rectangle in texture coordinates, 0 to 1.
        float left = x / (float) texture.width;
        float top = y / (float) texture.height;
        float right = (x + width) / (float) texture.width;
        float bottom = (y + height) / (float) texture.height;

        if (scratch == null) {
            scratch = new GeometryData();
            scratch.allocate(4, 578);
        }
        scratch.setQuad(0, 0.0F, 0.0F, width, height, left, top, right, bottom, -1);
        quad = GlRenderer.createBuffer(4, 578);
        quad.upload(scratch, 0, 0, 4);
    }

    /**
     * The whole bitmap, uploaded to a new texture at (0, 0). Without NPOT support the texture is
     * rounded up to powers of two, as GameApp rounds atlas page sizes.
     */
    public Image(Bitmap bitmap) {
        this(createTexture(bitmap), 0, 0, bitmap.getWidth(), bitmap.getHeight());
    }

    static Bone createTexture(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        if (!GlRenderer.supportsNpot()) {
            w = MathUtil.nextPowerOfTwo(w);
            h = MathUtil.nextPowerOfTwo(h);
        }
        Bone texture = GlRenderer.createTexture(w, h, 4);
        // Uploaded on unit 1 like createTexture does, so unit 0's binding is untouched.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.handle.glId);
        GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, bitmap);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        return texture;
    }

    /** The image-bank image with that id: entry id of the "images" atlas. */
    public static Image get(int id) {
        FigureAsset atlas = FigureAsset.get("images");
        if (bank == null) {
            bank = new Image[atlas.entries.length];
        }
        if (bank[id] == null) {
            short[] r = atlas.rects;
            bank[id] = new Image(atlas.getPage(id).texture, r[id * 4], r[id * 4 + 1], r[id * 4 + 2], r[id * 4 + 3]);
        }
        return bank[id];
    }

    @Override
    protected void refresh() {
        GlRenderer.setColor(color);
        GlRenderer.bindTexture(texture);
        GlRenderer.bindBuffer(quad, 0);
        GlRenderer.drawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    public int getOffsetX() {
        return x;
    }

    public int getOffsetY() {
        return y;
    }

    public boolean isEmpty() {
        return width == 0 || height == 0;
    }

    /** Deletes the texture and the quad; only for images loaded by path. */
    public void dispose() {
        quad.release();
        texture.release();
    }
}
