package app.game;

import mojo.Graphics;
import mojo.ui.Widget;

/**
 * Fills the screen; color holds a whole packed color.
 */
public final class AlphaOverlay extends Widget {
	int color;

	@Override
	public final void render() {
		Graphics.fillRect(color, 0, 0, GameApp.screenWidth, GameApp.screenHeight);
	}

	@Override
	public final void tick() {
	}
}
