/*
 * Draws a centred information panel with a title, a wrapped description, up to four key/value
 * rows, an optional pip bar and an optional unlock prompt. Callers fill it with show, then addRow,
 * then call layout, which measures the labels to set height and bounds. render reads that height
 * to place the bar and the unlock label, so layout must run after every content change. A press
 * whose y falls in the bottom strip opens the store while unlockIndex is set, and any other press
 * inside the panel plays a click and removes it.
 */
package app.game;

import mojo.Font;
import mojo.Graphics;
import mojo.TextBuilder;
import mojo.TextLayout;
import mojo.Unit;
import mojo.ui.Widget;
import mojo.util.BorderRenderer;

public final class InfoDialog extends Widget {
    /**
     * Panel width in pixels. The constructor adds 100 when the body font is not a TextLayout, and
     * show wraps the description to width - 22.
     */
    private int width = 600;
    /**
     * Set only by layout. render uses it to place the bottom bar and the unlock label.
     */
    private int height;

    Entity owner;
    private Unit titleLabel, subtitleLabel;
    private Unit valueLabel;
    /**
     * Number of filled pips. The bar is drawn only when this is above zero, and show sets it to -1
     * or 0 when no bar is wanted.
     */
    private int valueCount;
    /**
     * Rows are stored in pairs, key at 2i and value at 2i + 1, so the eight labels hold four rows.
     */
    private Unit[] rowLabels;
    private int rowCount;
    /**
     * A value of -1 hides the unlock prompt and disables its hit zone. show resets it to -1, so it
     * must be set after show and before layout.
     */
    int unlockIndex;
    private BorderRenderer background;
    private Unit unlockLabel;

    public InfoDialog() {
        setFocusable(true);
        Font font = MenuScreen2.bodyFont;
        titleLabel = font.getGlyphs();
        titleLabel.setColor(-1);
        subtitleLabel = font.getGlyphs();
        subtitleLabel.setColor(0xffdedede);
        valueLabel = Font.getFont(9).getGlyphs();
        rowLabels = new Unit[8];
        for(int i = 0; i < rowLabels.length; i++) {
            rowLabels[i] = font.getGlyphs();
        }
        background = new BorderRenderer();
        unlockLabel = MenuScreen2.iconI.getGlyphs();
        unlockLabel.setColor(0xff00ff00);
        unlockLabel.setText(NLS("UNLOCK"), 0);
        // Font.wrap in show and layout both depend on width, so it must be final before the first
        // show.
        if(!(font instanceof TextLayout))
            width += 100;
    }

    @Override
    public final void render() {
        // The dark panel is inset 3 pixels from the bounds, and text sits 8 pixels further in, so
        // textX is x + 11.
        int x = this.x, y = this.y;
        float left = x + 3;
        float top = y + 3;
        Graphics.fillRect(0xd0000000, left, top, width - 6, height - 6);
        background.draw(x, y, 0);
        int textX = x + 3 + 8;
        int textY = y + 3 + 8;
        int colW = width - 6 - 16;
        titleLabel.setPositionAligned(textX, textY, 0);
        textY += titleLabel.getHeight() + 8;
        float lineLeft = textX - 8;
        // With textX = x + 11 this gives x + width - 3 and lineLeft gives x + 3, so each divider
        // spans exactly the inset panel.
        float lineRight = width + textX - 6 - 8;
        int color = 0xffffffff;
        Graphics.drawLine(color, lineLeft, textY, lineRight, textY);
        textY += 9;
        subtitleLabel.setPositionAligned(textX, textY, 0);
        textY += subtitleLabel.getHeight();
        if(rowCount > 0) {
            textY += 8;
            Graphics.drawLine(color, lineLeft, textY, lineRight, textY);
            int textHeight = titleLabel.getHeight();
            int rowY = textY + 9;
            for(int i = 0; i < rowCount; i++) {
                Unit key = rowLabels[(i * 2 + 0)];
                Unit value = rowLabels[(i * 2 + 1)];
                key.setPositionAligned(textX, rowY, 0);
                // Values are aligned against the right text edge at textX + colW, so keys and
                // values share one line per row.
                value.setPositionAligned(textX + colW, rowY, 2);
                rowY += textHeight + 4;
            }
        }
        if(valueCount > 0) {
            int sh = valueLabel.getHeight();
            // The bar sits on the panel's bottom inset, 3 pixels above the bottom of the bounds,
            // and layout reserves its height.
            float barTop = height + y - 3 - sh;
            Graphics.fillRect(0x404040, left, barTop, width - 6, sh);
            valueLabel.setPositionAligned(width / 2 + x, barTop, 16);
        }
        if(unlockIndex >= 0) {
            int h2 = unlockLabel.getHeight();
            // The prompt is placed 8 pixels above the bottom inset. onPress tests a strip 16
            // pixels taller than the label from that same inset.
            unlockLabel.setPositionAligned(x + width / 2, y + height - 3 - 8 - h2, 20);
        }
    }

