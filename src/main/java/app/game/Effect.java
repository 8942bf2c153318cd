package app.game;

import mojo.geom.FixedMatrix;
import mojo.ui.Widget;

public final class Effect extends Widget {
    private Animator animator = new Animator();

    @Override
    public final void render() {
        int centerX = x + width / 2;
        int centerY = y + height / 2;
        Animator anim = animator;
        // Draws the current frame centred on the widget.
        FixedMatrix transform = RenderCache.setScratchPoint(centerX << 16, centerY << 16);
        anim.frameSet.drawRange(anim.frame, transform);
    }

    public final void setFrame(int frameIndex) {
        animator.setFrameSet(frameIndex);
        animator.setSpeed(0);
    }

    public final void placeAt(int frame, int height) {
        setId(height);
        setVisible(true);
        animator.setFrameSet(frame);
        animator.setSpeed(0);
    }

    @Override
    public final void tick() {
        // Each tick advances the animation by exactly one frame.
        animator.advance();
    }
}
