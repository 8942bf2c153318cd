/*
 * Reads a list of font ranges and picks one as the static current set that getFont uses: the first
 * whose names contain Config.defaultTag, or that lists no names at all. If none matches,
 * currentSet keeps whatever earlier value it had, and getFont returns null until some set has been
 * chosen.
 */
package mojo;

public final class FontSet extends PoolableNode {
    
    private static FontRange currentSet;

    private FontRange[] sets;

    public static Font getFont(int i) {
        FontRange range = currentSet;
        return range == null ? null : range.getFont(i);
    }

    @Override
    public final void readFrom(DataReader reader) {
        int count = reader.readInt();
        sets = new FontRange[count];

        for (int i = 0; i < count; i++) {
            FontRange r = new FontRange();
            r.readFrom(reader);
            sets[i] = r;
        }

        String tag = Config.defaultTag;
        for (int i = 0; i < sets.length; i++) {
            FontRange range = sets[i];
            boolean matched = range.names.length == 0;
            if (!matched) {
                for (int j = 0; j < range.names.length; j++) {
                    if (tag.equals(range.names[j])) {
                        matched = true;
                        break;
                    }
                }
            }

            if (matched) {
                currentSet = range;
                break;
            }
        }
    }

}
