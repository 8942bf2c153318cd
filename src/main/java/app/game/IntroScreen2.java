/*
 * Shows a sequence of captioned messages, each with an icon, a title and a sound picked by a
 * per-line selection, and then returns control to the game HUD. start loads the lines and sets
 * phase 1. tick waits in phase 1, then in phase 2 advances to the next line and switches to phase
 * 4. render fades phase 4 in and then holds in phase 3, and phase 5 fades out back to phase 2 so
 * the next tick advances again. Running past the last line, or pressing the skip button, calls
 * finish.
 */
package app.game;

import mojo.Graphics;
import mojo.Font;
import mojo.Image;
import mojo.Unit;
import mojo.screen.LinesItem;
import mojo.ui.ImageWidget;
import mojo.ui.Widget;
import mojo.util.BorderRenderer;
import mojo.util.MathUtil;

public final class IntroScreen2 extends Widget
{
	/**
	 * This field is static, so every instance shares it. It is reloaded on each construction and
	 * indexed by the same selection values as iconIds and soundIds.
	 */
	private static String[] labels;
	private Font font;
	private String[] lines;
	private int index;
	private static final int[] iconIds =
	{
		52, 53, 54,
	};
	private static final int[] soundIds =
	{
		214, 220, 217
	};
	private int[] iconIndices;
	private int minInputTime;
	private int nextSoundTime;
	private Unit titleText;
	private Unit bodyText;
	private Image icon;
	private int originX;
	private int originY;
	private BorderRenderer frame;
	private BorderRenderer panel;
	private int stepStart;
	private ImageWidget skipButton;
	
	int phase;
	
	public IntroScreen2()
	{
		setFocusable(true);
		labels = LinesItem.getLines(169);
		
		this.font = MenuScreen2.textFont;
		this.bodyText = font.getGlyphs();
		this.titleText = font.getGlyphs();

		this.panel = new BorderRenderer();
		// The panel height is the line height plus 10, so one title line fits with padding.
		this.panel.setSize(158, font.getLineHeight() + 4 + 6);
		this.frame = new BorderRenderer();
		this.skipButton = new ImageWidget();
		skipButton.loadImage(29);
		skipButton.setFocusable(true);
		skipButton.addListener(this);
		
		setBounds(0, 0, GameApp.screenWidth, GameApp.screenHeight);
	}

	public final void start(int[] iconIndices, String[] lines)
	{
		this.iconIndices = iconIndices;
		this.lines = lines;
		this.index = -1;
		// tick leaves phase 1 after 20 frames, and onPress ignores input until 20 frames after
		// that.
		this.minInputTime = GameApp.frame + 20;
		// Starting 100 frames back makes the first line's delta larger than 20, so its sound plays
		// at once.
		this.nextSoundTime = GameApp.frame - 100;
		this.phase = 1;
		
		tick();
	}
	
	public final void finish()
	{
		skipButton.remove();
		
		// The HUD is restored only when remove reports true.
		if (remove())
		{
			GameActivity game = GameActivity.instance;
			game.phase = 1;
			game.setSlotsVisible(true);
			game.hudPanel.setVisible(true);
			game.quitButton.setEnabled(true);
			if (game.currentView != null)
				game.widgets.add(game.currentView);
			game.updatePlayButton();
			game.refreshSelection();
			// In episode 1, the current wave's label is shown as a message if it has one.
			if (game.episode == 1)
			{
				String strength = GameActivity.level.currentWave().label;
				if (strength != null)
					game.showMessage(strength);
			}
		}
	}

	@Override
	public final void onPress(int x, int y)
	{
		// Presses are ignored until 40 frames after start.
		if (GameApp.frame < minInputTime + 20)
			return;

		if (contains(x, y))
		{
			// Switching to phase 2 makes the next tick advance to the next line without a
			// fade-out.
			phase = 2;
		}
	}

