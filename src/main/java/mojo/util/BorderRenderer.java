/*
 * Draws a 3-unit-thick frame just inside a width by height rectangle with OpenGL ES. setSize lays
 * out the frame's 16 vertices as one triangle strip in a static GeometryData shared by every
 * instance. It then uploads them into this instance's own VertexBuffer, and it returns early when
 * the size is unchanged. draw shifts the position by the anchor flags, sets the color and renders
 * that buffer untextured. setSize has to run before draw, because the buffer is only created
 * there.
 */
package mojo.util;

import android.opengl.GLES20;

import mojo.GeometryData;
import mojo.GlRenderer;
import mojo.VertexBuffer;

public final class BorderRenderer {

    /**
     * Passed to GlRenderer.setColor in draw; the default -1 has every bit set.
     */
    public int color = -1;
    public int height;

    private int width;
    /**
     * setSize sets this to 3 and tests it in its early return.
     */
    private int stateFlags;
    private VertexBuffer buffer;

    /**
     * Staging geometry reused by all instances; its contents matter only during the upload in
     * setSize.
     */
    private static GeometryData sharedCorners;

    public void setSize(int width, int height) {

        // Repeating a call with the same size skips both the rebuild and the upload.
        if (this.width == width && this.height == height && stateFlags == 3) {
            return;
        }
        this.width = width;
        this.height = height;
        stateFlags = 3;

        float right = width;
        float bottom = height;

        if (sharedCorners == null) {
            sharedCorners = new GeometryData();
            sharedCorners.allocate(16, 2);
        }

        GeometryData corners = sharedCorners;

        // Four bands 3 units thick, top, right, bottom then left, with 4 strip vertices each. The
        // repeated points (3 and 4, 7 and 8, 11 and 12) form zero-area triangles that join each
        // band to the next within one strip.
        corners.setVertex(0, 0.0F, 0.0F);
        corners.setVertex(1, 0.0F, 3.0F);
        corners.setVertex(2, right, 0.0F);
        corners.setVertex(3, right, 3.0F);
        corners.setVertex(4, right, 3.0F);
        corners.setVertex(5, right - 3, 3.0F);
        corners.setVertex(6, right, bottom);
        corners.setVertex(7, right - 3, bottom);
        corners.setVertex(8, right - 3, bottom);
        corners.setVertex(9, right - 3, bottom - 3);
        corners.setVertex(10, 0.0F, bottom);
        corners.setVertex(11, 0.0F, bottom - 3);
        corners.setVertex(12, 0.0F, bottom - 3);
        corners.setVertex(13, 3.0F, bottom - 3);
        corners.setVertex(14, 0.0F, 3.0F);
        corners.setVertex(15, 3.0F, 3.0F);

        if (buffer == null) {
            buffer = GlRenderer.createBuffer(16, 2);
        }

        buffer.upload(corners, 0, 0, 16);
    }

    public void draw(int x, int y, int flags) {

        int originX = 0;
        int originY = 0;

        // anchor flags: 0x10 / 2 shift left by half / full width, 0x20 / 8 shift up by half / full height
        if ((flags & 0x10) != 0) {
            originX = width >> 1;
        } else if ((flags & 2) != 0) {
            originX = width;
        }

        x -= originX;

        if ((flags & 0x20) != 0) {
            originY = height >> 1;
        } else if ((flags & 8) != 0) {
            originY = height;
        }

        y -= originY;

        // Unbinding the texture draws the frame in flat color. translate moves the origin to the
        // anchored top-left corner.
        GlRenderer.setColor(color);
        GlRenderer.bindTexture(null);
        GlRenderer.translate(x, y);
        GlRenderer.bindBuffer(buffer, 0);
        GlRenderer.drawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 16);
    }
}
