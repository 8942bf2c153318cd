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

/**
 * Shared theme values and button factories. Screens reach the engine only through the static
 * instance.
 */
public abstract class Engine extends PoolableNode {
    public static int menuScroll;
    public static Font backIcon;
    public static Font closeIcon;
    public static String defaultLabel;
    public static int itemSpacing;
    public static Font labelIcon;
    public static Font iconDisabled;
    public static int pointerIcon;
    public static int itemHeight;
    public static int itemWidth;
    public static int columnGap;
    public static int rowGap;
    public static int cursorX;
    public static int labelX;
    public static int labelY;
    public static int iconAnchor;
    public static int startX;
    public static int lineSpacing;
    public static int rowSpan;
    public static int columnSpan;
    public static Font okIcon;
    public static Font noIcon;
    public static int gridSize;
    public static int focusIndex;
    public static int maxItems;
    public static Engine instance;
    public static int padding;
    public static int lineHeight;
    public static int cellWidth;
    public static int cellHeight;
    public static int shadowOffset;
    public static int highlightOffset;
    public static int[] colorTable;
    public static String[] labelTable;
    public static int cornerRadius;
    public static int borderWidth;
    public static int frameX;
    public static int frameY;
    public static int frameWidth;
    public static int frameHeight;
    public static int fadeTime;
    public static int animStep;
    public static int repeatDelay;
    public static int clipX;
    public static int clipY;
    public static int scrollSpeed;
    public static int soundVolume;
    public static Font shadowIcon;
    public static int hintX;
    public static int hintY;
    public static int hintWidth;
    public static int hintHeight;
    public static int slotD;
    public static int slotE;
    public static Font slotIcon;
    public static Font slotIconAlt;
    public static Font tileIcon;
    public static Font iconI;
    public static Font iconJ;
    public static Font iconK;
    public static Font iconL;
    public static int markerM;
    public static int offsetN;
    public static int offsetO;
    public static int backgroundColor;
    public static int baseY;
    public static int rowOffset;
    public static int panelY;
    public static int panelMargin;
    public static int buttonSpacing;
    public static int valueV;
    public static int valueW;
    public static int valueX;
    public static int valueY;
    public static int valueZ;
    public static int splashImage;
    public static int logoImage;
    protected Screen currentScreen;

    static {
        backgroundColor = 3158064;
    }

    public Engine() {
        // The most recently constructed engine replaces any earlier one as the instance.
        instance = this;
    }

    public final void start() {
        onBegin();
    }

    public void update() {
    }

    protected void onBegin() {
    }

    protected void onPause() {
    }

    protected void drawBackground() {
    }

    protected void setItems(ObjectList group) {
    }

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
     * Margins are baseY at top and bottom and rowOffset+baseY at the sides, so baseY 4 and
     * rowOffset 6 give 4 and 10. itemIndex is used both as the image colour and as the text colour. A
     * null label or image leaves that child out, and all children share the cached cell (1, 4).
     */
    public static StackPanel buildTextItem(String label, Image index, int itemIndex, int itemWidth,
            int height) {
        StackPanel item = new StackPanel();
        item.setLayout(new BoxLayout(8, 1));
        LayoutParams lp = LayoutParams.of(itemWidth, height);
        int m = baseY;
        int offs = rowOffset + m;
        lp.marginTop = m;
        lp.marginRight = offs;
        lp.marginBottom = m;
        lp.marginLeft = offs;

        item.setLayoutParams(lp);
        LayoutParams par = Screen.getCell(1, 4);
        // with width code 2 the text comes before the image
        if (itemWidth != 2) {
            if (index != null) {
                Screen.addImage(item, index, itemIndex, par);
            }
            if (label != null) {
                Screen.addText(item, label, slotIconAlt, itemIndex, par);
            }
        } else {
            if (label != null) {
                Screen.addText(item, label, slotIconAlt, itemIndex, par);
            }
            if (index != null) {
                Screen.addImage(item, index, itemIndex, par);
            }
        }
        return item;
    }

    public StackPanel addBackButton(WidgetGroup group, EventListener listener) {
        // Id 1 with a localised caption and no image.
        return addItemButton(group, listener, 1, NLS("BACK"), null, -1);
    }

    public StackPanel addTextButton(WidgetGroup panel, EventListener listener, int size, String label) {
        StackPanel button = new StackPanel();
        button.setId(size);
        button.addListener(listener);
        // size becomes the button id.
        button.setLayoutParams(Screen.getCell(0, 5));
        Label item = Screen.addText(button, label, slotIcon, offsetN, LayoutParams.START);
        item.anchor = offsetO;

        panel.add(button);
        return button;
    }

    public StackPanel addItemButton(WidgetGroup panel, EventListener listener, int size, String label, Image index,
            int itemIndex) {
        // Width code 1 puts the image before the text.
        StackPanel button = buildTextItem(label, index, itemIndex, 1, 4);
        button.setId(size);
        button.addListener(listener);
        panel.add(button);
        return button;
    }

    public StackPanel addConfirmButton(WidgetGroup panel, EventListener listener, int size, String label,
            Image index, int itemIndex) {
        // Width code 2 puts the text before the image.
        StackPanel button = buildTextItem(label, index, itemIndex, 2, 4);
        button.setId(size);
        button.addListener(listener);
        panel.add(button);
        return button;
    }
}
