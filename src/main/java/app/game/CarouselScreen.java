package app.game;

import mojo.ArrayUtils;
import mojo.GlRenderer;
import mojo.Image;
import mojo.Manifest;
import mojo.NativeBridge;
import mojo.Unit;
import mojo.geom.Transform;
import mojo.screen.Screen;
import mojo.ui.WidgetGroup;
import mojo.util.MathUtil;

public class CarouselScreen extends Screen {

	// ---- Offsets within one CURVE_TABLE row ----
	private static final int	IDX_X		= 0;
	private static final int	IDX_Y		= 1;
	private static final int	IDX_ANGLE	= 2;
	private static final int	IDX_SCALE	= 3;
	private static final int	IDX_ALPHA	= 4;
	private static final int	IDX_ALPHA_REFLECTION		= 5;

	/** One row per slot: x, y, angle (degrees), scale (%), alpha, reflection alpha. */
	private static final int[] CURVE_TABLE = {
			-400, -80, 100, 50, 100, 33,
			-280, -40, 75, 60, 180, 60,
			0, 0, 0, 100, 255, 65,
			280, -40, -75, 60, 180, 60,
			400, -80, -100, 50, 100, 33,
	};

	/**
	 * Shared by all instances; drawItem resets it before each of its two draws. Row 2 of
	 * CURVE_TABLE is the centre slot, and rows 0-1 and 3-4 are the two slots on each side.
	 */
	private static Transform matrix = new Transform();

	/** Drag distance in pixels before a press counts as a swipe */
	private int swipeThreshold;
	/** Set when the screen is shown; gates {@link #update} */
	private boolean shown;
	/** Number of images still to be loaded */
	private int pendingLoads;
	/** Last scroll input time */
	private int lastInputTime;
	/** Scroll distance accumulated since the last step */
	private int accumulatedDrag;
	/** Scroll position the carousel moves towards, 16.16 fixed point */
	private int scrollPos;

	/** Heading text at the top of the screen */
	private Unit titleText;
	private int dragStartX;
	private int dragStartY;
	private int dragStartScroll;

	protected int[] itemIds;
	protected Image[] images;
	protected int[] alphas;
	protected String[] labels;
	protected String[] values;
	/** Smoothed scroll position that follows {@link #scrollPos}. */
	int easedScroll;
	/** Baseline Y of the carousel items */
	protected int baselineY = 360;
	/** Label of the centred item */
	protected Unit itemText;
	/** Value text of the centred item */
	protected Unit valueText;
	/** Whether the current press has turned into a swipe. */
	protected boolean moved;
	/** Last value tracked to detect centered item changes. */
	private int lastIndex = -1;
	/** Overall selector alpha */
	int alpha = 255;

	/** Temporary matrix */
	private final Transform tmpMatrix = new Transform();

	/** World-to-view transform (updated when view resizes) */
	private final Transform viewMatrix = new Transform();

	/**
	 * Draws a single carousel item and its reflection.
	 *
	 * @param i      image index
	 * @param centerX screen center X
	 * @param y      base Y position
	 * @param slotOffset 16.16 position along the curve table
	 */
	private void drawItem(int i, int centerX, int y, int slotOffset) {
		Image image = images[i];
		if (image == null) {
			return;
		}

		int itemAlpha = alphas[i];

		// slotOffset runs from 0 to 4 << 16 (262144); drawScene() adds two slots so the centred item
		// lands on row 2. Example: with easedScroll at 3.25 slots, item 3 gets 1.75 and blends
		// rows 1 and 2 at frac 0.75.
		int slotLow = slotOffset >> 16; // floor of slotOffset / 65536
		int slotHigh = Math.min(slotLow + 1, 4); // clamp to the last table row
		int lowBase = slotLow * 6;
		int highBase = slotHigh * 6;
		int frac = slotOffset & 0xFFFF; // fraction of slotOffset

		int offsetX = centerX + MathUtil.lerp(
				CURVE_TABLE[lowBase + IDX_X], CURVE_TABLE[highBase + IDX_X],
				frac);

		int offsetY = y + MathUtil.lerp(
				CURVE_TABLE[lowBase + IDX_Y], CURVE_TABLE[highBase + IDX_Y],
				frac);

		// Example: 75 degrees gives 85786, about 1.31 radians.
		int angle = MathUtil.lerp(
				CURVE_TABLE[lowBase + IDX_ANGLE], CURVE_TABLE[highBase + IDX_ANGLE],
				frac) * 205888 / 180; // 205888 = pi in 16.16 fixed point

		// Example: 60% gives 39321.
		int scale = MathUtil.lerp(
				CURVE_TABLE[lowBase + IDX_SCALE], CURVE_TABLE[highBase + IDX_SCALE],
				frac) * 65536 / 100; // 65536 = 1.0 in 16.16 fixed point

		int alphaMain = MathUtil.lerp(
				CURVE_TABLE[lowBase + IDX_ALPHA], CURVE_TABLE[highBase + IDX_ALPHA],
				frac);
		int alphaReflection = MathUtil.lerp(
				CURVE_TABLE[lowBase + IDX_ALPHA_REFLECTION],
				CURVE_TABLE[highBase + IDX_ALPHA_REFLECTION], frac);

		// Per-item alpha scales the table alpha. alphas default to 255, which leaves the table
		// value unchanged.
		alphaMain = alphaMain * itemAlpha / 255;
		alphaReflection = itemAlpha * alphaReflection / 255;

		// The origin moves to the bottom centre of the image, so the reflection mirrors about the
		// item's base line.
		int hw = -image.getWidth() / 2;
		int hh = -image.getHeight();

		matrix.reset();
		matrix.setAngle(angle);
		matrix.setTranslation(offsetX << 16, offsetY << 16);
		matrix.scale(scale, scale, scale);
		matrix.translate(hw << 16, hh << 16, 0);
		image.setColor(shade(alphaMain));
		image.draw(matrix);

		// Draw reflection (flipped vertically)
		matrix.reset();
		matrix.setAngle(angle);
		matrix.setTranslation(offsetX << 16, offsetY << 16);
		// A negative Y scale flips the image about the same base point.
		matrix.scale(scale, -scale, scale);
		matrix.translate(hw << 16, hh << 16, 0);
		image.setColor(shade(alphaReflection));
		image.draw(matrix);
	}

