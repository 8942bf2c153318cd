/*
 * Builds leaderboard widgets from a BoardConfig. It offers a label helper and a tab strip whose
 * labels carry their mode value in the widget id, and it relays label events as its own events.
 * LeaderboardBase fills the style and table fields and reads them back when building rows.
 */
package mojo.screen;

import mojo.EventDispatcher;
import mojo.Font;
import mojo.ui.Container;
import mojo.ui.Label;
import mojo.ui.LayoutParams;
import mojo.ui.BoxLayout;
import mojo.ui.FillLayout;
import mojo.ui.ScrollPanel;
import mojo.ui.Widget;
import mojo.ui.WidgetGroup;

final class LeaderboardBuilder extends EventDispatcher {
    /**
     * Null until createPanel fills in all the styles.
     */
    LayoutParams headerStyle;
    BoxLayout rowLayout;
    LayoutParams rowStyle;
    LayoutParams rankStyle;
    LayoutParams nameStyle;
    LayoutParams scoreStyle;
    BoxLayout nameLayout;
    BoardConfig config;
    /**
     * buildRows replaces this on every rebuild.
     */
    ScrollPanel table;

    /**
     * Returns the new label so that callers can set its id, focus and listeners.
     */
    static Label addLabel(WidgetGroup parent, String text, Font font, int color, LayoutParams l) {
        Label label = new Label();
        label.setLayoutParams(l);
        label.setText(text, font);
        label.color = color;
        parent.add(label);

        return label;
    }

    /**
     * Returns a stacked board holding an optional heading and one clickable label per modes
     * entry. The board is also added to target.
     */
    final WidgetGroup buildTable(Screen screen, WidgetGroup target) {
        Font labelFont = config.labelFont;

        WidgetGroup board = new WidgetGroup();
        board.setLayout(new FillLayout());

        BoxLayout tabLayout = new BoxLayout(20, 1);

        Widget focusTarget = null;

        int selectedValue = config.mode;
        int selectedColor = config.selectedColor;
        int unselectedColor = config.unselectedColor;

        if (config.heading != null) {
            LayoutParams labelLayout = LayoutParams.of(1, 0);
            addLabel(board, config.heading, labelFont, selectedColor, labelLayout);
        }

        int length;
        if (config.modes == null) {
            length = 0;
        } else {
            length = config.modes.length;
        }

        if (length > 0) {
            WidgetGroup labelGroup = new WidgetGroup();

            // modes and modeLabels are parallel. modeLabels needs at least as many entries.
            for (int i = 0; i < length; i++) {
                String labelText;

                int value = config.modes[i];
                labelText = config.modeLabels[i];
                // The entry equal to config.mode is drawn in selectedColor and becomes the
                // focus target.
                int textColor = (selectedValue == value) ? selectedColor : unselectedColor;

                Label label = addLabel(labelGroup, labelText, labelFont, textColor, LayoutParams.FILL);
                label.anchor = 48;
                // The low byte 1 is the event type and the value sits above it, so mode 3 gives
                // 0x301.
                label.setId(value << 8 | 1);
                label.setFocusable(true);
                label.addListener(this);
                
                // Labels join the screen's focus order only when there are two or more tabs.
                if (length > 1) {
                    screen.addFocusable(label);

                    if (selectedValue == value) {
                        focusTarget = label;
                    }
                }
            }

            labelGroup.setLayout(tabLayout);
            labelGroup.setLayoutParams(LayoutParams.of(1, 5));
            board.add(labelGroup);
        }

        {
            LayoutParams layout = new LayoutParams();
            layout.verticalAlign = 5;
            layout.horizontalAlign = 5;
            layout.heightMode = 0;
            // Board height is one label line plus 28.
            layout.heightValue = labelFont.getLineHeight() + 28;
            
            board.setLayoutParams(layout);
        }
        target.add(board);

        // Focus goes to the selected tab through its parent container.
        if (focusTarget != null) {
            Widget parent = focusTarget.getParent();
            if (parent instanceof Container) {
                ((Container) parent).setFocused(focusTarget);
            }
        }

        return board;
    }
    
    @Override
    public final void handleEvent(int msg, Object src, Object data) {
        // The widget id packs the event type in the low byte and the value above it
        int packed = ((Widget)src).getId();
        // An id of 0x301 splits into type 1 and value 3; the arithmetic shift keeps negative
        // values negative.
        int type = packed & 0xff, value = packed >> 8;
        dispatchEvent(type, value);
    }
}
