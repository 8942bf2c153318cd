/*
 * Runs a command bar along the bottom of the screen: up to 11 pooled items in a centred row, plus
 * optional left and right edge items, each carrying a command id that is sent through
 * dispatchEvent. Callers reset the bar, add items and set the edge items, then call show, which
 * lays out the row and rebuilds the hit map that touch presses and releases are matched against.
 * Keys fire an item by its key code. Otherwise, actions either fire the edge items or, when
 * GameApp.shieldEnabled is set, move a focus index along the row and fire the focused item.
 */
package app.game;

import mojo.ArrayUtils;
import mojo.Graphics;
import mojo.PoolableNode;
import mojo.Bounds;
import mojo.TextBuilder;
import mojo.Unit;
import mojo.geom.Sampler;
import mojo.ui.WidgetGroup;
import mojo.util.MathUtil;

public final class MenuScreen extends WidgetGroup {
    /**
     * Title last announced through showMessage, shared by all bars, so showing the same title
     * again does not repeat the message.
     */
    private static String lastTitle;
    /**
     * Row height in pixels for every bar; init must run before layout uses it.
     */
    public static int itemHeight;
    private int lastTick;
    /**
     * Index into items of the highlighted entry; it is drawn and moved only when
     * GameApp.shieldEnabled is set.
     */
    private int focus;
    /**
     * Edge items sit outside the row at the screen's sides; either may be null, and every use
     * checks for that.
     */
    StatusIcon leftItem;
    StatusIcon rightItem;
    private String title;
    private Unit titleLabel;
    private int count;
    /**
     * Tile value under the last press, which is the pressed item's command id, or -1 when the
     * press hit nothing.
     */
    private int hitIndex;
    /**
     * Pooled items: addItem hands out items[count] in order, so at most 11 fit between resets, and
     * adding order is the row's left-to-right order.
     */
    private StatusIcon[] items;
    private TileCache hitMap;
    /** Set while the bar is shown; an inactive bar takes no keys. */
    private boolean active;

    public MenuScreen() {
        items = new StatusIcon[11];
        hitMap = new TileCache();
        setFocusable(true);
        for (int i = 0; i < 11; i++)
            items[i] = new StatusIcon();
    }

    /**
     * Fires the edge item's command, then sets focus on GameActivity.instance.currentView, which
     * may be a different bar once the command has run: index 0 when moving right and the last
     * index when moving left, so focus enters from the side it came from.
     */
    private void handleEdge(StatusIcon item, int dir) {
        if (item == null)
            return;
        dispatchEvent(item.commandId, null);
        MenuScreen view = GameActivity.instance.currentView;
        view.focus = dir > 0 ? 0 : view.count - 1;
    }

    public static void init() {
        // Example: a line height of 20 gives 20 + 58 + 2 = 80 pixels, or 105 when
        // MenuScreen2.loaded is set.
        itemHeight = MenuScreen2.textFont.getLineHeight() + 58 + 2;
        if (MenuScreen2.loaded) {
            itemHeight += 25;
        }
    }

    private StatusIcon findItem(int id) {
        for (int i = 0; i < count; i++) {
            StatusIcon item = items[i];
            if (item.commandId == id)
                return item;
        }
        return null;
    }

    /**
     * Stepping past either end hands off to that side's edge item; otherwise the index is clamped
     * to the row. Example: with 5 items and focus 4, delta +1 calls handleEdge on rightItem, and
     * focus stays 4 if that item is null.
     */
    private void moveFocus(int delta) {
        if (focus == 0 && delta < 0) {
            handleEdge(leftItem, delta);
        } else if (focus == count - 1 && delta > 0) {
            handleEdge(rightItem, delta);
        } else {
            focus = MathUtil.clamp(focus + delta, 0, count - 1);
        }
    }

    public final StatusIcon addItem(int commandId) {
        // Only the command id is set here; the rest of the item is left to the caller.
        StatusIcon item = items[count++];
        item.commandId = commandId;
        return item;
    }

    public final StatusIcon addItem(int commandId, int keyCode, int iconId, String text, boolean enabled) {
        StatusIcon item = items[count++];
        item.setLabel(commandId, keyCode, iconId, text, enabled);
        return item;
    }

