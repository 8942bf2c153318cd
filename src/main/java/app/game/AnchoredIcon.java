/*
 * Draws a sprite beside another widget, placed by one of six anchor positions around the target's
 * bounds. The sprite is tinted grey when the target is disabled. attach must run before render,
 * because render reads target and sprite without null checks. The static visible flag hides every
 * instance at once, and nothing is drawn while the target is hidden or detached.
 */
package app.game;

import mojo.Bounds;
import mojo.Image;
import mojo.ui.Widget;

public final class AnchoredIcon extends Widget
{
	public static boolean visible;
	Widget target;
	private int offset;
	private int anchor;
	private Image sprite;
	
	@Override
	public final void render()
	{
		if (!visible)
			return;
		
		if (!target.isVisible() || !target.isAttached())
			return;
		
		Bounds bounds = target.getBounds();
		
		int width = sprite.getWidth();
		int height = sprite.getHeight();
		int x = 0;
		int y = 0;
		
		// Anchors 0 and 1 sit above the top edge, overlapping it by 8 px, at the left or right.
		// Anchors 2 and 3 sit outside the left or right edge, 16 px up from the bottom. Anchors 4
		// and 5 hang 8 px into the bottom edge. For example, anchor 0 with bounds.y 100 and a
		// sprite height of 20 gives y = 88. Any other anchor value leaves x and y at 0.
		switch (anchor)
		{
			case 0:
				x = bounds.x + offset;
				y = bounds.y - height + 8;
				break;
			case 1:
				x = bounds.x + bounds.width - offset - width;
				y = bounds.y - height + 8;
				break;
			case 2:
				x = bounds.x - offset - width;
				y = bounds.y + bounds.height - height - 16;
				break;
			case 3:
				x = bounds.x + bounds.width + offset;
				y = bounds.y + bounds.height - height - 16;
				break;
			case 4:
				x = bounds.x + bounds.width - offset - width;
				y = bounds.y + bounds.height - 8;
				break;
			case 5:
				x = bounds.x + offset;
				y = bounds.y + bounds.height - 8;
				break;
		}
		
		// dimmed when the target is disabled
		int color = target.isEnabled() ? 0xFFFFFFFF : 0x80808080;
		
		sprite.setColor(color);
		sprite.setPositionAligned(x, y, 0);
	}
	
	@Override
	public final void measure(Bounds bounds, int x, int y)
	{
		// Only the origin is zeroed; the width and height already in bounds are left as they are.
		bounds.x = 0;
		bounds.y = 0;
	}
	
	public final void attach(Widget target, int offset, int anchor, Image sprite)
	{
		this.target = target;
		this.offset = offset;
		this.anchor = anchor;
		this.sprite = sprite;

		// Resets any tint left from an earlier target.
		sprite.setColor(0xFFFFFFFF);
	}
}
