package mojo.screen;

import mojo.Activity;
import mojo.ArrayUtils;
import mojo.Graphics;
import mojo.GlRenderer;
import mojo.Manifest;
import mojo.NativeBridge;
import mojo.Image;
import mojo.geom.Matrix;
import mojo.geom.Matrix4;
import mojo.util.MathUtil;

/**
 * Game splash screen.
 */
public final class SplashScreen extends Activity {
  /**
   * Top inset limiting the vertical offset of aspect-scaled images.
   */
  public static int topInset;

  /**
   * Child resources.
   */
  private Matrix transform = new Matrix();
  private Image image;

  /**
   * Transform matrix.
   */
  private final Matrix4 projection = new Matrix4();

  /**
   * Control variables.
   */
  private int state;
  private int nextState;
  private int startTime;
  /**
   * Starts at 1, and startFade resets it to 0 on every fade.
   */
  private int frameTicks = 1;
  private int fadeFrom;
  private int fadeTo;
  private int fadeDuration;
  private int clearColor;
  private int scaleMode;
  private int repeatCount;

  /**
   * Load image.
   */
  private void loadImage(int resId, int scaleMode, int clearColor) {
    // Dispose previous resource
    if (image != null) {
      // The old image is disposed before the reference is replaced, so switching images frees the
      // previous one.
      image.dispose();
      image = null;
    }

    // Set scale mode
    this.scaleMode = scaleMode;
    this.clearColor = clearColor;

    // Load image
    image = ArrayUtils.loadImage(Manifest.imagePaths[resId]);

    // Update layout
    layoutImage();
  }

  /**
   * Fade splash screen.
   */
  private void startFade(int from, int to, int nextState) {
    // Fading state
    this.state = 1;
    this.fadeFrom = from;
    this.fadeTo = to;
    // Each fade restarts at tick 0 and lasts fadeDuration update calls. draw uses
    // frameTicks/fadeDuration to interpolate the overlay.
    this.frameTicks = 0;
    this.fadeDuration = 10;
    // State entered once the fade completes. update switches to it on the call where frameTicks
    // first exceeds fadeDuration.
    this.nextState = nextState;
  }

  /**
   * Layout splash screen image.
   */
  private void layoutImage() {
    // No resource
    if (image == null) {
      return;
    }

    // Get image dimension
    float imgWidth = image.getWidth();
    float imgHeight = image.getHeight();

    float screenWidth = NativeBridge.screenWidth;
    float screenHeight = NativeBridge.screenHeight;

    // Calculate image transform
    float sx = 1;
    float sy = 1;
    float ox = 0;
    float oy = 0;

    // Modes other than 0, 1, 2 and 4 keep scale 1 and zero offset, so the image is drawn unscaled
    // at the top-left corner.
    switch (scaleMode) {
    // No scale
    case 0:
      // Drawn at natural size. The offsets go negative when the image is larger than the screen.
      ox = (screenWidth - imgWidth) / 2;
      oy = (screenHeight - imgHeight) / 2;
      break;

    // Scale with image ratio
    case 2:
      // The larger ratio makes the image cover both dimensions and crops the other one. For
      // example, a 400x400 image on an 800x600 screen gives sx 2, an 800x800 image and oy -100.
      sy = sx = Math.max(screenWidth / imgWidth,
              screenHeight / imgHeight);

      ox = (screenWidth - imgWidth * sx) / 2;
      oy = (screenHeight - imgHeight * sx) / 2;

      // Limit the offset by the top inset
      if (topInset > 0) {
        // oy never exceeds screenHeight minus the inset scaled by sx.
        oy = Math.min(oy, screenHeight - topInset * sx);
      }
      break;

    // Scale with screen ratio
    case 1:
      // Stretches each axis independently, so the aspect ratio is not kept and the image fills the
      // screen from the origin.
      sx = screenWidth / imgWidth;
      sy = screenHeight / imgHeight;
      break;

    // Scale width for stitching
    case 4:
      // Three scaled copies span the screen width. For example, screen 900 and image 100 give sx
      // 3, a scaled width of 300 and ox 300.
      sy = sx = screenWidth / (imgWidth * 3);

      ox = (screenWidth - imgWidth * sx) / 2;
      oy = (screenHeight - imgHeight * sx) / 2;
      break;
    }

    // Center transformation
    transform.setScale(sx, sy);
    transform.setTranslate(ox, oy);
  }


