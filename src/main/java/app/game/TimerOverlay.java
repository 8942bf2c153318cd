/*
 * Shows an animated marker at the centre of a 60-pixel grid cell and advances its animation every
 * tick. setState records the state and loads mesh part 257.
 */
package app.game;

import mojo.MeshPart;

public final class TimerOverlay extends Entity {
    /**
     * Defaults to 0, the same as a new overlay's state, so an overlay stays hidden until it is
     * given another state.
     */
    public static int hiddenState;
    public static int shownState = 1;
    private int state;
    private Animator sprite;

    public TimerOverlay() {
        sprite = new Animator();
    }

    public final void setState(int state) {
        this.state = state;
        MeshPart part = MeshPart.getPart(257);
        Animator sprite = this.sprite;
        sprite.frameSet = part;
        sprite.setSpeed(0);
    }

    public final void setPosition(int x, int y) {
        // Example: cell (2, 1) maps to pixel (150, 90), stored as 150 << 16 and 90 << 16.
        int px = x * 60 + 30;
        int py = y * 60 + 30;
        sprite.setPosition(px << 16, py << 16);
    }

    @Override
    public final void update() {
        sprite.advance();
    }

    @Override
    public final void render() {
        // Hidden while its state equals the shared hiddenState.
        if (state == hiddenState)
            return;
        GameActivity.queueDraw(sprite, 5);
    }
}
