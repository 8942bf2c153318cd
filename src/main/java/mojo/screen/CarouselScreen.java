/*
 * Shows a horizontal carousel of items read from a DataReader, each with a title, description,
 * link and texture. Scroll position is 16.16 fixed point in item units. Keys, drags and taps set
 * targetPos, and updateScroll eases currentPos toward it each frame and refreshes the labels.
 * drawScene draws the rounded centre item and up to two neighbours per side through drawItem,
 * which interpolates SLOT_TABLE rows. readFrom fills the per-item arrays the rest indexes.
 * createPanel creates the labels, which updateScroll, called from onShow, writes to. onShow loads
 * textures and onHide disposes them.
 */
package mojo.screen;

import mojo.ArrayUtils;
import mojo.DataReader;
import mojo.Font;
import mojo.GlRenderer;
import mojo.Manifest;
import mojo.NativeBridge;
import mojo.Image;
import mojo.Unit;
import mojo.geom.Rects;
import mojo.geom.Transform;
import mojo.ui.WidgetGroup;
import mojo.util.MathUtil;

public final class CarouselScreen extends Screen
{
  public static CarouselScreen INSTANCE;
 
  // Per slot: x offset, y offset, angle in degrees, scale in percent, brightness
  private final static int[] SLOT_TABLE =
  {
    -400, -80, 100,  50, 100,
    -280,  -40, 75,  60, 180,
      0,     0,   0, 100, 255,
     280,  -40, -75, 60, 180,
     400,  -80, -100, 50, 100
  };

  /**
   * Static scratch transform reused by every drawItem call and reset before each draw.
   */
  private static Transform sceneMatrix = new Transform();
  private final Transform cameraMatrix = new Transform();  
  private final Transform viewMatrix = new Transform();
  /**
   * -1 makes the next updateScroll refresh the labels, whatever index is current.
   */
  private int shownIndex = -1;

  private String selectedName;
  private String[] names;
  private String[] titles;
  private String[] descriptions;
  private String[] urls;
  private int[] imageIds;

  private Image[] textures;

  /**
   * 16.16 item index: 2<<16 is item 2, and adding 0x8000 before >>16 rounds to the nearest item.
   */
  private int currentPos;
  private int targetPos;
  private Unit titleLabel;
  private Unit descLabel;
  private int descOffset;

  /**
   * dragStartPos of -1 means no carousel drag is active, so onDrag ignores moves and onRelease
   * passes the release to the base screen.
   */
  private boolean dragMoved;
  private int dragStartPos;
  private int touchX, touchY;

  public String linkUrl;

  /**
   * pos is a slot position in 16.16, where 2<<16 is the centre slot. Its integer part picks a
   * SLOT_TABLE row and the next row, and its low 16 bits blend them. Example: pos 0x18000 uses
   * rows 1 and 2 with frac 0x8000. pos must be at least 0 and its integer part at most 4, which
   * drawScene checks.
   */
  private static void drawItem(int x, int pos, Image texture)
  {
    int index = pos >> 16;
    // Capped at row 4 so pos exactly 4<<16 reads row 4 twice instead of past the table.
    int nextIndex = Math.min(index + 1, 4);

    // Each row holds five ints, so row numbers become array offsets.
    index *= 5;
    nextIndex *= 5;

    int frac = pos & 0xFFFF;

    int aPos = SLOT_TABLE[index++];
    int aY   = SLOT_TABLE[index++];
    int aRot = SLOT_TABLE[index++];
    int aScl = SLOT_TABLE[index++];
    int aClr = SLOT_TABLE[index];

    int bPos = SLOT_TABLE[nextIndex++];
    int bY   = SLOT_TABLE[nextIndex++];
    int bRot = SLOT_TABLE[nextIndex++];
    int bScl = SLOT_TABLE[nextIndex++];
    int bClr = SLOT_TABLE[nextIndex];

    int realX = x + MathUtil.lerp(aPos, bPos, frac);
    sceneMatrix.reset();

    // x and y become 16.16. y is based at 360 plus the row's offset.
    realX <<= 16;
    int realY = (360 + MathUtil.lerp(aY, bY, frac)) << 16;

    // Degrees times 205888/180, multiplied before dividing to keep precision. Example: 90 gives
    // 102944.
    int angle = MathUtil.lerp(aRot, bRot, frac) * 205888 / 180;
    // Percent to 16.16: 50 gives 32768, 100 gives 65536.
    int scale = MathUtil.lerp(aScl, bScl, frac) * 65536 / 100;

    int clr = MathUtil.lerp(aClr, bClr, frac);
    // Anchors the texture at its bottom centre: shifts left by half its width and up by its full
    // height.
    int sx = -texture.getWidth() / 2;
    int sy = -texture.getHeight();

    sx <<= 16;
    sy <<= 16;

    sceneMatrix.setAngle(angle);
    sceneMatrix.setTranslation(realX, realY);
    sceneMatrix.scale(scale, scale, scale);

    sceneMatrix.translate(sx, sy, 0);
    texture.setColor(tint(clr));
    texture.draw(sceneMatrix);

    // Second pass with Y scale negated draws a mirrored copy. At 20% brightness, 255 becomes 51.
    sceneMatrix.reset();

    sceneMatrix.setAngle(angle);
    sceneMatrix.setTranslation(realX, realY);
    sceneMatrix.scale(scale, -scale, scale);

    sceneMatrix.translate(sx, sy, 0);
    texture.setColor(tint(clr * 20 / 100));
    texture.draw(sceneMatrix);
  }

