package mojo;

import mojo.util.FontCursor;
import mojo.util.FontFactory;

/**
 * Text laid out by a {@link TextLayout} as a batch of glyph quads.
 */
public final class TextBlock extends Unit {
    /**
     * Created on first construction and shared by all blocks; each block acquires its own cursor.
     */
    private static FontFactory sharedFactory;

    VertexBuffer buffer;
    int vertexOffset, vertexBytes, capacity;
    VertexBuffer indexBuffer;
    int indexCount;
    /**
     * Absolute x of each tab stop on a line, and the palette chosen by "\f" and a digit; null
     * when the text has none.
     */
    int[] tabStops, colors;
    private TextLayout layout;
    Bone page;
    FontCursor cursor;

    public TextBlock() {
        if (sharedFactory == null) {
            sharedFactory = new FontFactory();
        }
        cursor = sharedFactory.acquire();
    }

    @Override
    public final Unit appendText(char[] chars, int count, int flags) {
        // Each call rebuilds the whole block from chars[0] to chars[count - 1].
        layout.layoutText(this, chars, 0, count, flags);
        return this;
    }

    @Override
    protected final void refresh() {
        // Empty text draws nothing.
        if (indexCount == 0) {
            return;
        }
        GlRenderer.setColor(color);
        GlRenderer.bindTexture(page);
        GlRenderer.setIndexBuffer(indexBuffer);
        GlRenderer.bindBuffer(buffer, vertexOffset);
        GlRenderer.drawElements(indexCount);
    }

    @Override
    protected final void bindLayout(Font font) {
        // Only a TextLayout can be bound here.
        layout = (TextLayout) font;
        super.bindLayout(font);
    }

    @Override
    public final void dispose() {
        // A zero capacity forces the next non-empty layout to allocate again.
        capacity = 0;
        cursor.release();
    }
}
