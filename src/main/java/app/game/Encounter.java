/*
 * Holds one encounter entry read from a data stream: a kind byte, an image id, and a title,
 * description and button label, each passed through NLS.
 */
package app.game;

import mojo.DataReader;
import mojo.PoolableNode;

public final class Encounter extends PoolableNode {
  public int kind;
  public int imageId;
  public String title;
  public String description;
  public String buttonLabel;

  @Override
  public final void readFrom(DataReader in) {
    kind = in.readByte();
    imageId = in.readInt();
    title = NLS(in.readString());
    description = NLS(in.readString());
    buttonLabel = NLS(in.readString());
  }
}
