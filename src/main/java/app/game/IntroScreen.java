/*
 * Plays a sequence of text pages over the screen and applies a reward command tied to each page.
 * Each page zooms and fades in, holds, then zooms and fades out. Callers call restart, fill pages
 * with setTitle and addLine, optionally add buttons, then call start, after which tick drives the
 * phases. Phase 2 animates a page in and runs its command, phase 1 holds it, phase 3 animates it
 * out and moves to the next page, and phase 0 stops drawing. confirm runs all remaining commands
 * at once and removes the screen.
 */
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

public final class IntroScreen extends WidgetGroup {
  private int phase;
  private int timer;
  private int commandIndex;
  private int pageIndex;
  private int nextMessage;
  private final FixedMatrix transform=new FixedMatrix();
  private ImageWidget rightButton;
  private Label leftButton;
  private Unit[] textBitmaps;
  private AnchoredIcon leftButtonIcon;
  private int[] commands;

  public IntroScreen()
  {
    setFocusable(true);
    setLayout(new FillLayout());
    Font pageFont=MenuScreen2.headingFont;
    // There are six slots. More than six setTitle or addLine calls before restart overflow the
    // arrays.
    textBitmaps=new Unit[6];
    commands=new int[6];
    for(int i=0;i<textBitmaps.length;i++)
      textBitmaps[i]=pageFont.getGlyphs();
    Font buttonFont=MenuScreen2.headerFont;
    LayoutParams leftLayout=LayoutParams.of(1,4);
    leftLayout.setMargins(32);
    leftButton=new Label();
    leftButton.setFont(buttonFont);
    leftButton.setFocusable(true);
    leftButton.preferredHeight=48;
    leftButton.setLayoutParams(leftLayout);
    leftButton.addListener(GameActivity.instance);
    LayoutParams rightLayout=LayoutParams.of(2,4);
    rightLayout.setMargins(32);
    rightButton=new ImageWidget();
    rightButton.loadImage(29);
    rightButton.setFocusable(true);
    rightButton.setLayoutParams(rightLayout);
    rightButton.addListener(GameActivity.instance);
    leftButtonIcon=new AnchoredIcon();
    leftButtonIcon.setLayoutParams(LayoutParams.DEFAULT);
    leftButtonIcon.attach(leftButton,8,0,Image.get(4));
  }
  private void positionFrame(Unit f,Sampler sampler,int i)
  {
    int centerX=GameApp.screenWidth/2;
    int centerY=GameApp.screenHeight/2;
    int frameWidth=f.getWidth();
    int frameHeight=f.getHeight();
    int scale=sampler.sample(i)[0];
    // Subtracts half the scaled frame size so the frame stays centred on the screen; both terms
    // are 16.16. Example: width 100 at scale 65536 shifts the frame left by 50 pixels.
    int midX=(centerX<<16)-frameWidth*scale/2;
    int midY=(centerY<<16)-frameHeight*scale/2;
    transform.setScale(scale);
    transform.setTranslate(midX,midY);
  }
  private static void fadeFrame(Unit f,Sampler sampler,int i)
  {
    // Turns a 16.16 sample into an alpha from 0 to 255; a sample of 32768 gives 127.
    int alpha=(sampler.sample(i)[0]*255)>>16;
    f.setColor(Graphics.alphaColor(alpha));
  }
  private void showCurrentFrame()
  {
    Unit f=textBitmaps[pageIndex];
    positionFrame(f,(Sampler)PoolableNode.pool[1],timer);
    fadeFrame(f,(Sampler)PoolableNode.pool[0],timer);
    // At timer 8 on every page after the first, the pooled effect 245 is fetched and updated.
    if(timer==(8)&&pageIndex>0)
      RenderCache.getEffect(165+80);
    // Once the timer reaches 13, the page's command runs, which also switches to the holding
    // phase.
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
    // Advancing commandIndex stops confirm from running a command twice.
    commandIndex++;
  }
  @Override
  public final void render()
  {
    if(phase==0)
      return;
    textBitmaps[pageIndex].draw(transform);
    paintChildren();
  }
  public final void setTitle(String text)
  {
    textBitmaps[nextMessage].setText(text,16);
    // A zero command has top byte 0, which matches no case, so title pages grant nothing.
    commands[nextMessage]=0;
    nextMessage++;
  }
  public final void addLine(TextBuilder text,int command,int amount)
  {
    textBitmaps[nextMessage].setText(text,16);
    // amount must fit in 24 bits, or it spills into the command byte. Example: command=2 and
    // amount=500 grants 500 of the second resource.
    commands[nextMessage]=(command<<24|amount);
    nextMessage++;
  }
  public final void start(boolean modal)
  {
    // The first frame is laid out at timer 0 immediately. A modal start covers the whole screen so
    // presses reach onPress, while a non-modal start gets empty bounds.
    phase=2;
    timer=0;
    commandIndex=0;
    pageIndex=0;
    showCurrentFrame();
    if(modal)
      setBounds(0,0,GameApp.screenWidth,GameApp.screenHeight);
    else
      setBounds(0,0,0,0);
  }
  public final void setLeftButton(String label)
  {
    leftButton.setId(10);
    leftButton.setText(label);
    add(leftButton);
    add(leftButtonIcon);
  }
  @Override
  public final void onPress(int i,int j)
  {
    // Presses inside the bottom band, one menu item high, go to the buttons; a press anywhere else
    // cuts the hold short.
    if(j>GameApp.screenHeight-MenuScreen.itemHeight)
      super.onPress(i,j);
    else
      endPause();
  }
  public final void restart()
  {
    nextMessage=0;
    // Only the page count is rewound; the text units are reused and overwritten by the next
    // setTitle and addLine calls.
    clear();
  }
  @Override
  public final void tick()
  {
    timer++;
    switch(phase)
    {
    case 1:
      // Phase 1 adds a second increment, so the timer rises by 2 per tick and reaches 90 after 45
      // ticks.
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
        fadeFrame(f,(Sampler)PoolableNode.pool[2],timer);
        // The leaving animation runs for 10 ticks before the next page starts or the screen
        // removes itself.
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
  public final void addRightButton()
  {
    rightButton.setId(11);
    add(rightButton);
  }
  public final void confirm()
  {
    // Applies every command not yet run, including those of pages never shown, before removing the
    // screen.
    while(commandIndex<nextMessage)
      runCommand();
    remove();
  }
  public final void endPause()
  {
    if(phase==1)
    {
      phase=3;
      timer=0;
    }
  }
}
