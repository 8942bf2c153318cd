package mojo.ui;

import mojo.Bounds;
import mojo.Image;

public final class ImageWidget extends Widget
{
    public Image image;
    public int frame;

    public ImageWidget()
    {
        // A frame of -1 is passed to setFrame unchanged until set.
        frame = -1;
    }

    // -------------------------------------------------------------------------

    @Override
    public final void render()
    {
        int x1 = x + offsetX;
        int y1 = y + offsetY;
        int w = width;
        int h = height;

        // An image must be loaded before render or measure is called.
        image.setColor(frame);

        int x2 = x1 + w / 2;
        int y2 = y1 + h / 2;

        image.setPositionAligned(x2, y2, 48);
    }

    @Override
    public final void measure(Bounds size, int width, int height)
    {
        // The natural size is the image size, regardless of the space offered.
        size.x = image.getWidth();
        size.y = image.getHeight();
    }

    public final void loadImage(int resId)
    {
        image = Image.get(resId);
    }
}
