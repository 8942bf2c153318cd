package app.game;

import mojo.NativeBridge;
import mojo.PoolableNode;
import mojo.screen.ChoiceDialog;
import mojo.screen.LinesItem;
import mojo.screen.Screen;
import mojo.ui.Label;
import mojo.ui.StackPanel;
import mojo.ui.Widget;
import mojo.ui.WidgetGroup;

/**
 * Pause screen. Button ids 1 to 6 are set in buildContent and dispatched by id in handleEvent.
 */
public final class PauseMenu extends Screen
{
    private StackPanel menuList;
    private String title2;
    private ChoiceDialog confirmDialog;
    private ChoiceDialog resetDialog;
    private WidgetGroup screen;

    @Override
    public final void onShow()
    {
        super.onShow();
        // Defaults to the localized quit text, unless setTitle2 supplied a title first.
        if (title2 == null)
        {
            title2 = NLS("QUIT");
        }
        if (resetDialog == null)
        {
            // The reset dialog is built only once, from a pooled entry. It stays subscribed for
            // the life of this screen.
            LinesItem linesItem = (LinesItem) PoolableNode.pool[258];
            resetDialog = new ChoiceDialog(linesItem.lines);
            resetDialog.addListener(this);
        }
        ((Label) menuList.getChild(0)).setText(title2);
        screen.requestLayout();
    }

    public final void setTitle2(String newTitle)
    {
        title2 = newTitle;
        // While confirmDialog is null, the last button quits at once with no confirmation.
        confirmDialog = null;
    }

    @Override
    public final void buildContent(WidgetGroup group)
    {
        screen = group;
        addButton(group, this,  1,NLS("CONTINUE"));
        addButton(group, this,  2,NLS("RETRY WAVE"));
        addButton(group, this,  3,NLS("RESET MISSION"));
        addButton(group, this,  4,NLS("UPGRADES"));
        addButton(group, this,  5,NLS("OPTIONS"));
        // title2 may still be null here. onShow sets the real text.
        menuList = addButton(group, this, 6, title2);
        setContent(group);
    }

    @Override
    public final void handleEvent(int type, Object source, Object param)
    {
        GameActivity inst;
        inst = GameActivity.instance;
        // Dialog answers are handled first and return early, so the Widget cast below only sees
        // this screen's buttons. Type 0 goes back to this menu, and type 1 accepts.
        if (source == confirmDialog)
        {
            // Unsubscribed after each answer. Opening it again subscribes it again.
            confirmDialog.removeListener(this);
            switch (type)
            {
                case 0:
                    GameApp.instance.setScreen(this);
                    break;

                case 1:
                    inst.finishLevel();
                    break;
            }
            return;
        }
        if (source == resetDialog)
        {
            switch (type)
            {
                case 0:
                    // Back to the level with this menu over it again.
                    GameApp.instance.setScreen(inst);
                    inst.goBack();
                    break;

                case 1:
                    GameActivity inst2;
                    inst2 = GameActivity.instance;
                    // The level is rebuilt before the wave restarts. The save buffer is cleared
                    // before play resumes.
                    inst2.initLevel();
                    inst2.startWave();
                    inst2.clearSave();
                    GameApp.instance.setScreen(inst);
                    break;
            }
            return;
        }
        // Reported for button presses only, not for dialog answers.
        NativeBridge.instance.onUserAction();
        switch (((Widget) source).getId())
        {
            case 6:
                if (confirmDialog != null)
                {
                    confirmDialog.addListener(this);
                    GameApp.instance.pushScreen(confirmDialog);
                }
                else
                {
                    inst.finishLevel();
                }
                break;

            case 5:
                GameApp.instance.pushScreen(OptionsScreen.instance);
                break;

            case 4:
                StoreScreen store = (StoreScreen) PoolableNode.pool[247];
                GameApp.instance.pushScreen(store);
                break;

            case 3:
                GameApp.instance.pushScreen(resetDialog);
                break;

            case 2:
                // Retry restores the saved level state before returning to the game screen.
                GameActivity.instance.loadLevelState();
                GameApp.instance.setScreen(inst);
                break;

            case 1:
                GameApp.instance.setScreen(inst);
                break;
        }
    }
}
