package mojo.ui;

import mojo.Bounds;
import mojo.Image;

/**
 * An on/off switch drawn as one of two images. A click on it, or an event from the group it
 * listens to, flips it and dispatches event 1 when it turns on and 0 when it turns off.
 */
public final class ToggleButton extends Widget
{
    private Image onImage;
    private Image offImage;
    private boolean checked;

    public ToggleButton()
    {
        setFocusable(true);
    }

    // -------------------------------------------------------------------------

    public final void setChecked(boolean checked)
    {
        this.checked = checked;
    }

    public final void setImages(Image onImage, Image offImage)
    {
        this.onImage = onImage;
        this.offImage = offImage;
    }

    private void toggle()
    {
        checked = !checked;
        dispatchEvent(checked ? 1 : 0, null);
    }

    @Override
    public final void render()
    {
        Image image = checked ? onImage : offImage;

        image.setPositionAligned(x + offsetX + width / 2, y + offsetY + height / 2, 48);
    }

    @Override
    public final void measure(Bounds size, int maxWidth, int maxHeight)
    {
        Image image = checked ? onImage : offImage;

        size.x = image.getWidth();
        size.y = image.getHeight();
    }

    @Override
    public final void onRelease(int x, int y)
    {
        highlighted = false;

        if (contains(x, y))
        {
            toggle();
        }
    }

    @Override
    public final void handleEvent(int type, Object source, Object data)
    {
        toggle();
    }
}
