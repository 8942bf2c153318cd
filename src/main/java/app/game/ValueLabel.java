/*
 * Draws a text sprite centred in the widget's bounds. For 20 ticks after setText it scales the
 * text by a curve sampled from pool entry 4. value holds the last number shown, so owners can skip
 * unchanged updates.
 */
package app.game;

import mojo.PoolableNode;
import mojo.TextBuilder;
import mojo.Unit;
import mojo.geom.FixedMatrix;
import mojo.geom.Sampler;
import mojo.ui.Widget;

public final class ValueLabel extends Widget
{
	int value = -1;
	Unit textSprite;
	int changeTick;

	public final void setText(TextBuilder text)
	{
		// Stamps the change so render pulses the text for the next 20 ticks.
		changeTick = GameActivity.tick;
		textSprite.setText(text, 0);
	}

	@Override
	public final void render()
	{
		int centerX = x + this.width / 2;
		int centerY = y + this.height / 2;
		
		int width = textSprite.getWidth();
		int height = textSprite.getHeight();
		
		int delta = GameActivity.tick - changeTick;
		
		// pulse the text for a short while after it changed
		if (delta < 20)
		{
			FixedMatrix transform = RenderCache.transformScratch;
			Sampler sampler = (Sampler) PoolableNode.pool[4];
			// The sample is a 16.16 scale. The origin is the centre minus half the scaled size, so
			// width 40 at 1.5 (0x18000) shifts left by 30 << 16.
			int scale = sampler.sample(delta)[0];

			int x = (centerX << 16) - width*scale/2;
			int y = (centerY << 16) - height*scale/2;

			transform.setScale(scale);
			transform.setTranslate(x, y);
			
			textSprite.draw(transform);
		}
		else
		{
			FixedMatrix transform = RenderCache.pointScratch;
			// Shifting left by 15 gives half the size in 16.16, which centres the unscaled text.
			transform.setTranslate((centerX << 16) - (width << 15) ,(centerY << 16) - (height << 15));
			textSprite.draw(transform);
		}
	}
}
