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
    private int meshOffset;
    private int overlayId;
    private int overlayOffset;
    public int commandId;
    public boolean enabled;
    public int keyCode;
    public int offsetY;
    public int price;
    public int padding;
    public int requirements;
    private int meshScale;
    private int iconId;
    private int meshId;
    private Unit label;
    private int lineHeight;

    public StatusIcon()
    {
        // -1 means nothing to draw, and draw() skips the icon.
        this.iconId = -1;
        this.meshId = -1;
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
        if (this.meshId != -1)
        {
            FixedMatrix matrix = RenderCache.transformScratch;
            matrix.setScale(meshScale);
            // Translation is in 16.16 fixed point, hence the shift by 16. The mesh is lifted by
            // the offset given to setIcon.
            matrix.setTranslate(i << 16, (j - meshOffset) << 16);
            MeshPart.getPart(meshId).drawRange(0, matrix);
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
     * Passing -1 as meshId turns off the mesh and overlay. Passing -1 as overlayId turns off only
     * the overlay.
     */
    public final void setIcon(int meshId, int scale, int offset, int overlayId, int overlayOffset)
    {
        this.meshId = meshId;
        meshScale = scale;
        meshOffset = offset;
        this.overlayId = overlayId;
        this.overlayOffset = overlayOffset;
    }

    public final void setLabel(int commandId, int keyCode, int iconId, String label, boolean enabled)
    {
        this.commandId = commandId;
        this.keyCode = keyCode;
        this.enabled = enabled;
        // A null label becomes empty text, so setText always gets a string.
        if (label == null)
        {
            label = "";
        }
        this.label.setText(label, 0);
        // Same two colours as setEnabled. Change both together.
        this.label.setColor(enabled ? -1 : -10461088);
        this.iconId = iconId;
    }

    public final void setText(TextBuilder text)
    {
        this.label.setText(text, 0);
    }

    public final void setEnabled(boolean enable)
    {
        this.enabled = enable;
        this.label.setColor(enable ? -1 : -10461088);
    }
}
