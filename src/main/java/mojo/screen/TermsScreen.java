/*
 * Terms-of-service variant of MenuScreen with its own heading and YES and NO buttons instead of
 * the default. YES, action 3, sets the terms option false and finishes the activity with this
 * screen's parent. NO, action 4, goes back. Key 6 maps to YES and key 5 to NO; other keys go to
 * the base screen.
 */
package mojo.screen;

import mojo.Activity;
import mojo.DataReader;
import mojo.NativeBridge;
import mojo.ui.WidgetGroup;

public final class TermsScreen extends MenuScreen
{
  /**
   * Kept apart from MenuScreen.INSTANCE, which this readFrom leaves unchanged.
   */
  public static TermsScreen INSTANCE2;

  private Activity activity;

  public final void readFrom(DataReader reader)
  {
    INSTANCE2 = this;
    modal  = true;
    // Set before buildContent, so the default label is not used.
    heading = NLS("Terms of Service");
    readOptions(reader);
  }

  public final void onKey(int key)
  {
    int id;

    if (key == 6)
      id = 3;
    else if (key == 5)
      id = 4;
    else
    {
      super.onKey(key);
      return;
    }

    onItemSelected(id);
  }

  protected final void buildButtons(WidgetGroup group)
  {
    // Action ids match onItemSelected: 4 is NO and 3 is YES.
    addIndexedButton(group, 4, NLS("NO"), null, -1);
    addCaptionButton(group, 3, NLS("YES"), null);
  }

  protected final void onItemSelected(int action)
  {
    switch (action)
    {
      case 3:
      {
        NativeBridge.navigator.setOption(Engine.termsFlag, false);
        activity.parent = parent;
        NativeBridge.navigator.finish(activity);
        break;
      }
      case 4:
      {
        goBack();
        break;
      }
    }
  }
}
