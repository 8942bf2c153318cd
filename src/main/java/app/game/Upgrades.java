/*
 * Per-id upgrade records live in PoolableNode.pool and are read from an archive. Each record holds
 * a level, an enabled flag and ten percentages. The static helpers look up a record by its pool
 * id, and scaleValue multiplies a value by the percentages its mask selects.
 */
package app.game;

import mojo.DataReader;
import mojo.FixedTrig;
import mojo.PoolableNode;

public final class Upgrades extends PoolableNode
{
	private int level;
	private boolean enabled = true;
	private int[] percents = new int[10];

	public static int scaleValue(int id, int value, int mask)
	{
		int[] percents = ((Upgrades) PoolableNode.pool[id]).percents;
		
		// 16.16 factor, scaled by the percentage of every bit set in the mask
		long factor = 65536L;
		// Example: with mask 0b101, percents[0] = 150 and percents[2] = 50, the factor goes 65536
		// to 98304 to 49152, which is 0.75. An entry never read stays 0 and zeroes the factor.
		for (int i = 0; i < 10; i++)
			if ((mask & (1 << i)) != 0)
				factor = factor * percents[i] / 100L;

		return FixedTrig.multiply(value, (int)factor);
	}
	
	public static boolean isEnabled(int id)
	{
		return ((Upgrades) PoolableNode.pool[id]).enabled;
	}

	public static int getLevel(int id)
	{
		return ((Upgrades) PoolableNode.pool[id]).level;
	}

	@Override
	public final void readFrom(DataReader archive)
	{
		// Each flag-guarded field keeps its default when the flag is false: level 0 and enabled
		// true.
		if (archive.readFlag())
			level = archive.readInt();

		if (archive.readFlag())
			enabled = archive.readBoolean();

		int count = archive.readVarInt();
		for (int i = 0; i < count; i++)
		{
			int index = archive.readInt();
			int percent = archive.readVarInt();
			// index must be 0..9 to fit the ten-entry array.
			percents[index] = percent;
		}
	}
}
