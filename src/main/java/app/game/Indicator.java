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
  private int fadeDelay;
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
    // For ticks 1 to 19 after fadeOut the scale comes from sampler slot 4. Otherwise it is 65536.
    if(i>0&&i<20)
    {
      Sampler d=(Sampler)PoolableNode.pool[4];
      motion.setScale(d.sample(i)[0]);
    }
    else
      motion.setScale(65536);
    int h=x+(width/2);
    int i1=y+(height/2);
    motion.setPosition((h<<16),(i1<<16));
    motion.release();
    i=target.getProgress();
    if(mode==1)
    {
      if(i>0)
      {
        h+=32;
        i1+=32;
        Image.get(56).setPositionAligned(h,i1,48);
        QuadWriter d7=sharedDrawState;
        _1:
        {
          // Only partial progress is drawn. Exactly 0 or 65536 skips the overlay.
          if(i<=0||i>=65536)
            break _1;
          // Maps the 16.16 fraction to a table index from 0 to 99. Example: 32768 gives 50.
          int q=QuadWriter.sharedIndices[i*(100)>>16];
          FixedMatrix fmt=RenderCache.transformScratch;
          fmt.setScale(d7.frameIndex<<16);
          fmt.setTranslate((h)<<16,(i1)<<16);
          GlRenderer.setColor(d7.slot);
          GlRenderer.bindTexture(d7.texture);
          GlRenderer.setFixedMatrix(fmt);
          GlRenderer.setIndexBuffer(QuadWriter.sharedVertexBuffer);
          GlRenderer.bindBuffer(QuadWriter.sharedIndexBuffer,q&0xFFFF);
          // q packs a count in its high 16 bits and a buffer offset in its low 16 bits. A count of
          // 10 draws 24 indices.
          GlRenderer.drawElements(((q>>16)-2)*3);
        }
      }
    }
  }
  public final void attach(Unit k,int rid,int j)
  {
    target=k;
    iconIndex=rid;
    fadeDelay=j;
  }
  public static QuadWriter sharedDrawState;
  public final boolean isActive()
  {
    return mode==1;
  }
  public final void fadeOut()
  {
    // Repeated calls leave the fade timing untouched.
    if(mode==2)
      return;
    mode=2;
    motion.setFrameSet(fadeDelay);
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
