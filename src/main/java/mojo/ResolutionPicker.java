package mojo;

/**
 * Picks the size to render at on a large screen: the first listed height the screen reaches,
 * with the width that keeps the screen's shape.
 */
public final class ResolutionPicker {
    private int[] heights;
    private int width, height;

    public void load(int[] heights) {
        this.heights = heights;
    }

    /**
     * Whether a listed height fits a screen of xRes by yRes pixels (landscape). The size does
     * not depend on the screen's dots per inch.
     */
    public boolean fits(int xRes, int yRes, float dpi) {
        for (int h : heights) {
            if (h <= yRes) {
                height = h;
                width = xRes * h / yRes;
                return true;
            }
        }
        return false;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
