package app.game;

import mojo.DataReader;
import mojo.Font;
import mojo.GlRenderer;
import mojo.Graphics;
import mojo.PoolableNode;
import mojo.Unit;
import mojo.geom.Sampler;
import mojo.util.MathUtil;

/**
 * The shooter keeps running as a background layer; init2 must run after readFrom, since it walks
 * the whole targets array that readFrom allocates.
 */
public final class ShooterScene extends BackgroundLayer {

	/** True while the shooter is running — gates target updates, drawing and {@link #playPulse}. */
	boolean active;
	/** Number of active targets in {@link #targets}. */
	int count;
	/** Label drawn at the top of the screen while active. */
	Unit titleLabel;
	/** Label drawn near the bottom of the screen while active. */
	Unit subtitleLabel;
	/** Targets sitting in the background. */
	Target[] targets;
	private int frame;
	/** Drives the second background offset. */
	private Sampler bgFrames;
	/** Drives the background tint colour. */
	private Sampler iconFrames;
	/** Drives the first background offset. */
	private Sampler frameSet;
	private int lastX;
	private int tick;
	private int originX;
	private int originY;

	@Override
	public final void scroll() {
		// Each call advances frame by one and adds the sampled steps to the two background
		// offsets; the modulo keeps each offset below its wrap size.
		frame++;
		int dx = frameSet.sampleWrapped(frame)[0];
		offsetY = (offsetY + dx) % wrapWidth;

		int[] vec = bgFrames.sampleWrapped(frame);
		int du = vec[0];
		prevOffsetX = (prevOffsetX + du) % wrapHeight;

		// Targets move only while active; draw() skips them otherwise too.
		if (active) {
			for (int i = 0; i < count; i++) {
				Target t = targets[i];
				t.update();
			}
		}
	}

	@Override
	public final void readFrom(DataReader rs) {
		originX = rs.readInt();
		originY = rs.readInt();
		int count = rs.readInt();
		targets = new Target[count];
		for (int i = 0; i < count; i++) {
			Target tgt = new Target();
			tgt.readFrom(rs);
			targets[i] = tgt;
		}
	}

	@Override
	public final void draw() {
		super.draw();

		// Full-screen quad tinted by the current keyframe colour.
		int[] triple = iconFrames.sampleWrapped(frame);
		// Sampler channels are 16.16 with 1.0 = 65536, so 65536 maps to 255 and 32768 to 127.
		int r = triple[0] * 255 >> 16;
		int g = triple[1] * 255 >> 16;
		int b = triple[2] * 255 >> 16;
		int tint = 0xFF000000 | (r << 16) | (g << 8) | b;
		// The blend mode changes only for the tint quad and is set back to 3 before targets and
		// labels draw.
		GlRenderer.setBlendMode(4);
		Graphics.fillRect(tint, 0f, 0f, GameApp.screenWidth,
				GameApp.screenHeight);
		GlRenderer.setBlendMode(3);
		if (active) {
			for (int i = 0; i < count; i++) {
				Target t = targets[i];
				int age = GameApp.elapsedTime - t.dropOffset;
				// The path index is the time since dropOffset times scrollSpeed (16.16). The
				// product is taken in long so large ages cannot overflow int. Example: age 100 at
				// speed 0x18000 (1.5) gives index 150.
				int idx = (int) (((long) age) * t.scrollSpeed >> 16);
				int[] wb = t.frames.sampleWrapped(idx);
				int wx = t.posX + wb[0];
				int wy = t.posY + wb[1];
				t.mover.setPosition(wx, wy);
				t.mover.render();
			}

			// The labels fade in shortly after the last shot.
			int bril = MathUtil.ramp(255, 0, Math.max(GameApp.elapsedTime - lastX - 80, 0), 30);
			if (bril > 0) {
				int col = Graphics.alphaColor(bril);
				titleLabel.setColor(col);
				titleLabel.setPositionAligned(GameApp.screenWidth / 2, 20f, 20);
				subtitleLabel.setColor(col);
				subtitleLabel.setPositionAligned(GameApp.screenWidth / 2, GameApp.screenHeight - 40, 24);
			}
		}
	}

	public final void init2() {
		super.setup(originX, originY, true);

		frameSet = (Sampler) PoolableNode.pool[10];
		bgFrames = (Sampler) PoolableNode.pool[11];
		iconFrames = (Sampler) PoolableNode.pool[8];

		// Place the targets at random inside the middle band of the
		// screen; each gets a random path sampler.
		int minX = GameApp.screenWidth * 15 / 100;
		// On a 1280-wide screen, x spans 192 to 896.
		int maxX = GameApp.screenWidth * 70 / 100;
		int minY = GameApp.screenHeight * 8 / 100;
		int maxY = GameApp.screenHeight * 80 / 100;
		for (int i = 0; i < targets.length; i++) {
			int id = 13 + (MathUtil.random() % 6);
			Sampler unit = (Sampler) PoolableNode.pool[id];

			int wx = MathUtil.randomRange(minX, maxX);
			int wy = MathUtil.randomRange(minY, maxY);
			if (i < 2) {
				// The first two targets start at the centre of the band.
				wx = (maxX + minX) / 2;
				wy = (maxY + minY) / 2;
			}
			// Stagger the start of each target's path.
			int stagger = (MathUtil.random() % 11) * 30;
			int sy = GameApp.elapsedTime - stagger;
			setupTarget(targets[i], wx, wy, sy, unit);
		}

		// -160 puts the label ramp past its 30-unit span from the first frame, as if the last
		// pulse were long ago.
		lastX = -160;
		Font srcA = Font.getFont(2);
		titleLabel = srcA.getGlyphs();
		Font srcB = MenuScreen2.bodyFont;
		subtitleLabel = srcB.getGlyphs();
	}

	/** Restarts the label fade-in and plays a shot effect. */
	public final void playPulse() {
		if (!active) return;
		lastX = GameApp.elapsedTime;

		// Successive pulses alternate between effects 196 and 197.
		int id = 196 + (tick++ & 1);
		RenderCache.getEffect(id);
	}

	private static void setupTarget(Target d, int wx, int wy, int sy, Sampler unit) {
		// The base position is 16.16; draw() adds the path sampler's offset to it.
		d.posX = wx << 16;
		d.posY = wy << 16;
		d.dropOffset = sy;
		d.frames = unit;
		// This needs type from readFrom. Example: speedFactor 3 and type.speed 50 give 3 * 20 * 50
		// / 100 = 30.
		d.scrollSpeed = d.speedFactor * 20 * d.type.baseSpeed / 100;
		d.idleFrames = d.type.animIds;
		d.mover.setFrameSet(d.type.animIds[0]);
		d.update();
	}
}
