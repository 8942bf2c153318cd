package app.game;

import mojo.Graphics;
import mojo.PoolableNode;
import mojo.geom.Sampler;
import mojo.screen.Screen;
import mojo.ui.StackPanel;
import mojo.ui.Label;

public final class HudOverlay extends StackPanel {

	private Label bar;
	int rowHeight;

	@Override
	public final void tick() {
		if (bar != null) {
			int color = 0xFFFFFFFF;
			if (Screen.active && visible) {
				Sampler s = (Sampler) PoolableNode.pool[9];
				// The sampler's first channel is 16.16. Scaled to 0..255, it pulses the bar alpha
				// over the sampler's frames while focus is shown.
				int alpha = s.sample(GameApp.elapsedTime % s.maxKey)[0] * 255 >> 16;
				color = (alpha << 24) | 0x00FFCC47;
			}
			bar.color = Graphics.makeColor(color, 0);
		}
		super.tick();
	}

	@Override
	public final void onStart() {
		super.onStart();
		// bar and rowHeight are set only when child 0 is a Label; otherwise update leaves the
		// colour alone.
		if (getChild(0) instanceof Label) {
			bar = (Label) getChild(0);
			rowHeight = bar.getGlyphs().height;
		}
	}

}
