/*
 * Modal dialog with a text field, OK and CANCEL buttons, and a result dispatcher that reports the
 * outcome. It reports status 0 with the field's text when OK is pressed or the field fires an
 * event, and status 1 with null on cancel or dismiss. onShow opens the keyboard and focuses the
 * field that buildContent created; onHide closes the keyboard.
 */
package mojo.screen;

import mojo.ArrayUtils;
import mojo.DefaultDispatcher;
import mojo.Font;
import mojo.NativeBridge;
import mojo.ui.LayoutParams;
import mojo.ui.BoxLayout;
import mojo.ui.WidgetGroup;
import mojo.util.TextGapBuffer;

public final class InputDialog extends Screen {

    private String initialText;
    private mojo.ui.TextField textInput;
    private String promptTitle;
    private int maxLength;
    private String placeholder;
    /**
     * Listeners here receive the outcome; TextInput subscribes to it after showing the dialog.
     */
    DefaultDispatcher resultDispatcher;

    public InputDialog(String title, String text, int maxLength) {
        this.promptTitle = title;
        this.placeholder = null;
        this.initialText = text;
        this.maxLength = maxLength;
        this.modal = true;
        this.resultDispatcher = new DefaultDispatcher();
    }

    /**
     * Reports first, then closes through super.dismiss, because this class's own dismiss calls
     * back into finishWith and would loop.
     */
    private void finishWith(int status, String text) {
        this.resultDispatcher.dispatchEvent(status, text);
        super.dismiss();
    }

    /**
     * Passes every key code through unchanged.
     */
    @Override
    public final int mapKey(int keyCode) {
        return keyCode;
    }

    @Override
    public final void onShow() {
        super.onShow();
        ArrayUtils.showKeyboard();
        focus(this.textInput);
    }

    @Override
    public final void onHide() {
        ArrayUtils.hideKeyboard();
        super.onHide();
    }

    /**
     * Button ids 2 and 1 match the cases in onItemSelected.
     */
    @Override
    protected final void buildButtons(WidgetGroup parent) {
        addIndexedButton(parent, 2, NLS("CANCEL"), null, -1);
        addCaptionButton(parent, 1, NLS("OK"), null);
    }

    @Override
    public final void dismiss() {
        finishWith(1, null);
    }

    /**
     * Any event from the text field is treated like OK.
     */
    @Override
    public final void handleEvent(int event, Object sender, Object data) {
        if (sender == this.textInput) {
            NativeBridge.screens.hideDialog();
            finishWith(0, this.textInput.getText());
        } else {
            super.handleEvent(event, sender, data);
        }
    }

    @Override
    protected final void onItemSelected(int id) {
        if (id == 2) {
            NativeBridge.screens.hideDialog();
            finishWith(1, null);
        } else if (id == 1) {
            NativeBridge.screens.hideDialog();
            finishWith(0, this.textInput.getText());
        }
    }

    /**
     * Lays out the title, the optional hint and the field; the field takes its length limit from
     * the constructor.
     */
    @Override
    protected final void buildContent(WidgetGroup parent) {
        addSquare(parent, 80, percentOfWidth(15));
        parent.setLayout(new BoxLayout(32, 2));
        Font titleFont = Engine.formFont;
        Font inputFont = Engine.formFont;
        String heading = this.promptTitle;
        if (heading != null) {
            addText(parent, heading, titleFont, Engine.formTitleColor, LayoutParams.START);
        }
        String hint = this.placeholder;
        if (hint != null) {
            addText(parent, hint, inputFont, Engine.formTextColor, LayoutParams.START);
        }
        LayoutParams fieldLayout = new LayoutParams();
        fieldLayout.horizontalAlign = 5;
        this.textInput = new mojo.ui.TextField();
        // Changing the font clears the cached glyphs and marks the field dirty.
        if (this.textInput.font != inputFont) {
            this.textInput.font = inputFont;
            this.textInput.glyphs = null;
            this.textInput.dirty = true;
        }
        this.textInput.maxLength = this.maxLength;
        this.textInput.color = Engine.formTextColor;
        this.textInput.setLayoutParams(fieldLayout);
        this.textInput.addListener(this);
        String initialText = this.initialText;
        if (initialText != null) {
            mojo.ui.TextField textInput = this.textInput;
            TextGapBuffer buffer = textInput.buffer;
            if (initialText == null) {
                initialText = "";
            }
            // Loads the initial text straight into the gap buffer with an empty gap. Both ends at
            // -1 make the gap width 0, so for "abc" the length is 3 - 0 = 3 and the cursor sits at
            // the end, at 3.
            buffer.chars = initialText.toCharArray();
            buffer.gapStart = -1;
            buffer.gapEnd = -1;
            textInput.length = buffer.chars.length - (buffer.gapEnd - buffer.gapStart);
            textInput.cursor = textInput.length;
            textInput.dirty = true;
        }
        parent.add(this.textInput);
    }
}
