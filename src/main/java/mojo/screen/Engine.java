/*
 * Holds the shared static look-and-feel values (fonts, colours, margins, percentages) that screens
 * read while building widgets, plus the live instance that Screen uses as a button factory and
 * lifecycle hook. Screen.onShow sets currentScreen and calls start, which runs onBegin. Screen's
 * draw, hide, resize and setContent paths call drawBackground, onPause, update and onBuild, which
 * are empty here for subclasses to fill. Every button builder takes its alignment from
 * Screen.getCell, either directly or through buildTextItem.
 */
package mojo.screen;

import mojo.EventListener;
import mojo.Font;
import mojo.Graphics;
import mojo.Image;
import mojo.PoolableNode;
import mojo.Bounds;
import mojo.ui.BoxLayout;
import mojo.ui.Label;
import mojo.ui.LayoutParams;
import mojo.ui.StackPanel;
import mojo.ui.Widget;
import mojo.ui.WidgetGroup;
import mojo.util.ObjectList;

public abstract class Engine extends PoolableNode {
    public static int rowColor;
    public static Font menuTitleFont;
    public static Font menuFont;
    public static String defaultLabel;
    public static int linkImage;
    public static Font headingFont;
    public static Font descriptionFont;
    public static int pointerIcon;
    public static int itemHeight;
    public static int carouselSpacing;
    public static int columnGap;
    public static int rowGap;
    public static int cursorX;
    public static int labelX;
    public static int newsTop;
    public static int newsSide;
    public static int newsBottom;
    public static int lineSpacing;
    public static int newsTitleColor;
    public static int newsBodyColor;
    public static Font newsTitleFont;
    public static Font newsBodyFont;
    public static int boardTop;
    public static int boardSidePercent;
    public static int maxItems;
    /**
     * Every constructor call overwrites this, so the most recently created Engine is the one every
     * Screen talks to.
     */
    public static Engine instance;
    public static int boardBottom;
    public static int lineHeight;
    public static int boardFocusedColor;
    public static int boardNormalColor;
    public static int boardSelectedColor;
    public static int boardUnselectedColor;
    public static int[] boardModes;
    public static String[] boardModeLabels;
    public static int boardMode;
    public static int boardScope;
    public static int sendScoresFlag;
    public static int frameY;
    public static int frameWidth;
    public static int frameHeight;
    public static int fadeTime;
    public static int animStep;
    public static int profileTop;
    public static int profileSidePercent;
    public static int profileBottom;
    public static int formTitleColor;
    public static int formTextColor;
    public static Font formFont;
    public static int hintX;
    public static int termsFlag;
    public static int cloudSavingFlag;
    public static int cloudSavingLines;
    public static int slotD;
    public static int slotE;
    public static Font buttonFont;
    public static Font labelFont;
    public static Font textFont;
    public static Font iconI;
    public static Font bodyFont;
    public static Font headerFont;
    public static Font iconL;
    public static int markerM;
    public static int buttonTextColor;
    public static int buttonTextAnchor;
    public static int backgroundColor;
    public static int itemMargin;
    public static int itemSideExtra;
    public static int dialogBottom;
    public static int dialogSidePercent;
    public static int dialogTextColor;
    public static int menuTop;
    public static int menuSidePercent;
    public static int menuGap;
    public static int titleColor;
    public static int menuTextColor;
    public static int splashImage;
    public static int logoImage;
    /**
     * Written by Screen.onShow each time a screen is shown.
     */
    protected Screen currentScreen;

    static {
        // drawItemBounds reads this field at draw time, so changing it later changes the focus
        // fill on the next frame.
        backgroundColor = 3158064;
    }

    public Engine() {
        instance = this;
    }

    /**
     * Screen.onShow calls this on every show, so onBegin runs once per show and not just once.
     */
    public final void start() {
        onBegin();
    }

    /**
     * Called from Screen.onResize after the panel has been refitted.
     */
    public void update() {
    }

