/*
 * Pool entry that holds a localised string array read from a DataReader, fetched by pool index
 * through getLines.
 */
package mojo.screen;

import mojo.DataReader;
import mojo.PoolableNode;

public final class LinesItem extends PoolableNode {
    public String[] lines;

    public LinesItem() {
    }

    public static String[] getLines(int idx) {
        return ((LinesItem) pool[idx]).lines;
    }

    @Override
    public final void readFrom(DataReader dis) {
        lines = NLS(dis.readStringArray());
    }

}
