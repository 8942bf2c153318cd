package mojo.ui;

public class StackPanel extends WidgetGroup
{
    public boolean expanded;
    public int minHeight;

    private int defaultHeight;
    private int selectedHeight;

    public StackPanel()
    {
        setFocusable(true);
        setLayoutParams(LayoutParams.FILL);
    }

    // -------------------------------------------------------------------------

    @Override
    public void render()
    {
        {
            // These fields are passed as the fill colour. Expanded beats highlighted, which beats
            // the default, and 0 draws no background.
            int h = defaultHeight;

            if (highlighted)
            {
                h = minHeight;
            }

            if (expanded)
            {
                h = selectedHeight;
            }

            if (h != 0)
            {
                fillRect(h, x, y, width, height);
            }
        }

        super.render();
    }
}
