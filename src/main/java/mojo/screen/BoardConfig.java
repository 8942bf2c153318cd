package mojo.screen;

import mojo.Font;

/**
 * What a leaderboard screen shows and how: the tabs (a mode value and a label each), the fonts
 * and colours, the rows, and the selected mode and scope.
 */
final class BoardConfig {
    int[] modes;
    String[] modeLabels;
    Font font;
    Font labelFont;
    int lineHeight;
    int focusedColor;
    int normalColor;
    int selectedColor;
    int unselectedColor;
    ScoreEntry[] rows;
    int mode;
    int scope;
    String heading;
}
