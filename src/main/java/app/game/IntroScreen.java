package app.game;

import mojo.Graphics;
import mojo.Font;
import mojo.Image;
import mojo.PoolableNode;
import mojo.TextBuilder;
import mojo.Unit;
import mojo.geom.FixedMatrix;
import mojo.geom.Sampler;
import mojo.ui.FillLayout;
import mojo.ui.ImageWidget;
import mojo.ui.Label;
import mojo.ui.LayoutParams;
import mojo.ui.WidgetGroup;

/**
 * Plays up to six queued pages. Phases: 0 hidden, 2 growing in, 1 holding, 3 fading out.
 */
public final class IntroScreen extends WidgetGroup {
  private int phase;
  private int timer;
  private int commandIndex;
  private int pageIndex;
  private int nextMessage;
  private final FixedMatrix tint=new FixedMatrix();
  private ImageWidget hintLabel;
  private Label headerLabel;
  private Unit[] textBitmaps;
  private AnchoredIcon layout2;
  private int[] commands;

  public IntroScreen()
  {
    setFocusable(true);
    setLayout(new FillLayout());
    Font gcc=MenuScreen2.headingFont;
    // There are six slots. More than six addText or addBitmap calls before restart overflow the
    // arrays.
    textBitmaps=new Unit[6];
    commands=new int[6];
    for(int i=0;i<textBitmaps.length;i++)
      textBitmaps[i]=gcc.getGlyphs();
    Font gi=MenuScreen2.headerFont;
    LayoutParams layout=LayoutParams.of(1,4);
    layout.setMargins(32);
    headerLabel=new Label();
    headerLabel.setFont(gi);
    headerLabel.setFocusable(true);
    headerLabel.preferredHeight=48;
    headerLabel.setLayoutParams(layout);
    headerLabel.addListener(GameActivity.instance);
    LayoutParams layout1=LayoutParams.of(2,4);
    layout1.setMargins(32);
    hintLabel=new ImageWidget();
    hintLabel.loadImage(29);
    hintLabel.setFocusable(true);
    hintLabel.setLayoutParams(layout1);
    hintLabel.addListener(GameActivity.instance);
    layout2=new AnchoredIcon();
    layout2.setLayoutParams(LayoutParams.DEFAULT);
    layout2.attach(headerLabel,8,0,Image.get(4));
  }
  private void positionFrame(Unit f,Sampler d,int i)
  {
    int wy=GameApp.screenWidth/2;
    int wy1=GameApp.screenHeight/2;
    FixedMatrix c=tint;
    int d0=f.getWidth();
    int d1=f.getHeight();
    int scale=d.sample(i)[0];
    // Centres the scaled frame. Example: a 100-wide frame at scale 65536 on a 480-wide screen
    // gives midX 190<<16.
    int midX=(wy<<16)-d0*scale/2;
    int midY=(wy1<<16)-d1*scale/2;
    c.setScale(scale);
    c.setTranslate(midX,midY);
  }
  private static void scaleFrame(Unit f,Sampler d,int i)
  {
    // Converts the 16.16 sample to 0..255. Example: 32768 gives 127.
    int alpha=(d.sample(i)[0]*255)>>16;
    f.setColor(Graphics.alphaColor(alpha));
  }
  private void showCurrentFrame()
  {
    Unit f=textBitmaps[pageIndex];
    positionFrame(f,(Sampler)PoolableNode.pool[1],timer);
    scaleFrame(f,(Sampler)PoolableNode.pool[0],timer);
    // Pages after the first play a sound at tick 8.
    if(timer==(8)&&pageIndex>0)
      RenderCache.getEffect(165+80);
    // At tick 13 the page's command runs and the hold phase begins.
    if(timer<(8+(5)))
      return;
    runCommand();
  }
  private void runCommand()
  {
    phase=1;
    int command=commands[commandIndex];
    // the top byte selects the command, the low 24 bits carry its amount
    switch(command>>24)
    {
    case 1:
      GameActivity.instance.addScoreAndGold(command&0xFFFFFF,0);
      break;
    case 2:
      GameActivity.instance.addScoreAndGold(0,command&0xFFFFFF);
      break;
    case 3:
      GameActivity.instance.addCredits(command&0xFFFFFF);
      break;
    }
    commandIndex++;
  }
  @Override
  public final void render()
  {
    if(phase==0)
      return;
    textBitmaps[pageIndex].draw(tint);
    paintChildren();
  }
  public final void setTitle(String g)
  {
    textBitmaps[nextMessage].setText(g,16);
    // Text pages carry command 0, which matches no case.
    commands[nextMessage]=0;
    nextMessage++;
  }
  public final void addLine(TextBuilder bb,int i,int j)
  {
    textBitmaps[nextMessage].setText(bb,16);
    // j must fit in 24 bits, or it spills into the command byte. Example: i=2 and j=500 grants 500
    // of the second resource.
    commands[nextMessage]=(i<<24|j);
    nextMessage++;
  }
  public final void setButtonsVisible(boolean flag)
  {
    phase=2;
    timer=0;
    commandIndex=0;
    pageIndex=0;
    showCurrentFrame();
    if(flag)
      setBounds(0,0,GameApp.screenWidth,GameApp.screenHeight);
    else
      setBounds(0,0,0,0);
  }
  public final void setLeftButton(String g)
  {
    headerLabel.setId(10);
    headerLabel.setText(g);
    add(headerLabel);
    add(layout2);
  }
  @Override
  public final void onPress(int i,int j)
  {
    // Taps in the footer go to the children, and any other tap cuts the hold short.
    if(j>GameApp.screenHeight-MenuScreen.itemHeight)
      super.onPress(i,j);
    else
      endPause();
  }
  public final void restart()
  {
    nextMessage=0;
    clear();
  }
  @Override
  public final void tick()
  {
    timer++;
    switch(phase)
    {
    case 1:
      // The hold advances the timer by 2 per update, so starting from 13 it reaches 90 after 39
      // updates.
      timer++;
      if(timer>=(30*3))
      {
        phase=3;
        timer=0;
      }
      break;
    case 2:
      showCurrentFrame();
      break;
    case 3:
      _1:
      {
        Unit f=textBitmaps[pageIndex];
        positionFrame(f,(Sampler)PoolableNode.pool[3],timer);
        scaleFrame(f,(Sampler)PoolableNode.pool[2],timer);
        // The fade lasts 10 ticks. Then the next page starts at phase 2, or the screen closes
        // after the last page.
        if(timer<(10))
          break _1;
        pageIndex++;
        if(pageIndex<nextMessage)
        {
          phase=2;
          timer=0;
          showCurrentFrame();
          break _1;
        }
        phase=0;
        remove();
      }
    }
  }
  public final void resetButtons()
  {
    hintLabel.setId(11);
    add(hintLabel);
  }
  public final void confirm()
  {
    // Runs every command not yet run, so skipping the sequence still applies all of them.
    while(commandIndex<nextMessage)
      runCommand();
    remove();
  }
  public final void endPause()
  {
    // Only a page in the hold phase can be skipped.
    if(phase==1)
    {
      phase=3;
      timer=0;
    }
  }
}
