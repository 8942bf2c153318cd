package app.game;

import mojo.Graphics;
import mojo.PoolableNode;
import mojo.geom.Sampler;
import mojo.screen.Screen;
import mojo.ui.StackPanel;
import mojo.ui.Label;

public final class HudOverlay extends StackPanel {

	private Label label;
	int rowHeight;

	@Override
	public final void tick() {
		if (label != null) {
			int color = 0xFFFFFFFF;
			if (Screen.active && visible) {
				Sampler s = (Sampler) PoolableNode.pool[9];
				// The sampler's first channel is 16.16. Scaled to 0..255, it pulses the label alpha
				// over the sampler's frames while focus is shown.
				int alpha = s.sample(GameApp.elapsedTime % s.maxKey)[0] * 255 >> 16;
				color = (alpha << 24) | 0x00FFCC47;
			}
			label.color = Graphics.makeColor(color, 0);
		}
		super.tick();
	}

	@Override
	public final void onStart() {
		super.onStart();
		// label and rowHeight are set only when child 0 is a Label; otherwise tick leaves the
		// colour alone.
		if (getChild(0) instanceof Label) {
			label = (Label) getChild(0);
			rowHeight = label.getGlyphs().height;
		}
	}

}
