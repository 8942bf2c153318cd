/*
 * Pause screen with six buttons routed by widget id: continue, retry wave, reset mission,
 * upgrades, options and quit. buildContent must run before onShow, because onShow writes the quit
 * label into quitButton and relays out content. Events from the two choice dialogs are matched by
 * source before the button switch. In those dialogs, choice 0 returns to an earlier screen and
 * choice 1 carries out the action. After setQuitTitle clears confirmDialog, quit finishes the
 * level without asking.
 */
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

public final class PauseMenu extends Screen
{
    private StackPanel quitButton;
    private String quitTitle;
    private ChoiceDialog confirmDialog;
    private ChoiceDialog resetDialog;
    private WidgetGroup content;

    @Override
    public final void onShow()
    {
        super.onShow();
        // Defaults to the localized quit text, unless setQuitTitle supplied a title first.
        if (quitTitle == null)
        {
            quitTitle = NLS("QUIT");
        }
        if (resetDialog == null)
        {
            // Built once from the lines of pool entry 258. Its listener is not removed after a
            // choice, unlike confirmDialog's.
            resetDialog = new ChoiceDialog(((LinesItem) PoolableNode.pool[258]).lines);
            resetDialog.addListener(this);
        }
        ((Label) quitButton.getChild(0)).setText(quitTitle);
        // The layout is requested again so the new quit label is measured.
        content.requestLayout();
    }

    public final void setQuitTitle(String newTitle)
    {
        quitTitle = newTitle;
        // With no confirm dialog, the quit button finishes the level directly.
        confirmDialog = null;
    }

    @Override
    public final void buildContent(WidgetGroup group)
    {
        content = group;
        addButton(group, this,  1,NLS("CONTINUE"));
        addButton(group, this,  2,NLS("RETRY WAVE"));
        addButton(group, this,  3,NLS("RESET MISSION"));
        addButton(group, this,  4,NLS("UPGRADES"));
        addButton(group, this,  5,NLS("OPTIONS"));
        // quitTitle may still be null here. onShow sets the real text.
        quitButton = addButton(group, this, 6, quitTitle);
        setContent(group);
    }

    @Override
    public final void handleEvent(int type, Object source, Object param)
    {
        GameActivity inst;
        inst = GameActivity.instance;
        if (source == confirmDialog)
        {
            // The listener is added when case 6 pushes the dialog and removed on its first event,
            // so each push pairs with one removal.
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
                    // The level is reinitialised, its wave started and the save cleared before the
                    // level screen is shown.
                    inst.initLevel();
                    inst.startWave();
                    inst.clearSave();
                    GameApp.instance.setScreen(inst);
                    break;
            }
            return;
        }
        // Only button presses reach this point, because dialog events returned above.
        NativeBridge.instance.onUserAction();
        switch (((Widget) source).getId())
        {
            case 6:
                if (confirmDialog != null)
                {
                    // The listener is attached just before the push, so events from this dialog
                    // reach the branch above.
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
                GameApp.instance.pushScreen((StoreScreen) PoolableNode.pool[247]);
                break;

            case 3:
                GameApp.instance.pushScreen(resetDialog);
                break;

            case 2:
                // Retry restores the saved level state before the level screen returns.
                GameActivity.instance.loadLevelState();
                GameApp.instance.setScreen(inst);
                break;

            case 1:
                GameApp.instance.setScreen(inst);
                break;
        }
    }
}
