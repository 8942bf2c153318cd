/*
 * A horizontal bar drawn from a track image and a full fill image, with the fill clipped to where
 * `value` lies between minValue and maxValue. Pressing or dragging maps the pointer's x to a
 * value, and keys 5 and 6 step the value down or up by a tenth of the range. setValue clamps the
 * value and dispatches an event carrying it only when it changes. setImages must be called before
 * render or measure.
 */
package mojo.ui;

import mojo.Bounds;
import mojo.Graphics;
import mojo.Image;
import mojo.util.MathUtil;

public final class ProgressBar extends Widget
{
    private Image trackImage;
    private Image fillImage;

    private int paddingX;
    private int paddingY;
    private int value;
    private int minValue;
    /**
     * Pixels at each end of the track that are left out of the active range when mapping between
     * pixels and values.
     */
    private int border;

    public int maxValue;

    public ProgressBar()
    {
        setFocusable(true);

        minValue = 0;
        maxValue = 100;
    }

    // -------------------------------------------------------------------------

    private void setValueAtPixel(int pixelOffset)
    {
        // Example: range 100, width 220, paddingX 5 and border 5 give trackWidth 200; offset 50
        // gives 25, and the +1 below makes it 26. Offsets of zero or less keep the raw result,
        // which setValue clamps to minValue.
        int range = (maxValue - minValue);
        int trackWidth = width - (paddingX * 2) - (border * 2);
        int computedValue = minValue + (range * pixelOffset / trackWidth);

        setValue((pixelOffset > 0) ? (computedValue + 1) : computedValue);
    }

    @Override
    public final void render()
    {
        int drawX = x + paddingX + offsetX;
        int drawY = y + paddingY + offsetY;

        // At the maximum the fill image is drawn whole, without clipping.
        if (value == maxValue)
        {
            fillImage.setPositionAligned(drawX, drawY, 0);
        }
        else
        {
            trackImage.setPositionAligned(drawX, drawY, 0);

            if (value > minValue)
            {
                int range = (maxValue - minValue);
                int trackWidth = width - (paddingX * 2);
                // Example: width 220 and paddingX 10 give trackWidth 200, minus 10 for the
                // borders; value 50 of 0..100 then gives 95, and the clip below adds the left
                // border, making 100.
                int fillWidth = ((trackWidth - (border * 2)) * (value - minValue) / range);
                Image texture = fillImage;

                // Draw only the filled part of the bar
                Graphics.clip(drawX, drawY, fillWidth + border, texture.getHeight());

                texture.setPositionAligned(drawX - 0, drawY - 0, 0);

                // Without this restore the clip would also cut off whatever is drawn afterwards.
                Graphics.restoreClip();
            }
        }
    }

    @Override
    public final void measure(Bounds size, int width, int height)
    {
        // The size comes from the track image plus padding; the offered limits are ignored.
        size.x = trackImage.getWidth() + (paddingX * 2);
        size.y = trackImage.getHeight() + (paddingY * 2);
    }

    public final void setImages(Image trackImage, Image fillImage)
    {
        this.trackImage = trackImage;
        this.fillImage = fillImage;
    }

    public final void setValue(int newValue)
    {
        newValue = MathUtil.clamp(newValue, minValue, maxValue);

        // No event fires when the clamped value is unchanged, for example when a drag keeps going
        // past either end.
        if (value != newValue)
        {
            value = newValue;
            // The new value itself is passed as the event id.
            dispatchEvent(value, null);
        }
    }

    @Override
    public final void onDrag(int mouseX, int mouseY)
    {
        // Turns the pointer x into an offset from the start of the active track, past the padding
        // and the left border.
        setValueAtPixel(mouseX - x - paddingX - border);
    }

    @Override
    public final void onPress(int mouseX, int mouseY)
    {
        setValueAtPixel(mouseX - x - paddingX - border);
    }

    @Override
    public final void onRelease(int mouseX, int mouseY)
    {

    }

    @Override
    public final boolean onKeyDown(int keyCode)
    {
        return matchesKey(keyCode, 96);
    }

    public final void resetPadding()
    {
        paddingX = 0;
        // No horizontal padding and 16 pixels above and below the track.
        paddingY = 0x10;
    }

    @Override
    public final void onKeyPress(int keyCode)
    {
        // Integer tenth of the range: 0..100 gives 10, and a range under 10 gives a step of 0, so
        // the keys then change nothing.
        int step = ((maxValue - minValue) / 10);

        switch (keyCode)
        {
            case 5:
            {
                setValue(value - step);
                break;
            }
            case 6:
            {
                setValue(value + step);
                break;
            }
        }
    }
}
