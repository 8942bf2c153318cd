/*
 * A full-screen overlay that fades in, shows a message with an optional row of stars, and fades
 * out. show sets it up. Each render steps counter: state 0 fades in over 35 frames and moves to
 * state 2 at frame 40, and state 1 fades out over 10 frames and then removes itself. A press while
 * in state 2 opens the results.
 */
package app.game;

import mojo.Font;
import mojo.Graphics;
import mojo.TextBuilder;
import mojo.Unit;
import mojo.ui.Widget;
import mojo.util.MathUtil;

public final class MessageOverlay extends Widget {
	int state;
	boolean won;
	private int counter;
	private Unit iconLabel;
	private Unit textLabel;

	@Override
	public final void render() {
		// Timing is counted in render calls, not game ticks.
		counter++;
		int alpha;
		switch (state) {
			case 0: // Fading in
				alpha = MathUtil.ramp(0, 255, Math.min(counter, 35), 35);
				if (counter == 40)
					state = 2;
				break;
			case 1: // Fading out
				alpha = MathUtil.ramp(255, 0, counter, 10);
				if (counter == 10)
					remove();
				break;
			default:
				alpha = 255;
				break;
		}
		int color = Graphics.alphaColor(alpha);
		Graphics.fillRect(color, 0, 0, GameApp.screenWidth, GameApp.screenHeight);

		if (state >= 2) {
			float x = GameApp.screenWidth / 2;
			// The text sits above centre by its own height, and the stars sit above the text.
			int y = GameApp.screenHeight / 2 - textLabel.getHeight();
			textLabel.setPositionAligned(x, y, 20);
			if (won) {
				y -= iconLabel.getHeight();
				iconLabel.setPositionAligned(x, y, 24);
			}
		}
	}

	public final void show(String text, boolean hasStarIcon, int starCount) {
		won = hasStarIcon;
		if (textLabel == null) {
			textLabel = MenuScreen2.buttonFont.getGlyphs();
			iconLabel = Font.getFont(1).getGlyphs();
		}
		textLabel.setText(text, 16);

		textLabel.setColor(0xFF000000);

		if (hasStarIcon) {
			TextBuilder star = RenderCache.textScratch;
			star.length = 0;
			// Sets starCount bits from the top of three: starCount 2 gives ((1 << 2) - 1) << 1 =
			// binary 110.
			star.appendBits(((1 << starCount) - 1) << (3 - starCount), 3);
			iconLabel.setText(star, 0);
		}

		setFocusable(true);
		setBounds(0, 0, GameApp.screenWidth, GameApp.screenHeight);
		state = 0;
		counter = 0;
	}

	public final void startFadeOut() {
		// Only once fully shown.
		if (state >= 2) {
			counter = 0;
			state = 1;
		}
	}

	@Override
	public final void onPress(int x, int y) {
		// Presses during a fade are ignored.
		if (state == 2)
			GameActivity.instance.showResults();
	}
}
