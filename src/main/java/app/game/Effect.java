package app.game;

import mojo.geom.FixedMatrix;
import mojo.ui.Widget;

public final class Effect extends Widget {
    private Animator animator = new Animator();
    private int color = -1;

    /**
     * Effects are buttons unless made otherwise.
     */
    public Effect() {
        setFocusable(true);
    }

    @Override
    public final void render() {
        int centerX = x + width / 2;
        int centerY = y + height / 2;
        Animator anim = animator;
        // Draws the current frame centred on the widget.
        FixedMatrix transform = RenderCache.setScratchPoint(centerX << 16, centerY << 16);
        anim.frameSet.setColor(color);
        anim.frameSet.drawRange(anim.frame, transform);
        // Frame sets are shared, so the tint is taken off again.
        anim.frameSet.setColor(-1);
    }

    public final void setImage(int frameSet) {
        animator.setFrameSet(frameSet);
        animator.setSpeed(0);
    }

    public final void setup(int frameSet, int id) {
        setId(id);
        setVisible(true);
        animator.setFrameSet(frameSet);
        animator.setSpeed(0);
    }

    /**
     * Tint of the drawn frames, ARGB; -1 draws them unchanged.
     */
    public final void setColor(int color) {
        this.color = color;
    }

    @Override
    public final void tick() {
        // Each tick advances the animation by exactly one frame.
        animator.advance();
    }
}