  /**
   * (non-Javadoc)
   * @see Activity#onShow()
   */
  @Override
  public void onShow() {
    // Initialize control
    state = 2;

    // Load background
    loadImage(Engine.splashImage, 4, -1);

    // Start timer
    startTime = (int) ArrayUtils.currentTime();
  }

  /**
   * (non-Javadoc)
   * @see Activity#onResize(int,
   *      int)
   */
  @Override
  public void onResize(int width, int height) {
    // Reset renderer
    NativeBridge.runtime.resetView();

    // Relayout image
    layoutImage();
  }

  /**
   * (non-Javadoc)
   * @see Activity#onHide()
   */
  @Override
  public void onHide() {
    // Dispose loaded resources
    if (image != null) {
      image.dispose();
      image = null;
    }

    // Unload game resources
    ArrayUtils.releaseResources();
  }

  /**
   * (non-Javadoc)
   * @see Activity#update()
   */
  @Override
  public void update() {
    // Loops so a finished fade runs its next state in the same update. Every other path returns or
    // breaks out.
    while (true) {
      // Time elapsed since the current phase started.
      int elapsed = (int) ArrayUtils.currentTime() - this.startTime;

      switch (this.state) {
      // Wait for initialization
      case 2: {
        // The first update after onShow only advances the state, so the splash image has been on
        // screen for a frame before loading starts.
        this.state = 3;
        return;
      }

      // Show splash screen
      case 3: {
        // Preload game during the first second
        if (2000 - elapsed > 1000) {
          // Loading steps run only while less than 1000 has elapsed. Elapsed time is re-read so
          // the time spent loading counts toward the 2000 threshold.
          NativeBridge.runtime.loadStep();
          elapsed = (int) ArrayUtils.currentTime()
                  - this.startTime;
        }

        // Finished
        if (elapsed > 2000) {
          // Fades to opaque black, then switches the image in state 4.
          startFade(0, 255, 4);
        }
        return;
      }

      // Switch splash image
      case 4:
        // Increase cycle count
        repeatCount++;

        // Show next splash image
        if (repeatCount <= 0) {
          loadImage(Engine.splashImage + repeatCount, 0, -1);
          startFade(255, 0, 3);
        }
        // Show logo image
        else {
          // The logo uses cover scaling and clears with color 0. It fades in from opaque, then
          // loading continues in state 5.
          loadImage(Engine.logoImage, 2, 0);
          startFade(255, 0, 5);
        }

        // Loop splash screen
        frameTicks++;
        // The timer restarts here, so the 3500 threshold in state 6 covers the fade, the loading
        // and the delay together.
        this.startTime = (int) ArrayUtils.currentTime();
        return;

      // Load game
      case 5:
        // Loading finished
        if (NativeBridge.runtime.loadStep()) {
          // Until loadStep reports completion, one step runs per update.
          this.state = 6;
          return;
        }
        break;

      // Add delay and load 1st screen
      case 6: {
        // Finished
        if (elapsed > 2000 + 1500) {
          // State 0 matches no case, so later updates do nothing.
          this.state = 0;

          // Show Menu screen
          NativeBridge.runtime.showMenu();
          return;
        }
        break;
      }

      // Fade animation
      case 1: {
        // Finished
        if (++frameTicks > fadeDuration) {
          // continue re-enters the switch with the new state immediately.
          this.state = this.nextState;
          continue;
        }
        break;
      }
      }

      break;
    }
  }

  /**
   * (non-Javadoc)
   * @see Activity#draw()
   */
  @Override
  public void draw() {
    // Clear screen
    GlRenderer.clear(clearColor);

    // Draw background image
    if (image != null && !image.isEmpty()) {
      image.draw(transform);
    }

    // Draw fade screen
    if (state == 1) {
      // The interpolated value is shifted into the top byte of the color with the low 24 bits
      // zero, giving a black overlay.
      Graphics.fillRect(MathUtil.ramp(fadeFrom, fadeTo, frameTicks, fadeDuration) << 24,
              0, 0, NativeBridge.screenWidth, NativeBridge.screenHeight);
    }
  }
}
