/*
 * Pool entry that holds one localised string read from a DataReader, fetched by pool index through
 * getText.
 */
package mojo.screen;

import mojo.DataReader;
import mojo.PoolableNode;

public final class TextItem extends PoolableNode {
    public String text;

    public TextItem() {
    }

    public static String getText(int stringItem) {
        return ((TextItem) pool[stringItem]).text;
    }

    @Override
    public final void readFrom(DataReader dis) {
        text = NLS(dis.readString());
    }

}
