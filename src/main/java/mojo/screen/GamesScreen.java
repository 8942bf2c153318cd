/*
 * Builds a menu of game-service actions from what the GamesBase object reports it supports. launch
 * pushes the shared INSTANCE only when more than one entry applies; otherwise it opens
 * achievements or leaderboards directly. Each button carries an action code with the kind in the
 * low byte and, for a single leaderboard, that board's flags in the bits above. The screen
 * registers as a listener on the games object. A ChoiceDialog answer stores the cloud-saving
 * option.
 */
package mojo.screen;

import mojo.Activity;
import mojo.ArrayUtils;
import mojo.NativeBridge;
import mojo.play.GameServices;
import mojo.play.GamesBase;
import mojo.play.SnapshotRecord;
import mojo.ui.StackPanel;
import mojo.ui.Label;
import mojo.ui.WidgetGroup;

public final class GamesScreen extends Screen
{
  /**
   * One shared screen. launch sets its parent to the calling host each time.
   */
  public final static GamesScreen INSTANCE = new GamesScreen();

  /**
   * Last cloud-saving value written into the label, compared on each show.
   */
  private boolean cloudSaving;
  private StackPanel menuList;

  /**
   * Returns at once when feature 1 is supported. Otherwise it counts feature 6, available
   * achievements and any leaderboards. Example: only achievements gives one item, so
   * showAchievements runs without the menu. With no items nothing happens.
   */
  public final static void launch(Activity host)
  {
    GamesBase games = ArrayUtils.getGames();

    if (games.supports(1))
      return;

    GameServices services = GamesBase.services;
    boolean hasAchieve = (games.supports(3) && services.hasAchievements());
    boolean hasBoard   = (games.supports(2) && services.leaderboards.length > 0);
    
    int menuItems = 0;
    
    if (games.supports(6))
      menuItems++;
    if (hasAchieve)
      menuItems++;
    if (hasBoard)
      menuItems++;
      
    if (menuItems > 1)
    {
      INSTANCE.parent = host;
      NativeBridge.navigator.push(INSTANCE);
    }
    else
    {
      if (hasAchieve)
        games.showAchievements();
      else if (hasBoard)
        games.showLeaderboards();
    }
  }

  /**
   * Submits only when a games object exists, is signed in and supports feature 2.
   */
  public final static void submitScore(int score)
  {
    GamesBase games = ArrayUtils.getGames();

    if (games != null && games.isSignedIn())
    {
      if (games.supports(2))
        games.submitScore(score);
    }
  }

  /**
   * Only when menuList is set does it reread the cloud-saving option. If the value changed, it
   * rewrites the first child's text and relayouts from the content root.
   */
  public final void onShow()
  {
    super.onShow();
    ArrayUtils.getGames().addListener(this);

    if (menuList != null)
    {
      boolean set = NativeBridge.navigator.getOption(Engine.cloudSavingFlag);

      if (cloudSaving != set)
      {
        cloudSaving = set;
        // Child 0 must be a Label, or Class.cast throws.
        Label.class.cast(menuList.getChild(0)).setText(NLS(cloudSaving ? "Cloud Saving On" : "Cloud Saving Off"));
        menuList.requestLayout();

        WidgetGroup content = menuList.getParent();
        Engine.instance.onBuild(content);
        content.getRoot().requestLayout();
      }
    }
  }
  
  /**
   * Action codes: 2 favourite, 5 achievements, 3 one leaderboard, 4 leaderboard list, 8 sign out.
   * Example: a single board with flags 7 gets id 0x703.
   */
  protected final void buildContent(WidgetGroup group)
  {
    GamesBase games = ArrayUtils.getGames();
    games.addListener(this);
    GameServices services = GamesBase.services;

    if (games.supports(1))
      addButton(group, this, 2, "Favorite");  
    if (games.supports(3) && services.hasAchievements())
      addButton(group, this, 5, NLS("Achievements"));

    if (games.supports(2))
    {
      SnapshotRecord[] boards = services.leaderboards;

      if (boards.length == 1)
        addButton(group, this, 3 | (boards[0].flags << 8), NLS("Leaderboards"));
      else if (boards.length > 1)
        addButton(group, this, 4, NLS("Leaderboards"));
    }

    if (games.supports(6))
      addButton(group, this, 8, NLS("Sign Out"));

    setContent(group);
  }

  public final void onHide()
  {
    ArrayUtils.getGames().removeListener(this);
  }

  protected final void buildButtons(WidgetGroup group)
  {
    addDefaultButton(group);
  }

  /**
   * Overlay events close the screen. Games events with code 1 go back. A ChoiceDialog result
   * pushes this screen again and stores true only for code 1. Anything else goes to the base
   * screen.
   */
  public final void handleEvent(int code, Object source, Object value)
  {
    if (source == overlay)
      closeNow();
    else if (source == ArrayUtils.getGames())
    {
      if (code == 1)
        goBack();
    }
    else if (source instanceof ChoiceDialog)
    {
      NativeBridge.navigator.push(this);
      NativeBridge.navigator.setOption(Engine.cloudSavingFlag, code == 1);
      return;
    }
    else
    {
      super.handleEvent(code, source, value);
      return;
    }
  }

  /**
   * Dispatches on the low byte, so the leaderboard flags packed above it do not change the case.
   */
  protected final void onItemSelected(int action)
  {
    GamesBase games = ArrayUtils.getGames();

    switch (action & 0xFF)
    {
      case 1:
      {
        goBack();
        break;
      }
      case 2:
      {
        NativeBridge.navigator.playClick();
        break;
      }
      case 3:
      {
        NativeBridge.navigator.playClick();
        // Recovers the flags packed by buildContent: 0x703 gives 7.
        games.showLeaderboard(action >> 8);
        break;
      }
      case 4:
      {
        NativeBridge.navigator.playClick();
        games.showLeaderboards();
        break;
      }
      case 5:
      {
        NativeBridge.navigator.playClick();
        games.showAchievements();
        break;
      }
      case 6:
      {
        NativeBridge.navigator.playClick();
        // The answer arrives later through handleEvent, since this screen listens to the dialog.
        String[] text = LinesItem.getLines(Engine.cloudSavingLines);
        ChoiceDialog dialog = new ChoiceDialog(text);
        dialog.addListener(this);
        NativeBridge.navigator.showDialog(dialog);
        break;
      }
      case 7:
      {
        NativeBridge.navigator.playClick();

        GamesBase current = ArrayUtils.getGames();

        // The value is read but not used
        if (current != null && current.isSignedIn() && current.supports(5))
        {
          int unused = Engine.maxItems;
        }
        break;
      }
      case 8:
      {
        // Signs out, then leaves the screen.
        games.signOut();
        goBack();
        break;
      }
    }
  }
}
