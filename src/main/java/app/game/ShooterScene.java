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
	private Sampler tileDrift;
	/** Drives the background tint colour. */
	private Sampler tintCurve;
	/** Drives the first background offset. */
	private Sampler texBDrift;
	private int lastPulse;
	private int pulseCount;
	private int textureA;
	private int textureB;

	@Override
	public final void scroll() {
		// Each call advances frame by one and adds the sampled steps to the two background
		// offsets; the modulo keeps each offset below its wrap size.
		frame++;
		int dx = texBDrift.sampleWrapped(frame)[0];
		texBOffsetX = (texBOffsetX + dx) % wrapWidth;

		int du = tileDrift.sampleWrapped(frame)[0];
		tileOffsetX = (tileOffsetX + du) % tileWrapWidth;

		// Targets move only while active; draw() skips them otherwise too.
		if (active) {
			for (int i = 0; i < count; i++) {
				targets[i].update();
			}
		}
	}

	@Override
	public final void readFrom(DataReader reader) {
		textureA = reader.readInt();
		textureB = reader.readInt();
		int count = reader.readInt();
		targets = new Target[count];
		for (int i = 0; i < count; i++) {
			Target tgt = new Target();
			tgt.readFrom(reader);
			targets[i] = tgt;
		}
	}

	@Override
	public final void draw() {
		super.draw();

		// Full-screen quad tinted by the current keyframe colour.
		int[] triple = tintCurve.sampleWrapped(frame);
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
				int age = GameApp.elapsedTime - t.pathStart;
				// The path index is the time since pathStart times scrollSpeed (16.16). The
				// product is taken in long so large ages cannot overflow int. Example: age 100 at
				// speed 0x18000 (1.5) gives index 150.
				int idx = (int) (((long) age) * t.scrollSpeed >> 16);
				int[] offset = t.path.sampleWrapped(idx);
				int wx = t.posX + offset[0];
				int wy = t.posY + offset[1];
				t.mover.setPosition(wx, wy);
				t.mover.render();
			}

			// The labels fade in shortly after the last shot.
			int bril = MathUtil.ramp(255, 0, Math.max(GameApp.elapsedTime - lastPulse - 80, 0), 30);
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
		super.setup(textureA, textureB, true);

		texBDrift = (Sampler) PoolableNode.pool[10];
		tileDrift = (Sampler) PoolableNode.pool[11];
		tintCurve = (Sampler) PoolableNode.pool[8];

		// Place the targets at random inside the middle band of the
		// screen; each gets a random path sampler.
		int minX = GameApp.screenWidth * 15 / 100;
		// On a 1280-wide screen, x spans 192 to 896.
		int maxX = GameApp.screenWidth * 70 / 100;
		int minY = GameApp.screenHeight * 8 / 100;
		int maxY = GameApp.screenHeight * 80 / 100;
		for (int i = 0; i < targets.length; i++) {
			int id = 13 + (MathUtil.random() % 6);
			Sampler path = (Sampler) PoolableNode.pool[id];

			int wx = MathUtil.randomRange(minX, maxX);
			int wy = MathUtil.randomRange(minY, maxY);
			if (i < 2) {
				// The first two targets start at the centre of the band.
				wx = (maxX + minX) / 2;
				wy = (maxY + minY) / 2;
			}
			// Stagger the start of each target's path.
			int stagger = (MathUtil.random() % 11) * 30;
			int startTime = GameApp.elapsedTime - stagger;
			setupTarget(targets[i], wx, wy, startTime, path);
		}

		// -160 puts the label ramp past its 30-unit span from the first frame, as if the last
		// pulse were long ago.
		lastPulse = -160;
		titleLabel = Font.getFont(2).getGlyphs();
		subtitleLabel = MenuScreen2.bodyFont.getGlyphs();
	}

	/** Restarts the label fade-in and plays a shot effect. */
	public final void playPulse() {
		if (!active) return;
		lastPulse = GameApp.elapsedTime;

		// Successive pulses alternate between effects 196 and 197.
		int id = 196 + (pulseCount++ & 1);
		RenderCache.getEffect(id);
	}

	private static void setupTarget(Target target, int wx, int wy, int startTime, Sampler path) {
		// The base position is 16.16; draw() adds the path sampler's offset to it.
		target.posX = wx << 16;
		target.posY = wy << 16;
		target.pathStart = startTime;
		target.path = path;
		// This needs type from readFrom. Example: speedFactor 3 and type.speed 50 give 3 * 20 * 50
		// / 100 = 30.
		target.scrollSpeed = target.speedFactor * 20 * target.type.baseSpeed / 100;
		target.idleFrames = target.type.animIds;
		target.mover.setFrameSet(target.type.animIds[0]);
		target.update();
	}
}
