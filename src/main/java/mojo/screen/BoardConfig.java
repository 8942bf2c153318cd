package mojo.screen;

import mojo.Font;

/**
 * What a leaderboard screen shows and how: the tabs (a mode value and a label each), the fonts
 * and colours, the rows, and the selected mode (scrollOffset) and scope (scrollLimit).
 */
final class BoardConfig {
    int[] colorTable;
    String[] labelTable;
    Font font;
    Font labelFont;
    int lineHeight;
    int focusedColor;
    int normalColor;
    int selectedColor;
    int unselectedColor;
    ScoreEntry[] rows;
    int scrollOffset;
    int scrollLimit;
    String heading;
}
