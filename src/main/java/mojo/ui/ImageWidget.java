/*
 * Shows one Image centred in the widget's bounds, shifted by offsetX and offsetY and tinted by
 * `color`. Its measured size is the image's own size, whatever the limits. `image` must be set,
 * through loadImage or directly, before render or measure is called.
 */
package mojo.ui;

import mojo.Bounds;
import mojo.Image;

public final class ImageWidget extends Widget
{
    public Image image;
    public int color;

    public ImageWidget()
    {
        // A color of -1 is passed to setColor unchanged until set.
        color = -1;
    }

    // -------------------------------------------------------------------------

    @Override
    public final void render()
    {
        int x1 = x + offsetX;
        int y1 = y + offsetY;

        image.setColor(color);

        // The midpoint of the shifted bounds is the anchor handed to the image with alignment code
        // 48.
        image.setPositionAligned(x1 + width / 2, y1 + height / 2, 48);
    }

    @Override
    public final void measure(Bounds size, int width, int height)
    {
        size.x = image.getWidth();
        size.y = image.getHeight();
    }

    public final void loadImage(int resId)
    {
        // The image is looked up by resource id through Image.get.
        image = Image.get(resId);
    }
}