    public final void show(Entity owner, String title, String desc) {
        show(owner, title, desc, -1, -1);
    }

    /**
     * Clears the rows and the unlock prompt, so addRow calls and any unlockIndex setting must
     * follow this call, and layout must follow those.
     */
    public final void show(Entity owner, String title, String desc, int val, int maxVal) {
        this.owner = owner;
        titleLabel.setText(title, 0);
        desc = subtitleLabel.getFont().wrap(width - 6 - 16, desc);
        subtitleLabel.setText(desc, 0);
        // A maximum of 1 or less turns off the bar. The one-argument-pair show passes -1 for both,
        // giving valueCount min(0, -1) = -1.
        maxVal = maxVal > 1 ? maxVal : -1;
        // For example val 2 and maxVal 5 give 3 filled pips. A val of 7 with maxVal 5 is capped at
        // 5.
        valueCount = Math.min(val + 1, maxVal);
        if(valueCount > 0) {
            TextBuilder ln = RenderCache.textScratch;
            ln.length = 0;
            int mask = (1 << valueCount) - 1;
            // With 3 of 5 filled, mask 0b111 shifts left by 2 to 0b11100, so the filled bits sit
            // at the high end of the 5-bit field passed to appendBits.
            mask <<= (maxVal - valueCount);
            ln.appendBits(mask, maxVal);
            valueLabel.setText(ln, 0);
        }
        rowCount = 0;
        unlockIndex = -1;
    }

    /**
     * A fifth row would index past the eight labels and throw ArrayIndexOutOfBoundsException, so
     * callers may add at most four rows after each show.
     */
    public final void addRow(String key, String value, int color) {
        int idx = rowCount++;
        rowLabels[(idx *= 2) + 0].setText(key, 0);
        rowLabels[idx + 1].setText(value, 0).setColor(color);
    }

    public final void addRow(String key, TextBuilder value) {
        int idx = rowCount++;
        rowLabels[(idx *= 2) + 0].setText(key, 0);
        rowLabels[idx + 1].setText(value, 0).setColor(-1);
    }

    @Override
    public final void onPress(int x, int y) {
        if(unlockIndex >= 0) {
            int h = unlockLabel.getHeight();
            if(y > this.y + height - 3 - 16 - h) {
                openUnlock();
                return;
            }
        }
        // Presses outside the bounds are ignored, so the panel stays open.
        if(contains(x, y)) {
            GameActivity.playClick();
            remove();
        }
    }

    public final void openUnlock() {
        GameActivity.playClick();
        GameActivity.showStore(unlockIndex);
    }

    public final void layout() {
        // This layout must stay in step with render: 11 for the top inset and padding, 17 for each
        // divider gap (8 + 9), and 4 between rows.
        int sum = titleLabel.getHeight() + 11;
        sum += 17;
        sum += subtitleLabel.getHeight();
        if(rowCount > 0) {
            int h = titleLabel.getHeight();
            int rows = rowCount;
            sum += h * rows;
            sum += 17;
            sum += (rows - 1) * 4;
        }
        if(valueCount > 0)
            sum += valueLabel.getHeight();
        if(unlockIndex >= 0)
            sum += unlockLabel.getHeight() + 16;
        // The final 11 matches the 3-pixel inset plus 8 pixels of bottom padding.
        height = sum + 11;
        background.setSize(width, height);
        int x = (GameApp.screenWidth - width) / 2;
        // Centres the panel, then raises it by half a menu item height, clamping at the top edge
        // so a tall panel never starts above the screen.
        int y = (GameApp.screenHeight - height) / 2 - (MenuScreen.itemHeight / 2);
        y = Math.max(y, 0);
        setBounds(x, y, width, height);
    }
}
