package app.game;

import mojo.Font;
import mojo.Image;
import mojo.MeshPart;
import mojo.TextBuilder;
import mojo.Unit;
import mojo.geom.FixedMatrix;
import mojo.ui.Widget;

/**
 * Widget that draws an optional mesh with an overlay, an optional icon and a text label, all
 * centred on one anchor point.
 */
public final class StatusIcon extends Widget
{
    private int centerX;
    private int overlayId;
    private int overlayOffset;
    public int ordinal;
    public boolean enabled;
    public int rank;
    public int offsetY;
    public int price;
    public int padding;
    public int requirements;
    private int spriteFrame;
    private int iconId;
    private int imageId;
    private Unit label;
    private int lineHeight;

    public StatusIcon()
    {
        // -1 means nothing to draw, and draw() skips the icon.
        this.iconId = -1;
        this.imageId = -1;
        Font font = MenuScreen2.iconL;
        this.label = font.getGlyphs();
        this.lineHeight = font.getLineHeight();
    }

    @Override
    public final void render()
    {
        Image image;
        int i, j, k;
        // Anchor shared by every part: the horizontal centre of the widget, and a fixed offset
        // below its top.
        i = x + (width / 2);
        j = y + 8 + 49;
        if (this.imageId != -1)
        {
            FixedMatrix matrix = RenderCache.transformScratch;
            matrix.setScale(spriteFrame);
            // Translation is in 16.16 fixed point, hence the shift by 16. The mesh is lifted by
            // the offset given to setOverlay.
            matrix.setTranslate(i << 16, (j - centerX) << 16);
            MeshPart.getPart(imageId).drawRange(0, matrix);
            k = this.overlayId;
            if (k != -1)
            {
                MeshPart overlay = MeshPart.getPart(k);
                // The overlay reuses the base mesh's matrix, so it keeps its scale and only moves
                // on Y, lifted by overlayOffset pixels (16.16 like the translation).
                matrix.translateX += 0;
                matrix.translateY += -overlayOffset << 16;
                overlay.drawRange(0, matrix);
            }
        }
        if (this.iconId != -1)
        {
            image = Image.get(this.iconId);
            image.setColor(this.label.getColor());
            image.setPositionAligned(i, j + this.offsetY, 24);
        }
        this.label.setPositionAligned(i, j + 1, 20);
    }

    /**
     * Passing -1 as iconIndex turns off the mesh and overlay. Passing -1 as mapId turns off only
     * the overlay.
     */
    public final void setIcon(int iconIndex, int frame, int offset, int mapId, int tileId)
    {
        imageId = iconIndex;
        spriteFrame = frame;
        centerX = offset;
        overlayId = mapId;
        overlayOffset = tileId;
    }

    public final void setLabel(int ordinal, int rank, int iconId, String label, boolean status)
    {
        this.ordinal = ordinal;
        this.rank = rank;
        this.enabled = status;
        // A null label becomes empty text, so setText always gets a string.
        if (label == null)
        {
            label = "";
        }
        this.label.setText(label, 0);
        // Same two colours as setEnabled. Change both together.
        this.label.setColor(status ? -1 : -10461088);
        this.iconId = iconId;
    }

    public final void setFont(TextBuilder font)
    {
        this.label.setText(font, 0);
    }

    public final void setEnabled(boolean enable)
    {
        this.enabled = enable;
        this.label.setColor(enable ? -1 : -10461088);
    }
}