  /**
   * Opaque grey ARGB with value in each colour channel. value must stay in 0..255 or bits spill
   * into other channels. Example: 180 gives 0xFFB4B4B4.
   */
  private static int tint(int value)
  {
    return 0xFF000000 | (value << 16) | (value << 8) | value;
  }

  /**
   * Builds a 16.16 perspective with the near plane at half the screen height and the far plane at
   * three times that. The near-plane half extents are a quarter of the screen size. The camera
   * flips Y, moves the screen centre to the origin and pushes back by twice the near distance.
   * viewMatrix becomes the perspective times the camera and is sent to GlRenderer. It is rerun on
   * show and resize because every term depends on screen size.
   */
  private void updateView()
  {
    int screenWidth = NativeBridge.screenWidth << 16;
    int screenHeight = NativeBridge.screenHeight << 16;

    int nearHalfHeight = screenHeight / 4;
    int nearHalfWidth = screenWidth / 4;
    int near = screenHeight / 2;
    int far = near * 3;

    viewMatrix.setPerspective(nearHalfWidth, nearHalfHeight, near, far);

    cameraMatrix.reset();
    cameraMatrix.flipY();
    cameraMatrix.translate(-(screenWidth / 2), -(screenHeight / 2), near * -2);
    viewMatrix.multiply(viewMatrix, cameraMatrix);
    GlRenderer.setViewTransform(viewMatrix);
  }

  public final void onShow()
  {
    super.onShow();
    updateView();
    int count = names.length;

    // Textures are loaded on every show and disposed on hide, picked through imageIds into
    // Manifest.imageNames.
    for (int i=0; i<count; i++)
      textures[i] = ArrayUtils.loadTexture(Manifest.imageNames[imageIds[i]]);

    updateScroll();
  }

  public final void onResize(int screenWidth, int screenHeight)
  {
    super.onResize(screenWidth, screenHeight);
    updateView();
  }

  public final void readFrom(DataReader reader)
  {
    // The most recent screen read becomes INSTANCE.
    INSTANCE = this;
    linkUrl = reader.readString();
    selectedName = reader.readString();

    int count = reader.readInt();
    // Defaults to the middle item: 5 gives 2, 4 gives 1, and 0 gives -1. The last name matching
    // selectedName overrides this.
    int posIndex = (count + 1) / 2 - 1;

    names = new String[count];
    titles = new String[count];
    descriptions = new String[count];
    urls = new String[count];
    imageIds = new int[count];
    textures = new Image[count];

    for (int i = 0; i < count; i++)
    {
      String name = reader.readString();
      int imageId = reader.readInt();
      String title = NLS(reader.readString());
      String desc = NLS(reader.readString());
      String url = reader.readString();

      names[i] = name;
      titles[i] = title;
      descriptions[i] = desc;
      urls[i] = url;
      imageIds[i] = imageId;

      if (ArrayUtils.matches(selectedName, name))
        posIndex = i;
    }

    // currentPos equals targetPos, so the carousel starts still on the chosen item.
    currentPos = posIndex << 16;
    targetPos = currentPos;
  }