	public final void layout()
	{
		skipButton.setBounds(GameApp.screenWidth - 94, GameApp.screenHeight - 88, 94, 88);

		int maxWidth = 450;
		int bodyHeight = bodyText.getHeight() + 16;
		int columnHeight = 168 + panel.height;
		// The height is the taller of the wrapped body text plus 16 and the icon column, which is
		// 168 plus the panel height.
		int maxHeight = Math.max(bodyHeight, columnHeight);

		// Centres a 168 px icon column next to the 450 px body frame. For example, a screen width
		// of 800 gives (800 - 618) / 2 = 91.
		originX = (GameApp.screenWidth - (maxWidth + 168)) / 2;
		originY = (GameApp.screenHeight - maxHeight) / 2;

		this.frame.setSize(450, maxHeight);
	}

	@Override
	public final void render()
	{
		if (phase == 1)
			return;
		
		int delta = GameApp.frame - stepStart;

		if (phase == 2)
			return;

		// Phase 3 is not in the switch, so it draws at full alpha 0xFF.
		int alpha = 0xFF;

		// phase 4 fades in, phase 5 fades out
		switch (phase)
		{
			case 4:
			{
				alpha = MathUtil.ramp(0, 0xBF, delta, 16);
				if (delta >= 16)
				{
					stepStart = GameApp.frame;
					phase = 3;
				}
				break;
			}
			case 5:
			{
				alpha = MathUtil.ramp(0xBF, 0, delta, 10);
				if (delta >= 10)
				{
					stepStart = GameApp.frame;
					phase = 2;
					return;
				}
				break;
			}
		}
		
		int colorLight = 0xDEDEDE;
		colorLight = Graphics.blendColor(colorLight, alpha, 0);
		
		int color = Graphics.alphaColor(alpha);
		// The shadow alpha is 208/255 of alpha, with black RGB. For example, alpha 0xBF (191)
		// gives 208 * 191 / 255 = 155.
		int shadowAlpha = 208 * alpha / 255;
		int bgColor = shadowAlpha << 24;
		
		int posX = originX;
		int posY = originY;
		
		icon.setColor(color);
		// The icon sits 158 px below originY, the title panel 10 px below the icon, and the dark
		// fill is inset 3 px inside the panel.
		posY += 158;
		icon.setPositionAligned(posX, posY, 9);
		posY += 10;
		panel.color = color;
		panel.draw(posX, posY, 5);
		posY += 3;
		Graphics.fillRect(bgColor, posX + 3, posY, 152.0F, panel.height - 6);
		
		titleText.setColor(colorLight);
		titleText.setPositionAligned(posX + 79, posY + 2, 20);

		posX += 168;
		frame.color = color;
		frame.draw(posX, originY, 0);
		// The fill is 444 px wide, which is the 450 px frame minus a 3 px inset on each side.
		Graphics.fillRect(bgColor, posX + 3, originY + 3, 444.0F, frame.height - 6);

		posY = originY + frame.height / 2;

		bodyText.setColor(colorLight);
		bodyText.setPositionAligned(posX + 225, posY, 48);
	}
	
	@Override
	public final void handleEvent(int type, Object source, Object arg)
	{
		if (source == skipButton)
		{
			GameActivity.playClick();
			finish();
		}
	}
	
	@Override
	public final void tick()
	{
		if(phase == 1)
		{
			if (GameApp.frame < minInputTime)
				return;

			phase = 2;
			GameActivity.instance.addRenderable(skipButton);
		}
		
		if (phase != 2)
			return;

		index++;
		if (index >= lines.length)
		{
			finish();
			return;
		}

		String wrapped = font.wrap(450 - 16, lines[index]);
		bodyText.setText(wrapped, 16);
		stepStart = GameApp.frame;
		phase = 4;
		
		// iconIndices must run parallel to lines, and each value must be 0..2 to index iconIds,
		// soundIds and labels.
		int selection = iconIndices[index];
		icon = Image.get(iconIds[selection]);
		titleText.setText(labels[selection], 0);

		int delta = GameApp.frame - nextSoundTime;
		// Sounds are spaced at least 21 frames apart, so quickly skipped lines stay silent.
		if (delta > 20)
		{
			nextSoundTime = GameApp.frame;
			RenderCache.randomEffect(soundIds[selection], 3);
		}

		// The layout is redone for each line because the wrapped body height changes the frame
		// size.
		layout();
	}
}
