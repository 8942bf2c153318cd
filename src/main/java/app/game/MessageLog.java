/*
 * Keeps a ring of five text slots drawn upward from the widget's bottom edge, newest lowest. show
 * fills the slot at writeIndex, and advance stamps its time and moves writeIndex on. render moves
 * readIndex past lines older than LIFETIME, then draws the rest. Because equal indices mean empty,
 * at most four lines are held, and the next write drops the oldest.
 */
package app.game;

import mojo.Font;
import mojo.Graphics;
import mojo.Unit;
import mojo.ui.Widget;
import mojo.util.MathUtil;

/** Short list of fading text lines, newest at the bottom. */
public final class MessageLog extends Widget {

	private static final int CAPACITY = 5;
	private static final int LIFETIME = 100;
	int writeIndex;
	private int readIndex;
	private int[] timestamps;
	Unit[] lines;
	private int lineHeight;

	public MessageLog() {
		timestamps = new int[CAPACITY];
		Font f = MenuScreen2.bodyFont;
		lines = new Unit[CAPACITY];
		for (int i = 0; i < CAPACITY; i++) {
			lines[i] = f.getGlyphs();
		}
		this.lineHeight = f.getLineHeight();
	}

	@Override
	public final void render() {
		int r = readIndex;
		if (r == writeIndex) {
			return;
		}

		while (r != writeIndex) {
			if (GameApp.elapsedTime - timestamps[r] < LIFETIME) {
				break;
			}
			r = (r + 1) % CAPACITY;
		}
		readIndex = r;
		if (r == writeIndex) {
			return;
		}

		short x = this.x;
		int y = this.y + this.height;
		int count = (writeIndex - readIndex + CAPACITY) % CAPACITY;
		for (int i = count - 1; i >= 0; i--) {
			int slot = (readIndex + i) % CAPACITY;
			Unit line = lines[slot];
			// The ramp input stays 0 until a line is 70 ticks old and reaches 30 at LIFETIME.
			int alpha = MathUtil.ramp(255, 0, Math.max(GameApp.elapsedTime - timestamps[slot] - (LIFETIME - 30), 0), 30);
			line.setColor(Graphics.alphaColor(alpha));
			line.setPositionAligned(x, y, 24);
			y -= lineHeight;
		}
	}

	public final void show(String text) {
		lines[writeIndex].setText(text, 0);
		advance();
	}

	/**
	 * The texts stay in their blocks; later show calls overwrite them.
	 */
	public final void clear() {
		readIndex = 0;
		writeIndex = 0;
	}

	final void advance() {
		timestamps[writeIndex] = GameApp.elapsedTime;
		writeIndex = (writeIndex + 1) % CAPACITY;
		int r = readIndex;
		if (r == writeIndex) {
			r = (r + 1) % CAPACITY;
			readIndex = r;
		}
	}

}