  protected final void buildContent(WidgetGroup group)
  {
  }

  /**
   * Disposes and nulls each loaded texture. shownIndex is reset so the next show rewrites the
   * labels.
   */
  public final void onHide()
  {
    super.onHide();
    NativeBridge.navigator.clear();
    int count = names.length;

    for (int i=0; i<count; i++)
    {
      Image texture = textures[i];

      if (texture != null)
      {
        texture.dispose();
        textures[i] = null;
      }
    }

    shownIndex = -1;
    titleLabel.dispose();
    descLabel.dispose();
  }

  /**
   * Key 5 steps one item left and 6 one item right, clicking only when a step happens and never
   * going past either end. Key 7 opens the centred item's link through onItemSelected(2).
   */
  public final void onKey(int key)
  {
    switch (key)
    {
      case 5:
      {
        if (targetPos > 0)
        {
          NativeBridge.navigator.playClick();
          targetPos -= 65536;
        }
        break;
      }
      case 6:
      {
        int count = names.length;

        if ((targetPos >> 16) < count - 1)
        {
          NativeBridge.navigator.playClick();
          targetPos += 65536;
        }
        break;
      }
      case 7:
      {
        onItemSelected(2);
        break;
      }
      default:
        super.onKey(key);
    }
  }

  /**
   * The panel gets the press first. Presses in the bottom 128 pixels go to the base screen and
   * start no drag. Other presses record the touch point and the current position as the drag
   * origin.
   */
  public final void onPress(int x, int y)
  {
    panel.onPress(x, y);

    if (panel.hasFocus())
      return;

    if (y > NativeBridge.screenHeight - 128)
    {
      dragStartPos = -1;
      super.onPress(x, y);
    }
    else
    {
      touchX = x;
      touchY = y;

      dragMoved = false;
      dragStartPos = currentPos;
    }
  }

  protected final void buildButtons(WidgetGroup group)
  {
    addDefaultButton(group);
  }

  /**
   * Dragging left makes xf positive and moves toward later items. 400 pixels is one item, so 200
   * pixels left adds 32768. The result is clamped to 0..(count-1)<<16. A Manhattan distance over 6
   * pixels marks a drag rather than a tap.
   */
  public final void onDrag(int x, int y)
  {
    if (dragStartPos == -1)
      return;

    int xf = touchX - x;
    int yf = touchY - y;

    if (!dragMoved && Math.abs(xf) + Math.abs(yf) > 6)
      dragMoved = true;

    int ofs = xf * 65536 / 400;
    int count = names.length;
    targetPos = MathUtil.clamp(dragStartPos + ofs, 0, (count - 1) << 16);
  }

  /**
   * Snaps targetPos to the nearest item: 0x18000 becomes 0x20000 and 0x17FFF becomes 0x10000. A
   * tap without movement is tested against a box the centre texture's pixel size, centred
   * horizontally, with its bottom at y 360, and the areas to its left and right. The hit becomes
   * key 7, 5 or 6.
   */
  public final void onRelease(int x, int y)
  {
    if (panel.hasFocus())
    {
      panel.onRelease(x, y);
      panel.setFocused(null);
      return;
    }

    if (dragStartPos == -1)
      super.onRelease(x, y);
    else
    {
      // Applies the release point as the final drag position before snapping.
      onDrag(x, y);
      targetPos = (targetPos + 0x8000) >> 16 << 16;
      int action = -1;

      if (!dragMoved)
      {
        int center = (currentPos + 0x8000) >> 16;
        Image texture = textures[center];

        int leftX = (NativeBridge.screenWidth - texture.getWidth()) / 2;
        int startY = 360 - texture.getHeight();

        if (Rects.contains(x, y, leftX, startY, texture.getWidth(), texture.getHeight()))
          action = 7;
        else if (Rects.contains(x, y, 0, startY, leftX, texture.getHeight()))
          action = 5;
        else if (Rects.contains(x, y, NativeBridge.screenWidth - leftX, startY, leftX, texture.getHeight()))
          action = 6;

        if (action != -1)
          onKey(action);
      }

      dragMoved = false;
      dragStartPos = -1;
    }
  }

