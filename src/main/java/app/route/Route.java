package app.route;

/**
 * A path over the level's cells: points[0..count-1] are cell indices from the search source to
 * the target, both included.
 */
public final class Route
{
    public int count;
    public int[] points = new int[16];

    /** True when both routes hold the same points in the same order. */
    public static boolean same(Route a, Route b)
    {
        if (a.count != b.count)
        {
            return false;
        }
        for (int i = 0; i < a.count; i++)
        {
            if (a.points[i] != b.points[i])
            {
                return false;
            }
        }
        return true;
    }

    public void set(Route src)
    {
        if (points.length < src.count)
        {
            points = new int[src.points.length];
        }
        System.arraycopy(src.points, 0, points, 0, src.count);
        count = src.count;
    }

    /** Position of cell in the route, or -1. */
    public int indexOf(int cell)
    {
        for (int i = 0; i < count; i++)
        {
            if (points[i] == cell)
            {
                return i;
            }
        }
        return -1;
    }
}
