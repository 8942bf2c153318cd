/*
 * A modal menu read from a DataReader. Non-empty keys become selectable text under a heading. Each
 * label/value row is shown when icons are enabled or the row's flag bit is set. A shown row with a
 * non-empty value gets a link icon and this screen as listener. Its id packs action 2 with the row
 * index, so onItemSelected opens that row's value. readOptions is shared with subclasses, which
 * may set heading before buildContent runs.
 */
package mojo.screen;

import mojo.ArrayUtils;
import mojo.DataReader;
import mojo.Font;
import mojo.NativeBridge;
import mojo.Image;
import mojo.ui.BoxLayout;
import mojo.ui.ImageWidget;
import mojo.ui.LayoutParams;
import mojo.ui.StackPanel;
import mojo.ui.WidgetGroup;
import mojo.util.StringUtils;

public class MenuScreen extends Screen
{
  public static MenuScreen INSTANCE;

  private String[] keys;
  private String[] labels;
  private String[] values;
  /**
   * Bit i enables row i, read after the rows so there is one bit per row.
   */
  private int flags;

  protected String heading;

  public void readFrom(DataReader reader)
  {
    INSTANCE = this;
    modal = true;
    readOptions(reader);
  }

  protected final void buildContent(WidgetGroup group)
  {
    addSquare(group, Engine.menuTop, percentOfWidth(Engine.menuSidePercent));
    group.setLayout(new BoxLayout(Engine.menuGap, 2));

    LayoutParams center = new LayoutParams();
    center.horizontalAlign = 1;
    center.setMargins(4);

    LayoutParams imageCell = getCell(1, 3);
    LayoutParams labelCell = getCell(1, 4);

    Font headFont = Engine.menuFont;

    // Subclasses may set heading before this runs. Otherwise the default label is used.
    if (heading == null)
      heading = Engine.defaultLabel;

    addText(group, heading, Engine.menuTitleFont, Engine.titleColor, center);

    for (int i=0; i<keys.length; i++)
    {
      String title = keys[i];

      if (!StringUtils.isEmpty(title))
        addSelectableText(group, title, headFont, Engine.menuTextColor, center);
    }

    boolean selectable = ArrayUtils.hasFeature(3);
    boolean showIcons = ArrayUtils.hasFeature(14);

    Image defIcon = Image.get(Engine.linkImage);

    // Example: flags 0b101 with icons off shows rows 0 and 2.
    for (int i=0; i<values.length; i++)
    {
      if (showIcons || (flags & (1 << i)) != 0)
      {
        StackPanel row = new StackPanel();
        row.setLayout(new BoxLayout(8, 1));
        row.setLayoutParams(center);
        // Low byte 2 is the open-link action and the bits above hold the row index: row 3 gets
        // 0x302.
        row.setId(2 | (i << 8));
        group.add(row);

        addText(row, labels[i], headFont, Engine.rowColor, labelCell);

        if (showIcons)
        {
          String path = values[i];

          // A null or empty value gets no icon, listener or focus, so that row cannot be selected.
          if (path != null && path.length() != 0)
          {
            ImageWidget image = new ImageWidget();
            image.image = defIcon;
            image.color = Engine.rowColor;
            image.setLayoutParams(imageCell);
            row.add(image);
            row.addListener(this);

            if (selectable)
              addFocusable(row);
          }
        }
      }
    }
  }

  /**
   * Reads the key array, a row count, that many label/value pairs, then the flags, in stream
   * order. Keys and labels go through NLS; values stay raw.
   */
  protected final void readOptions(DataReader reader)
  {
    keys = NLS(reader.readStringArray());
    int count = reader.readInt();

    labels = new String[count];
    values = new String[count];

    for (int i=0; i<count; i++)
    {
      labels[i] = NLS(reader.readString());
      values[i] = reader.readString();
    }

    flags = reader.readFlags(count);
  }

  protected void buildButtons(WidgetGroup group)
  {
    addDefaultButton(group);
  }

  /**
   * Action 2 opens the value of the row in the upper bits: 0x302 opens values[3].
   */
  protected void onItemSelected(int action)
  {
    switch (action & 0xFF)
    {
      case 1:
      {
        goBack();
        break;
      }
      case 2:
      {
        String value = values[action >> 8];

        NativeBridge.navigator.playClick();
        ArrayUtils.openLink(value);
        break;
      }
    }
  }
}
