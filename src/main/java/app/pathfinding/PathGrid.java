package app.pathfinding;

import app.route.Route;

/**
 * Shortest paths over a width*height grid of cells on their 4 neighbours. costs[cell] is -1 for a
 * blocked cell, else the extra cost of stepping onto it on top of STEP. The level owns and changes
 * costs, so every findPath searches afresh. After a search, reach[cell] holds the path cost from
 * its source (-1 where the source cannot reach).
 */
public final class PathGrid
{
    private static final int STEP = 8;

    public int width;
    public int height;
    public byte[] costs;
    public int stride;
    public int[] reach;
    /** The cell the last accepted relax() recorded. */
    public int targetCell;

    private static final int[] DX = { 1, 0, -1, 0 };
    private static final int[] DY = { 0, 1, 0, -1 };

    private int[] previous;
    private int[] queue;
    private boolean[] queued;
    private int targetDistance;

    /** Sizes the search arrays for width*height; call after width or height change. */
    public void rebuild()
    {
        int n = width * height;
        stride = width;
        reach = new int[n];
        previous = new int[n];
        queue = new int[n];
        queued = new boolean[n];
    }

    /**
     * Fills out with the cheapest path from one cell to another, from and to included. Returns
     * false, leaving out as it was, when no path exists.
     */
    public boolean findPath(Route out, int from, int to)
    {
        search(from);
        if (reach[to] < 0)
        {
            return false;
        }
        int n = 1;
        for (int c = to; c != from; c = previous[c])
        {
            n++;
        }
        if (out.points.length < n)
        {
            out.points = new int[reach.length];
        }
        out.count = n;
        for (int c = to; n > 0; c = previous[c])
        {
            out.points[--n] = c;
        }
        return true;
    }

    /** Path cost from the last search's source to cell, -1 if it cannot be reached. */
    public int costOf(int cell)
    {
        return reach[cell];
    }

    /**
     * Weighs cell (x, y) for a ring search around (cx, cy): cells off the grid or out of reach are
     * skipped; the nearer one to (cx, cy) wins, on a tie the nearer one to (tx, ty). An accepted
     * cell is kept in targetCell and its score returned, else best is returned unchanged.
     */
    public int relax(int best, int x, int y, int cx, int cy, int tx, int ty)
    {
        if (x < 0 || y < 0 || x >= width || y >= height || reach[x + y * stride] < 0)
        {
            return best;
        }
        int score = (x - cx) * (x - cx) + (y - cy) * (y - cy);
        int toTarget = (x - tx) * (x - tx) + (y - ty) * (y - ty);
        if (score < best || score == best && toTarget < targetDistance)
        {
            targetCell = x + y * stride;
            targetDistance = toTarget;
            return score;
        }
        return best;
    }

    /**
     * Shortest path costs from source over the whole grid into reach and previous. Cells whose
     * cost went down are queued again until nothing improves, which ends as costs are never
     * negative.
     */
    private void search(int source)
    {
        java.util.Arrays.fill(reach, -1);
        reach[source] = 0;
        int n = reach.length;
        int head = 0;
        int size = 0;
        queue[size++] = source;
        queued[source] = true;
        while (size > 0)
        {
            int cell = queue[head];
            head = (head + 1) % n;
            size--;
            queued[cell] = false;
            int x = cell % width;
            int y = cell / width;
            for (int k = 0; k < 4; k++)
            {
                int nx = x + DX[k];
                int ny = y + DY[k];
                if (nx < 0 || ny < 0 || nx >= width || ny >= height || costs[nx + ny * width] == -1)
                {
                    continue;
                }
                int next = nx + ny * width;
                int d = reach[cell] + STEP + costs[next];
                if (reach[next] < 0 || d < reach[next])
                {
                    reach[next] = d;
                    previous[next] = cell;
                    if (!queued[next])
                    {
                        queued[next] = true;
                        queue[(head + size++) % n] = next;
                    }
                }
            }
        }
    }
}
