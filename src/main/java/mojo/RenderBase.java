/*
 * Holds renderer capability bits; supportsNpot reports bit 2, which GlRenderer.init sets.
 */
package mojo;

public class RenderBase {

    protected static int flags;

    public static boolean supportsNpot() {
        return ((flags & 2) != 0);
    }
}
