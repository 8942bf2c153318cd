/*
 * Draws an animated icon centred on the widget's bounds and, while shown, a circular progress
 * meter for the attached unit. attach sets the unit and two frame sets. show switches to mode 1
 * with the first set, fadeOut switches to mode 2 with the second and records the tick, and tick
 * advances the animation. For 19 ticks after the recorded tick, the scale comes from the sampler
 * in pool slot 4; otherwise it stays at 65536.
 */
package app.game;

import mojo.GlRenderer;
import mojo.Image;
import mojo.PoolableNode;
import mojo.geom.FixedMatrix;
import mojo.geom.Sampler;
import mojo.ui.Widget;

public final class Indicator extends Widget
{
  Unit target;
  int iconIndex;
  int size;
  private int fadeIconIndex;
  private int startTick;
  Animator motion=new Animator();
  int mode;
  /** Position among the level's active slots; -1 while pooled. */
  int slot;
  @Override
  public final void render()
  {
    int i=GameActivity.tick;
    i-=startTick;
    if(i>0&&i<20)
    {
      Sampler sampler=(Sampler)PoolableNode.pool[4];
      motion.setScale(sampler.sample(i)[0]);
    }
    else
      motion.setScale(65536);
    int centerX=x+(width/2);
    int centerY=y+(height/2);
    motion.setPosition((centerX<<16),(centerY<<16));
    motion.render();
    i=target.getProgress();
    if(mode==1)
    {
      if(i>0)
      {
        centerX+=32;
        centerY+=32;
        Image.get(56).setPositionAligned(centerX,centerY,48);
        QuadWriter meter=sharedDrawState;
        _1:
        {
          // Zero and full progress draw only the background image, not the sweep.
          if(i<=0||i>=65536)
            break _1;
          // Progress is 16.16, so i*100>>16 picks one of 100 sweep entries, 0 to 99. Example:
          // 32768 selects entry 50.
          int entry=QuadWriter.sweepRanges[i*(100)>>16];
          FixedMatrix matrix=RenderCache.transformScratch;
          matrix.setScale(meter.radius<<16);
          matrix.setTranslate((centerX)<<16,(centerY)<<16);
          GlRenderer.setColor(meter.color);
          GlRenderer.bindTexture(meter.texture);
          GlRenderer.setFixedMatrix(matrix);
          GlRenderer.setIndexBuffer(QuadWriter.sharedIndexBuffer);
          GlRenderer.bindBuffer(QuadWriter.sharedVertexBuffer,entry&0xFFFF);
          // entry packs a count in its high 16 bits and a buffer offset in its low 16 bits. A
          // count of 10 draws 24 indices.
          GlRenderer.drawElements(((entry>>16)-2)*3);
        }
      }
    }
  }
  public final void attach(Unit unit,int icon,int fadeIcon)
  {
    target=unit;
    iconIndex=icon;
    fadeIconIndex=fadeIcon;
  }
  public static QuadWriter sharedDrawState;
  public final boolean isActive()
  {
    return mode==1;
  }
  public final void fadeOut()
  {
    // A repeat call returns early, so the fade's start tick is not reset.
    if(mode==2)
      return;
    mode=2;
    motion.setFrameSet(fadeIconIndex);
    motion.setSpeed(0);
    startTick=GameActivity.tick;
  }
  @Override
  public final void tick()
  {
    motion.advance();
  }
  public final void show()
  {
    mode=1;
    motion.setFrameSet(iconIndex);
    motion.setSpeed(0);
  }
}