    public final StatusIcon addItem(int commandId, int keyCode, int iconId, TextBuilder builder, boolean enabled) {
        StatusIcon item = items[count++];
        // The label is set with empty text first, then the builder's text replaces it.
        item.setLabel(commandId, keyCode, iconId, "", enabled);
        item.setText(builder);
        return item;
    }

    @Override
    public final void render() {
        // Translucent black backing across the bar's bounds, drawn before any item.
        Graphics.fillRect(0xa0000000, 0.0F, y, width, height);
        StatusIcon left = leftItem;
        if (left != null)
            left.render();
        StatusIcon right = rightItem;
        if (right != null)
            right.render();
        for (int i = 0; i < count; i++) {
            StatusIcon item = items[i];
            if (GameApp.shieldEnabled && i == focus) {
                // pulse the highlight behind the focused item
                Sampler sampler = (Sampler) PoolableNode.pool[9];
                // GameApp.time wraps by the sampler's maxKey so the pulse loops; the first sampled
                // value times 48, shifted right by 16, gives the pulse level, e.g. 0x8000 gives
                // 24.
                int sample = sampler.sample(GameApp.time % sampler.maxKey)[0] * 48 >> 16;
                Bounds bounds = item.getBounds();
                // Red and green take the level and blue takes level + 48, so a level of 24 fills
                // with 0x181848.
                int color = sample << 16 | sample << 8;
                Graphics.fillRect(sample + 48 | color, bounds.x, bounds.y, bounds.width, bounds.height);
            }
            item.render();
        }
    }

    /**
     * Re-enables each priced item against the caller's state; items with price 0 are skipped and
     * keep whatever state they had.
     */
    public final void refresh(int level, int allowed, int blocked) {
        for (int index = 0; index < count; index++) {
            StatusIcon item = items[index];
            int spacing = item.price;
            int padding = item.padding;
            int margin = item.requirements;

            if (spacing == 0)
                continue;

            // Enabled only when the price is at most level, no padding bit is in blocked, and
            // every requirements bit is in allowed. Example: requirements 0b101 passes with
            // allowed 0b111 but fails with 0b011, since 0b011 & 0b101 is 0b001.
            item.setEnabled(spacing <= level
                    && (padding & blocked) == 0
                    && (margin & allowed) == margin);
        }
    }

    public final void setEnabled(int id, boolean enabled) {
        StatusIcon item = findItem(id);
        if (item == null)
            return;
        item.setEnabled(enabled);
    }

    public final void setTitle(String newTitle) {
        // An unchanged title skips the relabel.
        if (ArrayUtils.areEqual(title, newTitle))
            return;
        title = newTitle;
        // The label is created once, on the first title set, and reused after that.
        if (titleLabel == null) {
            titleLabel = MenuScreen2.textFont.getGlyphs();
            titleLabel.setColor(0xff808080);
        }
        // A null title keeps the label's previous text; only the title field is cleared.
        if (newTitle != null) {
            titleLabel.setText(newTitle, 0);
        }
    }

    public final boolean handleKey(int key, int action) {
        // A bar that is not shown reports every key as unhandled.
        if (!active)
            return false;
        // A direct key code match wins over action handling, and the first matching item in row
        // order is the one fired.
        for (int i = 0; i < count; i++) {
            StatusIcon item = items[i];
            if (item.keyCode == key) {
                dispatchEvent(item.commandId, null);
                return true;
            }
        }
        // Without focus mode, actions 5 and 6 fire the left and right edge items; they count as
        // handled even when that edge item is null.
        if (!GameApp.shieldEnabled) {
            switch (action) {
                case 5:
                    if (leftItem != null)
                        dispatchEvent(leftItem.commandId, null);
                    return true;
                case 6:
                    if (rightItem != null)
                        dispatchEvent(rightItem.commandId, null);
                    return true;
                default:
                    break;
            }
        } else {
            // In focus mode, 5 and 6 move the focus, 7 and 8 fire the focused item, and 14 and 15
            // take over firing the edge items.
            switch (action) {
                case 5:
                    moveFocus(-1);
                    return true;
                case 6:
                    moveFocus(1);
                    return true;
                case 7:
                case 8:
                    dispatchEvent(items[focus].commandId, null);
                    return true;
                default:
                    switch (action) {
                        case 14:
                            StatusIcon left = leftItem;
                            if (left != null)
                                dispatchEvent(left.commandId, null);
                            return true;
                        case 15:
                            StatusIcon right = rightItem;
                            if (right != null)
                                dispatchEvent(right.commandId, null);
                            return true;
                        default:
                            break;
                    }
                    break;
            }
        }
        return false;
    }

