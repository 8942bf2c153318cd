/*
 * Modal dialog that lists option labels as selectable text under an optional heading, with a
 * button row whose captions depend on buttonMode. Screen.createContainer calls buildContent and
 * then buildButtons, so labels and buttonMode are read when the panel is built. Key presses, the
 * back action and button events all end in confirm or cancel, which play a click and dispatch
 * event type 1 or 0.
 */
package mojo.screen;

import mojo.Font;
import mojo.NativeBridge;
import mojo.ui.BoxLayout;
import mojo.ui.Label;
import mojo.ui.LayoutParams;
import mojo.ui.Widget;
import mojo.ui.WidgetGroup;
import mojo.util.StringUtils;

public final class ChoiceDialog extends Screen {
    protected int buttonMode;
    private int count;
    private String[] labels;
    private String heading;
    private int startIndex;
    private Label headingItem;

    /**
     * Default mode 2 gives a NO and YES pair, and count spans the whole array, so every label is a
     * candidate option.
     */
    public ChoiceDialog(String[] labels) {
        buttonMode = 2;
        this.labels = labels;
        this.count = labels.length;
        modal = true;
    }

    private void confirm() {
        NativeBridge.sound.playClick();
        dispatchEvent(1, null);
    }

    private void cancel() {
        NativeBridge.sound.playClick();
        dispatchEvent(0, null);
    }

    @Override
    protected final void buildContent(WidgetGroup content) {
        int pixPadding = percentOfWidth(Engine.dialogSidePercent);
        int margin = Engine.dialogBottom;
        // Top offset 0, left and right pixPadding, bottom offset margin.
        addRect(content, 0, pixPadding, margin);
        content.getLayoutParams().verticalAlign = 0;
        content.setLayout(new BoxLayout(8, 2));
        LayoutParams cp = new LayoutParams();
        cp.horizontalAlign = 5;

        Label b;
        // The heading and every option share cp, so all of them get top and bottom offsets of 8
        // and horizontal align 5.
        cp.offsetTop = 8;

        cp.offsetBottom = 8;

        if (heading != null) {
            Font font = Engine.textFont;

            (headingItem = addText(content, heading, font, Engine.titleColor, cp)).anchor = 16;
        }
        Font optionFont = Engine.bodyFont;
        // Reads labels[startIndex] through labels[startIndex+count-1] and skips entries that
        // StringUtils.isEmpty rejects, so {"A", "", "B"} gives two options.
        for (int i = 0; i < count; ++i) {
            String text = labels[startIndex + i];
            if (!StringUtils.isEmpty(text)) {
                b = addSelectableText(content, text, optionFont, Engine.dialogTextColor, cp);
                b.anchor = 16;
            }
        }
    }

    @Override
    public final void onKey(int keyCode) {
        // Key 7 confirms in every mode. Keys 6 and 5 confirm or cancel only in modes 2 and 3, and
        // all other keys go to Screen.onKey.
        if (keyCode == 7) {
            confirm();
            return;
        }

        int mode = buttonMode;
        if (mode == 3 || mode == 2) {
            if (keyCode == 6) {
                confirm();
                return;
            }
            if (keyCode == 5) {
                cancel();
                return;
            }
        }
        super.onKey(keyCode);
    }

    @Override
    protected final void buildButtons(WidgetGroup container) {
        String text;
        int mode = buttonMode;
        // The negative button gets id 2 and the positive one gets id 1, which handleEvent maps to
        // cancel and confirm. Mode 1 has no negative button.
        if (mode == 1) {
            text = NLS("OK");
        } else if (mode == 3) {
            addIndexedButton(container, 2, NLS("CANCEL"), null, -1);
            text = NLS("OK");
        } else {
            addIndexedButton(container, 2, NLS("NO"), null, -1);
            text = NLS("YES");
        }
        addCaptionButton(container, 1, text, null);
    }

    @Override
    public final void goBack() {
        cancel();
    }

    @Override
    public final void handleEvent(int eventType, java.lang.Object src, java.lang.Object param) {
        int id = ((Widget) src).getId();
        if (id == 2) {
            cancel();
            return;
        }
        if (id == 1) {
            confirm();
        }

    }
}
