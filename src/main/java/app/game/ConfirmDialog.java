/*
 * Modal screen that shows an optional subtitle and a selectable message, with a cancel button and
 * a confirm button that carries an image. The image is loaded in onShow before the base onShow
 * runs, and it is disposed in onHide. Confirming, by the button or by key command 7, reports a
 * user action to the native bridge and asks the main menu to sign in. Cancel dismisses the dialog.
 */
package app.game;

import mojo.ArrayUtils;
import mojo.Font;
import mojo.Image;
import mojo.Manifest;
import mojo.NativeBridge;
import mojo.screen.Engine;
import mojo.screen.Screen;
import mojo.ui.BoxLayout;
import mojo.ui.LayoutParams;
import mojo.ui.Widget;
import mojo.ui.WidgetGroup;

public final class ConfirmDialog extends Screen
{
    String subtitle;
    String message;
    private Image sprite;

    public ConfirmDialog()
    {
        this.modal = true;
    }

    private static void confirm()
    {
        NativeBridge.instance.onUserAction();
        MainMenu.instance.signIn();
    }

    @Override
    public final void onShow()
    {
        // The image loads only when absent. Repeated shows without a hide reuse it, and a show
        // after onHide loads it again.
        if (this.sprite == null)
        {
            this.sprite = ArrayUtils.loadImage(Manifest.assets[87]);
        }
        super.onShow();
    }

    @Override
    public final void buildContent(WidgetGroup group)
    {
        LayoutParams hdr;
        addRect(group, 0, percentOfWidth(Engine.dialogSidePercent), Engine.dialogBottom);
        group.getLayoutParams().verticalAlign = 0;
        group.setLayout(new BoxLayout(8, 2));
        hdr = new LayoutParams();
        hdr.horizontalAlign = 5;
        hdr.offsetTop = 8;
        hdr.offsetBottom = 8;
        // Without a subtitle only the message row is added. Both rows share the same hdr layout
        // params.
        if (subtitle != null)
        {
            Font titleFont = Engine.textFont;
            addText(group, subtitle, titleFont, Engine.titleColor, hdr).anchor = 16;
        }
        Font bodyFont = Engine.bodyFont;
        addSelectableText(group, message, bodyFont, Engine.dialogTextColor, hdr).anchor = 16;
    }

    @Override
    public final void onHide()
    {
        Image spr = this.sprite;
        if (spr != null)
        {
            spr.dispose();
            this.sprite = null;
        }
        super.onHide();
    }

    @Override
    public final void onKey(int cmd)
    {
        if (cmd == 7)
        {
            confirm();
        }
        else
        {
            super.onKey(cmd);
        }
    }

    @Override
    public final void buildButtons(WidgetGroup group)
    {
        // Ids 2 and 1 are the ones handleEvent switches on. Any other id is ignored there.
        addIndexedButton(group, 2, NLS("CANCEL"), null, -1);
        addCaptionButton(group, 1, null, this.sprite);
    }

    @Override
    public final void handleEvent(int type, Object source, Object param)
    {
        // The source is cast to Widget, so every event routed here must come from a widget.
        int id = ((Widget) source).getId();

        if (id == 2)
        {
            dismiss();
        }
        else if (id == 1)
        {
            // Confirming does not call dismiss() here.
            confirm();
        }
    }
}
