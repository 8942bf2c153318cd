/*
 * Reads a table of ids with localized strings. A bitmask marks which entries carry a second
 * string, and a feature flag decides whether that alternative replaces the primary one.
 */
package app.game;

import mojo.DataReader;
import mojo.ArrayUtils;
import mojo.PoolableNode;

public final class LocalizedStrings extends PoolableNode
{
	public int[] ids;
	public String[] strings;

	@Override
	public final void readFrom(DataReader archive)
	{
		int count = archive.readVarInt();
		ids = new int[count];
		strings = new String[count];

		// one bit per entry that carries an alternative string
		int mask = archive.readBits(count);
		boolean useAlt = ArrayUtils.hasFeature(12);

		for (int i = 0; i < count; i++)
		{
			ids[i] = archive.readInt();

			String string = archive.readString();
			// The alternative is read from the stream only when its bit is set, so the mask
			// decides how many strings each entry takes.
			String alt = (mask & (1 << i)) != 0 ? archive.readString() : string;
			if (useAlt)
				string = alt;

			strings[i] = NLS(string);
		}
	}
}
