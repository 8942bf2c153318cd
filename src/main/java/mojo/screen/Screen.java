/*
 * Base screen that builds a full-screen widget container from subclass hooks, sends input and
 * drawing to it, and manages focus. onShow makes it Engine's current screen, builds the panel
 * through createPanel or falls back to a shared empty container, and then focuses the saved ring
 * entry. Keys 3 and 4 move between StackPanel rows in the content group, marking the current row
 * through its expanded flag. An optional focus ring of widgets is cycled instead only when no
 * content group is set. showMessage swaps the panel for a message overlay, and hideOverlay
 * restores it.
 */
package mojo.screen;

import mojo.Activity;
import mojo.ArrayUtils;
import mojo.EventListener;
import mojo.Font;
import mojo.NativeBridge;
import mojo.Image;
import mojo.Bounds;
import mojo.ui.BoxLayout;
import mojo.ui.Label;
import mojo.ui.Container;
import mojo.ui.FillLayout;
import mojo.ui.ImageWidget;
import mojo.ui.Layout;
import mojo.ui.LayoutParams;
import mojo.ui.MessagePanel;
import mojo.ui.StackPanel;
import mojo.ui.ToggleButton;
import mojo.ui.Widget;
import mojo.ui.WidgetGroup;
import mojo.util.ObjectList;

public class Screen extends Activity {
    /**
     * Static, so one flag covers every screen. It is true when input mode 4 or 3 is on, or after
     * the first navigation key, and gates both the focus highlight and key navigation.
     */
    public static boolean active;
    /**
     * Shared empty container used by any screen whose createPanel leaves panel null.
     */
    private static Container defaultPanel;
    public boolean loaded;
    private static LayoutParams[] cellCache;
    ObjectList focusRing;
    /**
     * Index into focusRing that focusCurrent focuses. It starts at 0, and -1 turns focusCurrent
     * off.
     */
    private int selected;
    protected String title;
    public boolean modal;
    private WidgetGroup content;
    protected Container panel;
    /**
     * While the overlay shows and NativeBridge.currentTime is below this value, goBack does
     * nothing. A value of 0 means no hold.
     */
    protected int resumeTime;
    protected MessagePanel overlay;

    public Screen() {
    }

    /**
     * After Engine's onBuild decorates the group, select(0) expands child 0 if it is a StackPanel
     * and collapses every other row.
     */
    public final void setContent(WidgetGroup group) {
        loaded = true;
        Engine.instance.onBuild(group);
        content = group;
        select(0);
    }