  /**
   * Wraps each description to width 800 in place, creates the title and description labels, and
   * computes the gap between their baselines. Clears any drag state.
   */
  protected final void createPanel()
  {
    super.createPanel();
    Font headFont = Engine.headingFont;
    Font textFont = Engine.descriptionFont;
    int count = names.length;

    for (int i=0; i<count; i++)
      descriptions[i] = textFont.wrap(800, descriptions[i]);

    dragStartPos = -1;
    titleLabel = headFont.getGlyphs();
    descLabel = textFont.getGlyphs();
    descLabel.setColor(0xFFE0E0E0);
    descOffset = headFont.getLineHeight() +
                 textFont.getLineHeight() + Engine.carouselSpacing;
  }

  /**
   * Draws outer neighbours before inner ones and the centre item last, so nearer items cover
   * farther ones. Slot position is 2<<16 plus the item index minus currentPos. Example: currentPos
   * 0x28000 rounds to centre 3. Items 1, 2, 3 and 4 get 0x8000, 0x18000, 0x28000 and 0x38000, and
   * item 5, at 0x48000, is skipped.
   */
  public final void drawScene()
  {
    GlRenderer.clear(0);

    int centerX = NativeBridge.screenWidth / 2;
    int count = names.length;
    int center = (currentPos + 0x8000) >> 16;

    for (int i=Math.max(center - 2, 0); i<center; i++)
    {
      int posNext = (2 << 16) + (i << 16) - currentPos;

      if (posNext >= 0)
        drawItem(centerX, posNext, textures[i]);
    }

    for (int i=Math.min(center + 2, count - 1); i>center; i--)
    {
      int posNext = (2 << 16) + (i << 16) - currentPos;

      if (posNext <= (4 << 16))
        drawItem(centerX, posNext, textures[i]);
    }

    // pos always stays within half a slot of the centre, because center is currentPos rounded.
    drawItem(centerX, (2 << 16) + (center << 16) - currentPos, textures[center]);

    int titleX = NativeBridge.screenWidth / 2;
    int titleY = Engine.carouselSpacing + 420;
    titleLabel.setPositionAligned(titleX, titleY, 20);

    int descX = NativeBridge.screenWidth / 2;
    int descY = titleY + descOffset;
    descLabel.setPositionAligned(descX, descY, 20);
  }

  /**
   * Eases toward the target position every frame.
   */
  public final void update()
  {
    super.update();
    updateScroll();
  }

  /**
   * Moves currentPos at most 8192, an eighth of an item, per call, so a one-item step takes 8
   * calls. Label text is reset only when the rounded index changes.
   */
  public final void updateScroll()
  {
    int delta = MathUtil.clamp(targetPos - currentPos, -8192, 8192);
    currentPos += delta;

    int index = (currentPos + 0x8000) >> 16;

    if (shownIndex != index)
    {
      shownIndex = index;

      titleLabel.setText(titles[index], 0);
      descLabel.setText(descriptions[index], 16);
    }
  }

  /**
   * Action 1 goes back. Action 2 clicks and opens the centred item's link.
   */
  protected final void onItemSelected(int action)
  {
    switch (action)
    {
      case 1:
      {
        goBack();
        break;
      }
      case 2:
      {
        NativeBridge.navigator.playClick();
        run();
        break;
      }
    }
  }

  /**
   * Uses the rounded position, so the item nearest the centre is opened even mid-scroll.
   */
  public final void run()
  {
    int index = (currentPos + 0x8000) >> 16;
    ArrayUtils.openLink(urls[index]);
    hideOverlay();
  }
}
