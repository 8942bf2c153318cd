/*
 * Draws a HUD bar made of a background canvas stretched to the screen width and a row of five
 * ValueLabel fields. Each label is prefixed by a symbol character, and the row is centred from
 * widths measured on sample strings. layout must run before render, because render depends on the
 * transform and label bounds it sets. Each setter compares against the label's stored value and
 * rebuilds the text only on change. Because ValueLabel starts at -1, a first call passing -1 does
 * nothing.
 */
package app.game;

import mojo.Font;
import mojo.TextFormat;
import mojo.Image;
import mojo.TextBuilder;
import mojo.geom.FixedMatrix;
import mojo.ui.WidgetGroup;

public final class StatusBar extends WidgetGroup
{
	Image canvas;
	private FixedMatrix transform = new FixedMatrix();
	ValueLabel starRow = new ValueLabel();
	ValueLabel atSignRow = new ValueLabel();
	ValueLabel dollarRow = new ValueLabel();
	ValueLabel hashRow = new ValueLabel();
	ValueLabel caretRow = new ValueLabel();

	public final void layout()
	{
		// 16.16 horizontal scale that stretches the canvas to the screen width
		int scale = GameApp.screenWidth << 16;
		// For example, a screen width of 800 and a canvas width of 400 give 131072, which is 2.0
		// in 16.16.
		scale /= canvas.getWidth();
		transform.scaleX = scale;
		transform.skewY = 0;
		transform.skewX = 0;
		transform.scaleY = 0x10000;

		Font textSample = Font.getFont(2);
		
		// Sample strings reserve room for the widest expected digits in each field.
		int dollarWidth = textSample.measureWidth("# 0000");
		int hashWidth = textSample.measureWidth("# 0000");
		int starWidth = textSample.measureWidth("* 00000000");
		int atSignWidth = textSample.measureWidth("@ 00");

		int caretWidth = textSample.measureWidth("^ 00 / 00");

		// The total adds 120 px of spacing, while only four 20 px gaps are placed between the five
		// labels.
		int totalWidth = starWidth + atSignWidth + dollarWidth + hashWidth + caretWidth + (20*6);
		int x = (GameApp.screenWidth - totalWidth) / 2;
		int y = 10;
		int h = textSample.getLineHeight();

		// From left to right the row is dollar, hash, star, at-sign and caret.
		dollarRow.setBounds(x, y, dollarWidth, h);

		x += dollarWidth + 20;

		hashRow.setBounds(x, y, hashWidth, h);

		x += hashWidth + 20;

		starRow.setBounds(x, y, starWidth, h);

		x += starWidth + 20;

		atSignRow.setBounds(x, y, atSignWidth, h);

		x += atSignWidth + 20;

		caretRow.setBounds(x, y, caretWidth, h);
	}
	
	public final void setLives(int value)
	{
		// Skips rebuilding when unchanged. All setters share RenderCache.textScratch and reset its
		// length before writing.
		if (atSignRow.value == value)
			return;
		
		atSignRow.value = value;
		
		TextBuilder text = RenderCache.textScratch;
		text.length = 0;
		text.append('@');
		text.append(' ');
		TextFormat.appendInt(text, value);

		atSignRow.setText(text);
	}

	public final void setWave(int current, int max)
	{
		// Packs current into the high 16 bits and max into the low 16 bits, so both compare in one
		// check. For example, 3 of 10 gives 0x3000A.
		int value = current << 16 | max;
		if (caretRow.value == value)
			return;

		caretRow.value = value;

		TextBuilder text = RenderCache.textScratch;
		text.length = 0;
		text.append('^');
		text.append(' ');
		TextFormat.appendInt(text, current);
		text.append(' ');
		text.append('/');
		text.append(' ');
		TextFormat.appendInt(text, max);

		caretRow.setText(text);
	}
	
	public final void setGold(int value)
	{
		if (dollarRow.value == value)
			return;

		dollarRow.value = value;

		TextBuilder text = RenderCache.textScratch;
		text.length = 0;
		text.append('$');
		text.append(' ');
		TextFormat.appendInt(text, value);

		dollarRow.setText(text);
	}

	public final void setModules(int value)
	{
		if (hashRow.value == value)
			return;

		hashRow.value = value;

		TextBuilder text = RenderCache.textScratch;
		text.length = 0;
		text.append('#');
		text.append(' ');
		TextFormat.appendInt(text, value);

		hashRow.setText(text);
	}
	
	public final void setScore(int value)
	{
		if (starRow.value == value)
			return;

		starRow.value = value;

		TextBuilder text = RenderCache.textScratch;
		text.length = 0;
		text.append('*');
		text.append(' ');
		TextFormat.appendInt(text, value);

		starRow.setText(text);
	}

	@Override
	public final void render()
	{
		if (!visible)
			return;
		
		// The canvas is drawn first, so the labels appear on top of it.
		canvas.draw(transform);
		
		starRow.render();
		atSignRow.render();
		dollarRow.render();
		hashRow.render();
		caretRow.render();
	}
}