	/**
	 * Advances the scroll position by {@code delta} slots, clamped to stay
	 * within the image list.
	 */
	private void scrollBy(int delta) {
		// Example: 5 images give maxPos 0x40000, so scrollPos stays within slots 0 to 4.
		int maxPos = (images.length - 1) << 16;
		scrollPos = MathUtil.clamp(scrollPos + delta * 65536, 0, maxPos);
	}

	private int shade(int color) {
		// Builds a grey of level color with the screen alpha. Example: color 180 (0xB4) at alpha
		// 255 gives 0xFFB4B4B4. color must stay within 0..255, or its bits spill into the other
		// channels.
		return color | (alpha << 24 | color << 16 | color << 8);
	}

	private void applyProjection() {
		int width = NativeBridge.screenWidth << 16;
		int height = NativeBridge.screenHeight << 16;

		viewMatrix.setPerspective(width / 4, height / 4, height / 2, height / 2 * 3);
		tmpMatrix.reset();
		tmpMatrix.flipY();
		tmpMatrix.translate(-width / 2, -height / 2, -height / 2 * 2);
		viewMatrix.multiply(viewMatrix, tmpMatrix);
		GlRenderer.setViewTransform(viewMatrix);
	}

	@Override
	public void onShow() {
		super.onShow();
		// The projection follows the current screen size; onResize reapplies it too.
		this.applyProjection();
		setScroll(scrollPos >> 16);
		shown = false;

		int count = this.images.length;
		// Only slots within two of the rounded centre load here. pendingLoads counts the rest,
		// which update() loads one per call.
		int pos = (easedScroll + 32768) >> 16;
		int begIndex = Math.max(pos - 2, 0);
		int endIndex = Math.min(pos + 2, count - 1);

		for (int i = begIndex; i <= endIndex; i++) {
			this.images[i] = ArrayUtils.loadImage(Manifest.imagePaths[this.itemIds[i]]);
		}
		pendingLoads = count - (endIndex - begIndex + 1);
	}

	@Override
	public final void onResize(int x, int y) {
		super.onResize(x, y);
		this.applyProjection();
	}

	/**
	 * Binds a single row — image id, label and value text.
	 */
	protected final void setItem(int index, int imageId, String label, String value) {
		this.itemIds[index] = imageId;
		this.labels[index] = label;
		this.values[index] = MenuScreen2.headingFont.wrap(960, value);
	}

	protected final void setTitleText(String text, int color) {
		titleText.setText(text, 0);
		titleText.setColor(color);
	}

	@Override
	public final void buildContent(WidgetGroup screenNode) {
	}

	@Override
	public void onHide() {
		NativeBridge.app.clearCache();

		int length = this.images.length;
		for (int i = 0; i < length; i++) {
			if (this.images[i] != null) {
				this.images[i].dispose();
				this.images[i] = null;
			}
		}
	}

