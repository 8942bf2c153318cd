/*
 * Form row showing a title and the current hint text. Tapping it reports event 1 with the hint
 * and, once the row is started, opens an editor: either a platform dispatcher or an InputDialog,
 * depending on platform flags. When the editor reports status 0 with text that differs from value,
 * the row dispatches event 2 with that text.
 */
package mojo.screen;

import mojo.ArrayUtils;
import mojo.DefaultDispatcher;
import mojo.Font;
import mojo.NativeBridge;
import mojo.ui.LayoutParams;
import mojo.ui.BoxLayout;
import mojo.ui.StackPanel;
import mojo.ui.WidgetGroup;

public final class TextInput extends BaseFormScreen {

    WidgetGroup view;
    private String hint;
    private mojo.ui.Label textView;
    private DefaultDispatcher requestHandle;
    int maxLength;
    /**
     * Initial text for the editor; the owning screen may set it while handling event 1.
     */
    String value;

    /**
     * Builds a tappable container with the title and the hint, and keeps textView so setHint can
     * update it later. A null hint becomes empty.
     */
    @Override
    protected final void buildContent(WidgetGroup parent) {
        Font headFont = Engine.formFont;
        Font bodyFont = Engine.formFont;
        LayoutParams rowLayout = Screen.getCell(1, 3);
        LayoutParams rootLayout = Screen.getCell(5, 3);
        BoxLayout spacer = new BoxLayout(0, 2);
        StackPanel container = new StackPanel();
        container.setLayout(spacer);
        container.setLayoutParams(rootLayout);
        container.highlightColor = 1024 * 1024 * 1024;
        container.addListener(this);
        if (this.hint == null) {
            this.hint = "";
        }
        Screen.addText(container, this.title, headFont, Engine.formTitleColor, rowLayout);
        this.textView = Screen.addText(container, this.hint, bodyFont, Engine.formTextColor, rowLayout);
        parent.add(container);
        this.view = container;
    }

    /**
     * Before buildContent runs, only the stored hint changes. An equal value skips the update
     * entirely.
     */
    public final void setHint(String value) {
        if (!ArrayUtils.areEqual(value, this.hint)) {
            this.hint = value;
            if (this.textView != null) {
                this.textView.setText(value);
                this.textView.requestLayout();
            }
        }
    }

    @Override
    public final void handleEvent(int event, Object sender, Object data) {
        // Event 1 is dispatched before the editor opens, so a listener can set value first. The
        // flag test chooses between the editor from ArrayUtils and an InputDialog. Both give a
        // dispatcher, which this row then listens to.
        if (sender instanceof StackPanel) {
            dispatchEvent(1, this.hint);
            if (this.started) {
                NativeBridge.screens.hideDialog();
                DefaultDispatcher dispatcher;
                if ((ArrayUtils.hasFlag(5) && ArrayUtils.hasFlag(9)) || (!ArrayUtils.hasFlag(4) && !ArrayUtils.hasFlag(10))) {
                    dispatcher = ArrayUtils.createDispatcher(this.title, this.value, this.maxLength);
                } else {
                    InputDialog dialog = new InputDialog(this.title, this.value, this.maxLength);
                    dialog.parent = this.activity;
                    NativeBridge.screens.showDialog(dialog);
                    dispatcher = dialog.resultDispatcher;
                }
                this.requestHandle = dispatcher;
                this.requestHandle.addListener(this);
            }
            return;
        }
        // Only status 0 counts; a cancel or unchanged text produces no event.
        if (sender == this.requestHandle && event == 0) {
            String result = (String) data;
            if (!ArrayUtils.areEqual(result, this.value)) {
                dispatchEvent(2, result);
            }
        }
    }
}
