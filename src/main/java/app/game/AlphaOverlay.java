package app.game;

import mojo.Graphics;
import mojo.ui.Widget;

/**
 * Fills the screen; alpha holds a whole packed color.
 */
public final class AlphaOverlay extends Widget {
	int alpha;

	@Override
	public final void render() {
		Graphics.fillRect(alpha, 0, 0, GameApp.screenWidth, GameApp.screenHeight);
	}

	@Override
	public final void tick() {
	}
}