	@Override
	public void onKey(int key) {
		if (pendingLoads > 0) {
			// Don't process any keys while images are loading.
			return;
		}

		switch (key) {
		// Key 5 steps left and key 6 steps right; taps beside the centre item reuse them.
		case 5:
			if (scrollPos > 0) {
				NativeBridge.app.playClick();
				this.scrollBy(-1);
			}
			break;
		case 6: {
			if ((scrollPos >> 16) < this.images.length - 1) {
				NativeBridge.app.playClick();
				this.scrollBy(1);
			}
		}
			break;
		case 15:
		case 7: {
			boolean moving;
			// Select fires only when the press did not become a swipe and the eased scroll has
			// reached scrollPos.
			if (moved || scrollPos != easedScroll) {
				// Activated while still moving
				moving = true;
			} else {
				moving = false;
			}

			if (!moving) {
				onCommand(2);
			}
		}
			break;
		}
	}

	@Override
	public void onPress(int x, int y) {
		if (pendingLoads <= 0 && !isOverlayShown()) {
			// Presses in the bottom 128 px, presses while loading and presses under an overlay go
			// to the base screen. dragStartScroll holds easedScroll (16.16) at press time; -1 marks
			// a press the carousel does not own.
			if (y <= NativeBridge.screenHeight - 128) {
				this.dragStartX = x;
				this.dragStartY = y;
				this.moved = false;
				this.dragStartScroll = this.easedScroll;
				return;
			}
		}

		this.dragStartScroll = -1;
		super.onPress(x, y);
	}

	@Override
	public void buildButtons(WidgetGroup buttonPanel) {
		this.addDefaultButton(buttonPanel);
		this.addCaptionButton(buttonPanel, 2, null, Image.get(34));
	}

	@Override
	public void onDrag(int x, int y) {
		if (this.dragStartScroll == -1) {
			return;
		}

		// Dragging left increases the scroll. 400 px move one slot, so dx 200 gives 32768, half a
		// slot.
		int dx = this.dragStartX - x;
		if (!this.moved && Math.abs(dx) > this.swipeThreshold) {
			this.moved = true;
		}

		int offset = dx * 65536 / 400; // Convert pixel distance to slot position offset

		this.scrollPos = MathUtil.clamp(this.dragStartScroll + offset, 0, (this.images.length - 1) << 16);
	}

	protected void select(int index) {
		itemText.setText(this.labels[index], 16);

		this.valueText.setText(this.values[index], 16);
	}

	@Override
	public void onRelease(int x, int y) {
		if (this.dragStartScroll == -1) {
			super.onRelease(x, y);
			return;
		}

		// Applies the final pointer position before snapping.
		this.onDrag(x, y);
		// Example: 2.6 slots (170394) rounds to 3 << 16.
		this.scrollPos = (this.scrollPos + 32768) >> 16 << 16; // Snap to nearest integer

		if (!this.moved) {
			// For a tap, hitting the centre image selects it, and hitting the bands on either side
			// scrolls one slot. Each band is as wide as the margin beside the centre image.
			int centerSlot = (this.easedScroll + 32768) >> 16;
			Image targetImage = this.images[centerSlot];

			int imgWidth = targetImage.getWidth();
			int imgHeight = targetImage.getHeight();
			int ox = (NativeBridge.screenWidth - imgWidth) / 2;
			int oy = this.baselineY - imgHeight;

			int region;

			if (RenderCache.inRect(x, y, ox, oy, imgWidth, imgHeight)) {
				// Middle item
				region = 0;
			} else if (RenderCache.inRect(x, y, 0, oy, ox, imgHeight)) {
				// Left of center
				region = 1;
			} else if (RenderCache.inRect(x, y, NativeBridge.screenWidth - ox, oy, ox, imgHeight)) {
				// Right of center
				region = 2;
			} else {
				region = -1;
			}

			if (region == 0) {
				this.onCommand(2);
			} else if (region == 1) {
				this.onKey(5); // Scroll left
			} else if (region == 2) {
				this.onKey(6); // Scroll right
			}
		}

		this.dragStartScroll = -1;
		this.moved = false;
	}

	@Override
	public void createPanel() {
		super.createPanel();
		this.dragStartScroll = -1;
		// Swipe threshold grows with the screen density.
		this.swipeThreshold = MathUtil.ramp(4, 8, MathUtil.clamp((int) ArrayUtils.getDensity(), 100, 250) - 100, 150);
		this.itemText = MenuScreen2.headingFont.getGlyphs();
		this.valueText = MenuScreen2.bodyFont.getGlyphs();
		this.titleText = MenuScreen2.labelFont.getGlyphs();
	}

	/**
	 * Called when the centred item is chosen.
	 */
	protected void onItemSelected(int index) {
	}

