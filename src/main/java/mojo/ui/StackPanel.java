/*
 * A group that fills its cell and paints a solid background behind its children: expandedColor
 * when expanded, otherwise highlightColor when highlighted, otherwise normalColor. A colour of 0
 * paints no background.
 */
package mojo.ui;

public class StackPanel extends WidgetGroup
{
    public boolean expanded;
    public int highlightColor;

    private int normalColor;
    private int expandedColor;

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
            int color = normalColor;

            if (highlighted)
            {
                color = highlightColor;
            }

            // Expanded overrides the highlight because it is checked last.
            if (expanded)
            {
                color = expandedColor;
            }

            if (color != 0)
            {
                fillRect(color, x, y, width, height);
            }
        }

        // The background is drawn first, so the children appear over it.
        super.render();
    }
}