    public final void setPanel(Container container) {
        // A null container falls back to the shared defaultPanel, which stays null until the first
        // onShow() that needs it.
        panel = container != null ? container : defaultPanel;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    /**
     * The ring is created on first use. Insertion order is the order keys 3 and 4 step through in
     * onKey.
     */
    protected final void addFocusable(Widget item) {
        if (focusRing == null) {
            focusRing = new ObjectList(8);
        }
        focusRing.add(item);
    }

    protected final boolean isOverlayShown() {
        return panel == overlay;
    }

    protected final void hideOverlay() {
        if (panel == overlay) {
            // Restores the container that was shown before the overlay. A null previous falls back
            // to defaultPanel through setPanel.
            setPanel(overlay.previous);
        }
    }

    /**
     * Shows the message overlay. With persist, goBack() is ignored for 500 units of
     * NativeBridge.currentTime. Without it, this screen listens to the overlay and goBack() is never
     * held.
     */
    protected final void showMessage(String message, boolean persist) {
        if (overlay == null) {
            overlay = new MessagePanel(Engine.textFont);
        }
        Container current = panel;
        // Without this guard, a second call while the overlay shows would store the overlay as its
        // own previous, and hideOverlay could never leave it.
        if (current != overlay) {
            overlay.previous = current;
        }

        MessagePanel box = this.overlay;
        // Wrapping and glyph setup are skipped when areEqual reports the stored text equal to the
        // new message.
        if (!ArrayUtils.areEqual(box.text, message)) {
            // wrap the message to 80% of the screen width
            int width = NativeBridge.screenWidth * 80 / 100;
            box.text = box.font.wrap(width, message);
            // The glyph label is created once per overlay, and only its text is replaced on later
            // calls.
            if (box.label == null) {
                box.label = box.font.getGlyphs();
            }
            box.label.setText(box.text, 16);
        }

        resumeTime = NativeBridge.currentTime + 500;
        // The listener is always removed first, so a persist call drops a registration that an
        // earlier non-persist call added.
        this.overlay.removeListener(this);
        if (!persist) {
            resumeTime = 0;
            this.overlay.addListener(this);
        }

        setPanel(this.overlay);
    }

    /**
     * Calls Activity.goBack directly, skipping the overlay hold in this class's goBack().
     */
    protected final void closeNow() {
        super.goBack();
    }

    protected void createPanel() {
        setPanel(createContainer());
    }

    /**
     * Builds a full-screen container. Content is added before the buttons, and requestLayout runs last
     * so every child is present when it is measured.
     */
    protected final Container createContainer() {
        Container container = new Container();
        container.setLayout(new FillLayout());
        container.setBounds(0, 0, NativeBridge.screenWidth, NativeBridge.screenHeight);
        WidgetGroup content = new WidgetGroup();
        content.setLayout(BoxLayout.VERTICAL);
        content.setLayoutParams(LayoutParams.FILL);
        // Content fills its own group, while the buttons go straight into the outer container next
        // to it.
        buildContent(content);
        container.add(content);
        buildButtons(container);
        container.requestLayout();
        return container;
    }

    protected void buildContent(WidgetGroup content) {
    }

    protected void buildButtons(WidgetGroup container) {
    }

    protected void onItemSelected(int index) {
    }

    public final StackPanel addIndexedButton(WidgetGroup container, int id, String label, Image image, int color) {
        return Engine.instance.addItemButton(container, this, id, label, image, color);
    }

    public final StackPanel addCaptionButton(WidgetGroup container, int id, String label, Image image) {
        return Engine.instance.addConfirmButton(container, this, id, label, image, -1);
    }

    public final StackPanel addDefaultButton(WidgetGroup container) {
        return Engine.instance.addBackButton(container, this);
    }

    /**
     * Integer division truncates, so a width of 480 at 33 percent gives 15840 / 100 = 158.
     */
    public static int percentOfWidth(int pct) {
        return NativeBridge.screenWidth * pct / 100;
    }

    /**
     * Only children visible at call time are added as listeners of the group, so later visibility
     * changes are not reflected.
     */
    protected static void registerFocusable(WidgetGroup group) {
        int count = group.size();
        for (int i = 0; i < count; i++) {
            Widget child = group.getChild(i);
            if (child.isVisible()) {
                group.addListener(child);
            }
        }
    }

    protected static WidgetGroup addGroup(WidgetGroup container, Layout layout, LayoutParams params) {
        WidgetGroup group = new WidgetGroup();
        group.setLayout(layout);
        group.setLayoutParams(params);
        container.add(group);
        return group;
    }

    public static ImageWidget addImage(WidgetGroup parent, Image image, int color,
            LayoutParams layoutParams) {
        ImageWidget widget = new ImageWidget();
        widget.setLayoutParams(layoutParams);
        widget.image = image;
        widget.color = color;
        parent.add(widget);
        return widget;
    }

    public static StackPanel addButton(WidgetGroup container, EventListener listener, int id, String caption) {
        return Engine.instance.addTextButton(container, listener, id, caption);
    }

    public static Label addText(WidgetGroup container, String txt, Font font, int color,
            LayoutParams layoutParams) {
        Label widget = new Label();
        widget.setLayoutParams(layoutParams);
        widget.setText(txt, font);
        widget.color = color;

        container.add(widget);
        return widget;
    }

    /**
     * Unlike addText, this always uses colour -1.
     */
    protected static Label addTextDefault(WidgetGroup parent, LayoutParams layoutParams, String text, Font font) {
        Label widget = new Label();
        widget.setText(text, font);
        widget.color = -1;
        widget.setLayoutParams(layoutParams);
        parent.add(widget);
        return widget;
    }

    protected final ToggleButton addToggle(WidgetGroup parent, LayoutParams params, int id, boolean checked,
            Image onImage, Image offImage) {
        ToggleButton toggleButton = new ToggleButton();
        toggleButton.setId(id);
        toggleButton.setChecked(checked);
        toggleButton.setImages(onImage, offImage);
        // Toggle events come back to this screen's handleEvent, which turns the toggle id into
        // onCommand.
        toggleButton.addListener(this);
        toggleButton.setLayoutParams(params);
        parent.add(toggleButton);
        return toggleButton;
    }

    /**
     * Top and bottom both get vertical, and left and right both get horizontal.
     */
    public static void addSquare(WidgetGroup container, int vertical, int horizontal) {
        addRegion(container, vertical, horizontal, vertical, horizontal);
    }

    /**
     * The third argument becomes the bottom offset, and side is used for both left and right.
     */
    public static void addRect(WidgetGroup container, int top, int side, int bottom) {
        addRegion(container, top, side, bottom, side);
    }

    /**
     * Replaces the container's layout params with a new object, aligned 5 on both axes, with
     * offsets in the order top, right, bottom, left.
     */
    private static void addRegion(WidgetGroup container, int top, int right, int bottom, int left) {
        LayoutParams lp = new LayoutParams();
        lp.horizontalAlign = 5;
        lp.verticalAlign = 5;

        lp.setOffsets(top, right, bottom, left);
        container.setLayoutParams(lp);
    }

    /**
     * Returns the first visible StackPanel directly in panel whose top edge is below mid-screen
     * and whose left edge is on the requested side. On a 480 by 800 screen, a button at x 300, y
     * 700 counts as bottom-right, because 300 is not below 240 and 700 is above 400.
     */
    private StackPanel findButton(boolean left) {
        int halfWidth = NativeBridge.screenWidth / 2;
        int halfHeight = NativeBridge.screenHeight / 2;

        int count = panel.size();
        for (int i = 0; i < count; i++) {
            Widget child = panel.getChild(i);
            if (child instanceof StackPanel) {
                StackPanel button = (StackPanel) child;
                if (button.isVisible()) {
                    Bounds rect = button.getBounds();
                    boolean isLeft = rect.x < halfWidth;
                    if (left == isLeft && rect.y > halfHeight) {
                        return button;
                    }
                }
            }
        }
        return null;
    }

    public static Label addSelectableText(WidgetGroup parent, String label, Font font, int color,
            LayoutParams layoutParams) {

        Label widget = new Label();
        widget.setLayoutParams(layoutParams);
        widget.setText(label, font);
        widget.color = color;
        widget.setSelectable();
        parent.add(widget);
        return widget;
    }

    @Override
    public void onShow() {
        Engine.instance.currentScreen = this;
        Engine.instance.start();
        // A panel set by setPanel or built on an earlier show is reused rather than rebuilt.
        if (panel == null) {
            createPanel();
            if (panel == null) {
                if (defaultPanel == null) {
                    defaultPanel = new Container();
                }
                panel = defaultPanel;
            }
        }
        // The input mode is checked again on every show, so a screen can open with focus drawing
        // on or off.
        active = ArrayUtils.isInputMode(4) || ArrayUtils.isInputMode(3);
        focusCurrent();
        panel.onStart();
    }

    /**
     * Runs at the start of every draw().
     */
    protected void drawScene() {
        Engine.instance.drawBackground();
    }

    @Override
    public void onHide() {
        // Relies on onShow having set panel, which it always does before a screen can be hidden.
        panel.pause();
        Engine.instance.onPause();
    }

    @Override
    public final void draw() {
        drawScene();
        // The highlight is drawn only when navigation is active, a ring exists, and the focused
        // widget is a ring member other than the panel itself.
        if (active && focusRing != null) {
            Widget focused = panel.focused;
            if (focused != null && focused != panel && focusRing.contains(focused)) {
                Engine.drawItemBounds(focused);
            }
        }
        panel.render();
    }

    @Override
    public void goBack() {
        if (panel == overlay && NativeBridge.currentTime < resumeTime) {
            return;
        }
        super.goBack();
    }

    /**
     * Scans from start+delta in steps of delta and returns the first enabled StackPanel. With
     * nothing expanded (start -1), delta 1 begins at 0, while delta -1 begins at -2, so the loop
     * never runs and the result is -1.
     */
    private int findFocusable(int start, int delta) {
        int count = content.size();
        for (int i = start + delta; i >= 0 && i < count; i += delta) {
            Widget child = content.getChild(i);
            if (child instanceof StackPanel && child.isEnabled()) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void onKey(int keyCode) {
        // The first navigation key (3 to 11) while inactive only switches navigation on and
        // refocuses, so it is consumed. Other keys go straight to the panel.
        if (!active && keyCode >= 3 && keyCode <= 11) {
            active = true;
            focusCurrent();
            return;
        }

        if (!active) {
            panel.onKeyPress(keyCode);
            return;
        }
        boolean handled = false;
        if (content != null) {
            // With a content group, keys 3, 4 and 7 are always consumed even when nothing moves,
            // so the focus ring never sees them.
            switch (keyCode) {
            case 3: {
                int index = findFocusable(selectedIndex(), -1);
                if (index != -1) {
                    NativeBridge.sound.playClick();
                    select(index);
                }

                handled = true;
                break;
            }
            case 4: {
                int index = findFocusable(selectedIndex(), 1);
                if (index != -1) {
                    NativeBridge.sound.playClick();
                    select(index);
                }
                handled = true;
                break;
            }

            // Sends the expanded row's id as the event type, with the row as source. The base
            // handleEvent then turns it into onCommand(id).
            case 7:
                int index = selectedIndex();
                if (index != -1) {
                    Widget w = content.getChild(index);
                    handleEvent(w.getId(), w, null);
                }
                handled = true;
                break;
            }
        }
        if (!handled) {
            if (focusRing != null) {
                Widget focused = panel.focused;
                // The focused widget gets first refusal. Only a key it does not consume can move
                // focus around the ring, and the code expects panel.focused to be non-null here.
                if (!focused.onKeyDown(keyCode)) {
                    int step;
                    if (keyCode == 3) {
                        step = -1;
                    } else if (keyCode == 4) {
                        step = +1;
                    } else {
                        step = 0;
                    }

                    if (step != 0) {
                        ObjectList group = focusRing;
                        int currentIndex = -1;
                        for (int i = 0; i < group.size; i++) {
                            if (focused == group.items[i]) {
                                currentIndex = i;
                                break;
                            }
                        }
                        // A focused widget outside the ring jumps to entry 0 in either direction.
                        // In a ring of 3 with entry 0 focused, key 3 gives -1 + 3 = 2, and 2 % 3 =
                        // 2, which wraps to the last entry.
                        if (currentIndex == -1) {
                            currentIndex = 0;
                        } else {
                            currentIndex += step;
                        }
                        currentIndex += group.size;
                        currentIndex %= group.size;
                        panel.setFocused((Widget) focusRing.items[currentIndex]);
                        NativeBridge.sound.playClick();
                        handled = true;
                    }
                }
            }
            if (!handled) {
                // keys 14 and 15 trigger the bottom-left or bottom-right button
                if (keyCode < '\u0020') {
                    // 0xC000 has only bits 14 and 15 set, and the keyCode < 32 guard keeps the
                    // shift within an int, so only keys 14 and 15 reach findButton.
                    if ((1 << keyCode & 0xC000) != 0) {
                        StackPanel button;
                        if (keyCode == 14) {
                            button = findButton(true);
                        } else {
                            button = findButton(false);
                        }
                        if (button != null) {
                            // The button dispatches its own id as the event type, just as a press
                            // would.
                            button.dispatchEvent(button.getId(), null);
                            handled = true;
                        }
                    }
                }
            }
        }
        if (handled) {
            return;
        } else {
            // Any key that neither content navigation, the ring nor the corner buttons took ends
            // up at the panel.
            panel.onKeyPress(keyCode);
            return;
        }
    }

    @Override
    public final void onKeyUp(int keyCode) {
        panel.onKeyRelease(keyCode);
        // The panel still gets the raw key. Activity.onKeyUp sees key 1 as key 2 when this screen
        // has a parent.
        super.onKeyUp(keyCode == '\001' && parent != null ? '\002' : keyCode);
    }

    @Override
    public void onPress(int x, int y) {
        panel.onPress(x, y);
    }

    @Override
    public void onDrag(int x, int y) {
        panel.onDrag(x, y);
    }

    @Override
    public void onRelease(int x, int y) {
        panel.onRelease(x, y);
    }

    @Override
    public final void charTyped(char c) {
        panel.onChar(c);
    }

    @Override
    public void handleEvent(int eventType, Object source, Object param) {
        // Non-widget sources are ignored. The event type is dropped, and the widget's id alone
        // picks the command.
        if (source instanceof Widget) {
            onCommand(((Widget) source).getId());
        }
    }

    /**
     * A widget of the panel sent its id.
     */
    protected void onCommand(int id) {
        onItemSelected(id);
    }

    /**
     * Returns the index of the first expanded StackPanel in content, or -1. Callers reach it only
     * when content is non-null.
     */
    private int selectedIndex() {
        int count = content.size();
        for (int i = 0; i < count; i++) {
            Widget child = content.getChild(i);
            if (child instanceof StackPanel) {
                StackPanel button = (StackPanel) child;
                if (button.expanded) {
                    return i;
                }
            }

        }
        return -1;
    }

    /**
     * Only the row at index stays expanded. An index of -1, or an index that is not a StackPanel,
     * collapses every row.
     */
    private void select(int index) {
        WidgetGroup group = content;
        if (group == null) {
            return;
        }

        int count = group.size();
        for (int i = 0; i < count; i++) {
            Widget child = group.getChild(i);
            if (child instanceof StackPanel) {
                StackPanel b = (StackPanel) child;
                b.expanded = i == index;
            }
        }
    }

    protected final void focus(Widget widget) {
        panel.setFocused(widget);
    }

    private void focusCurrent() {
        if (focusRing != null && selected != -1) {
            panel.setFocused((Widget) focusRing.items[selected]);
        }
    }

    @Override
    public final void refreshInputMode() {
        boolean wasActive = active;
        // Focus is reapplied only on the switch from inactive to active, not on every call.
        active = ArrayUtils.isInputMode(4) || ArrayUtils.isInputMode(3);
        if (active && !wasActive) {
            focusCurrent();
        }
    }

    @Override
    public void onResize(int width, int height) {
        // The panel bounds come from NativeBridge.screenWidth and screenHeight, not from the width
        // and height arguments.
        NativeBridge.sound.reset();
        if (panel != null) {
            panel.setBounds(0, 0, NativeBridge.screenWidth, NativeBridge.screenHeight);
        }

        Engine.instance.update();
    }

    @Override
    public void update() {
        panel.tick();
    }

    static {
        // 36 slots, one for each of the 6 by 6 alignment pairs that getCell keys on.
        cellCache = new LayoutParams[36];
    }

    /**
     * The key is horizontalAlign*6+verticalAlign, so (1, 4) gives 10. Both must be 0 to 5: (0, 6)
     * reads the same entry as (1, 0), and keys outside 0 to 35 throw. Cached instances are shared,
     * so changing one changes every widget using that cell.
     */
    public static LayoutParams getCell(int horizontalAlign, int verticalAlign) {
        int key = horizontalAlign * 6 + verticalAlign;
        LayoutParams par = cellCache[key];
        if (par == null) {
            par = LayoutParams.of(horizontalAlign, verticalAlign);
            cellCache[key] = par;
        }
        return par;
    }
}