    protected void onBegin() {
    }

    /**
     * Called from Screen.onHide after the panel has been paused.
     */
    protected void onPause() {
    }

    /**
     * Screen.drawScene calls this at the start of every frame, before any widget paints.
     */
    protected void drawBackground() {
    }

    protected void setItems(ObjectList entries) {
    }

    /**
     * Screen.setContent calls this before storing the group and selecting its first row, so rows
     * added here take part in that selection.
     */
    public void onBuild(WidgetGroup group) {
    }

    /**
     * Screen.draw calls this before the panel paints, so the fill sits behind the focused widget.
     */
    public static void drawItemBounds(Widget item) {
        Bounds rect = item.getBounds();
        Graphics.fillRect(backgroundColor, rect.x, rect.y, rect.width, rect.height);
    }

    /**
     * Margins are itemMargin at top and bottom and itemSideExtra+itemMargin at the sides, so
     * itemMargin 4 and itemSideExtra 6 give 4 and 10. color is used both as the image colour and
     * as the text colour. A null label or image leaves that child out, and all children share the
     * cached cell (1, 4).
     */
    public static StackPanel buildTextItem(String label, Image image, int color, int horizontalAlign,
            int verticalAlign) {
        StackPanel item = new StackPanel();
        item.setLayout(new BoxLayout(8, 1));
        LayoutParams lp = LayoutParams.of(horizontalAlign, verticalAlign);
        int m = itemMargin;
        int offs = itemSideExtra + m;
        lp.marginTop = m;
        lp.marginRight = offs;
        lp.marginBottom = m;
        lp.marginLeft = offs;

        item.setLayoutParams(lp);
        LayoutParams par = Screen.getCell(1, 4);
        // with horizontal align 2 the text comes before the image
        if (horizontalAlign != 2) {
            if (image != null) {
                Screen.addImage(item, image, color, par);
            }
            if (label != null) {
                Screen.addText(item, label, labelFont, color, par);
            }
        } else {
            if (label != null) {
                Screen.addText(item, label, labelFont, color, par);
            }
            if (image != null) {
                Screen.addImage(item, image, color, par);
            }
        }
        return item;
    }

    public StackPanel addBackButton(WidgetGroup group, EventListener listener) {
        // The back button uses id 1, no image and colour -1, and goes through the same layout as
        // addItemButton.
        return addItemButton(group, listener, 1, NLS("BACK"), null, -1);
    }

    /**
     * The button is a StackPanel holding a single label placed with LayoutParams.START in
     * buttonFont and buttonTextColor. The anchor is set after the text, from buttonTextAnchor.
     */
    public StackPanel addTextButton(WidgetGroup panel, EventListener listener, int id, String label) {
        StackPanel button = new StackPanel();
        button.setId(id);
        button.addListener(listener);
        // id becomes the button id.
        button.setLayoutParams(Screen.getCell(0, 5));
        Label item = Screen.addText(button, label, buttonFont, buttonTextColor, LayoutParams.START);
        item.anchor = buttonTextAnchor;

        panel.add(button);
        return button;
    }

    public StackPanel addItemButton(WidgetGroup panel, EventListener listener, int id, String label, Image image,
            int color) {
        // Horizontal align 1 puts the image before the text.
        StackPanel button = buildTextItem(label, image, color, 1, 4);
        // The listener receives the button's events. Screen passes itself, so presses reach
        // Screen.handleEvent.
        button.setId(id);
        button.addListener(listener);
        panel.add(button);
        return button;
    }

    public StackPanel addConfirmButton(WidgetGroup panel, EventListener listener, int id, String label,
            Image image, int color) {
        // Horizontal align 2 puts the text before the image.
        StackPanel button = buildTextItem(label, image, color, 2, 4);
        button.setId(id);
        button.addListener(listener);
        panel.add(button);
        return button;
    }
}