    @Override
    public final void onPress(int x, int y) {
        // Keeps the command id under the press for the match in onRelease.
        hitIndex = hitMap.findTile(x, y);
    }

    public final boolean isEnabled(int id) {
        StatusIcon item = findItem(id);
        if (item == null)
            return false;
        return item.enabled;
    }

    public final void reset() {
        // The static lastTitle and the active flag are left as they are.
        clear();
        title = null;
        leftItem = null;
        rightItem = null;
        count = 0;
        // Emptying the hit map stops presses from matching old items until the next layout.
        hitMap.count = 0;
        focus = 0;
    }

    @Override
    public final void onRelease(int x, int y) {
        // only a release over the item that was pressed counts
        int hit = hitMap.findTile(x, y);
        // The hit value is the item's command id, and that id is what gets sent.
        if (hit != -1 && hit == hitIndex) {
            dispatchEvent(hit, null);
        }
    }

    public final void focusMiddle() {
        // Example: 5 items give index 2, 4 give 1 (left of centre), and 0 gives 0, because integer
        // division truncates -1 / 2 to 0.
        focus = (count - 1) / 2;
    }

    @Override
    public final boolean isEmpty() {
        return count == 0;
    }

    public final void show() {
        active = true;
        lastTick = GameActivity.tick;
        String currentTitle = title;
        // The message appears only when the title differs from the one last announced by any bar.
        if (currentTitle != null && !ArrayUtils.areEqual(lastTitle, currentTitle)) {
            lastTitle = title;
            GameActivity.instance.showMessage(title);
        }
        // Layout runs on every show, so the row follows the current screen size.
        layout();
    }

    /**
     * Takes the bar off the screen; it takes no keys until shown again.
     */
    public final void dismiss() {
        remove();
        active = false;
    }

    public final void layout() {
        // Item width is a ninth of the screen width less 120, kept within 60..95. Example: an
        // 800-pixel screen gives 680 / 9 = 75, and 5 items start at (800 - 375) / 2 = 212.
        int itemWidth = MathUtil.clamp((GameApp.screenWidth - 120) / 9, 60, 95);
        int startX = (GameApp.screenWidth - count * itemWidth) / 2;
        int rowY = GameApp.screenHeight - itemHeight;
        // The hit map is rebuilt from scratch; row tiles go in before edge tiles, and findTile
        // returns the first match.
        hitMap.count = 0;
        int cursorX = startX;
        for (int index = 0; index < count; index++) {
            StatusIcon item = items[index];
            item.setBounds(cursorX, rowY, itemWidth, itemHeight);
            hitMap.addTile(item.commandId, cursorX, rowY, itemWidth, itemHeight);
            cursorX += itemWidth;
        }
        // Edge items take the item width, or the side margin when that is narrower, so they fit in
        // the space beside the row.
        if (startX < itemWidth)
            itemWidth = startX;
        StatusIcon left = leftItem;
        if (left != null) {
            left.setBounds(0, rowY, itemWidth, itemHeight);
            hitMap.addTile(leftItem.commandId, 0, rowY, itemWidth, itemHeight);
        }
        StatusIcon right = rightItem;
        if (right != null) {
            right.setBounds(GameApp.screenWidth - itemWidth, rowY, itemWidth, itemHeight);
            hitMap.addTile(rightItem.commandId, GameApp.screenWidth - itemWidth, rowY, itemWidth, itemHeight);
        }
        // The bar spans the full screen width at the row's height.
        setBounds(0, rowY, GameApp.screenWidth, itemHeight);
    }
}