	/**
	 * Marks the screen as shown, which enables {@link #update}.
	 */
	@Override
	public final void onShown() {
		shown = true;
	}

	/**
	 * Steps one slot once enough scroll input has accumulated in quick
	 * succession.
	 */
	@Override
	public final void onScroll(int dx, int dy) {
		// Events more than 3 time units apart restart the accumulation; the step direction follows
		// the latest dx.
		if (NativeBridge.time - lastInputTime < 3) {
			accumulatedDrag += dx;
			if (Math.abs(accumulatedDrag) > 300) {
				accumulatedDrag = 0;
				this.scrollBy(dx < 0 ? -1 : 1);
			}
		} else {
			accumulatedDrag = 0;
		}
		lastInputTime = NativeBridge.time;
	}

	@Override
	public void drawScene() {
		GlRenderer.setBlendMode(0);
		titleText.setPositionAligned(NativeBridge.screenWidth / 2, 16.0F, 20);
		int centerX = NativeBridge.screenWidth / 2;
		int y = this.baselineY;
		int length = this.images.length;
		// center is easedScroll rounded to the nearest slot. The side items draw first, so the
		// centre item is drawn last, on top.
		int center = (this.easedScroll + 32768) >> 16;

		// Items left of the centre, farthest first
		for (int i = Math.max(center - 2, 0); i < center; i++) {
			int offset = (i << 16) + 131072 - this.easedScroll;
			// Offsets below 0 or above 4 slots fall outside CURVE_TABLE and are skipped.
			if (offset >= 0) {
				this.drawItem(i, centerX, y, offset);
			}
		}
		length--;
		// Items right of the centre, farthest first
		for (int i = Math.min(center + 2, length); i > center; i--) {
			int offset = (i << 16) + 131072 - this.easedScroll;
			if (offset <= 262144) {
				this.drawItem(i, centerX, y, offset);
			}
		}
		this.drawItem(center, centerX, y, (center << 16) + 131072 - this.easedScroll);

		int textX = NativeBridge.screenWidth / 2;
		y += 50;
		float fx = textX;
		this.itemText.setPositionAligned(fx, y, 20);
		int valueY = y + (this.itemText.getHeight() + 50);
		this.valueText.setPositionAligned(fx, valueY, 20);
	}

	/**
	 * Loads one pending image per call; once all are loaded, eases the
	 * scroll towards its target and updates the centred item's text.
	 */
	@Override
	public final void update() {
		if (!shown) {
			return;
		}

		// Images load in index order, one per tick; key and press input waits until all are in.
		if (this.pendingLoads != 0) {
			int length = this.images.length;
			for (int i = 0; i < length; i++) {
				if (this.images[i] == null) {
					this.images[i] = ArrayUtils.loadImage(Manifest.imagePaths[this.itemIds[i]]);
					this.pendingLoads--;
					break;
				}
			}
		} else {
			// Easing moves easedScroll at most 8192 (1/8 slot) per tick, so a one-slot step takes
			// 8 ticks.
			easedScroll = MathUtil.clamp(scrollPos - easedScroll, -8192, 8192) + easedScroll;

			int focused = (easedScroll + 32768) >> 16;
			// lastIndex starts at -1, so the first settled tick always fills the item texts.
			if (this.lastIndex != focused) {
				this.lastIndex = focused;
				this.select(focused);
			}
			GlRenderer.invalidate();
		}
	}

	/**
	 * Allocates the per-row arrays consumed by {@link #setItem} and
	 * the renderer; pass the row count.
	 */
	protected final void allocate(int rowCount) {
		this.itemIds = new int[rowCount];
		this.alphas = new int[rowCount];
		this.images = new Image[rowCount];
		this.labels = new String[rowCount];
		this.values = new String[rowCount];

		for (int i = 0; i < rowCount; i++) {
			// The default 255 leaves the curve alpha unchanged in drawItem.
			this.alphas[i] = 255;
		}
	}

	@Override
	public void handleEvent(int type, Object source, Object data) {
		if (source == overlay) {
			this.hideOverlay();
		} else {
			super.handleEvent(type, source, data);
		}
	}

	/**
	 * Jump directly to the given row without animation.
	 */
	public final void setScroll(int itemIndex) {
		this.easedScroll = itemIndex << 16;
		this.scrollPos = this.easedScroll;

		// itemText exists only after createPanel; earlier calls skip the text update.
		if (this.itemText != null) {
			this.select(itemIndex);
		}
	}

	@Override
	public final void onCommand(int id) {
		switch (id) {
		case 1:
			this.goBack();
			break;
		case 2:
			// Rounds the eased position to the nearest slot.
			this.onItemSelected((this.easedScroll + 0x8000) >> 16);
			break;
		}
	}
}
