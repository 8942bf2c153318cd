package mojo;

import android.content.Context;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * The game's view. Its game thread sets up EGL, then runs a frame about every 33 ms while the
 * game runs and waits while it is paused. What the UI thread learns about the surface (ready,
 * lost, resized) it hands to the game thread as requests, served between frames.
 */
public final class GameView extends GameSurfaceView implements Runnable {
    private static final int RESUME = 1, PAUSE = 2, RESIZE = 4;

    private Thread thread;
    /**
     * Requests for the game thread (RESUME, PAUSE, RESIZE bits); guarded by this.
     */
    private int requests;

    public GameView(Context context) {
        super(context);
        initView();
    }

    /**
     * Starts the game thread; a view made again after an exit starts afresh.
     */
    @Override
    protected void onInitGl() {
        exitRequested = false;
        destroyed = false;
        thread = new Thread(this, "GameThread");
        thread.start();
    }

    @Override
    public void run() {
        initEgl();
        try {
            while (!exitRequested) {
                long start = System.nanoTime();
                serveRequests();
                if (!paused) {
                    swapFrame();
                    // swapFrame sleeps through SystemClock, which a test host may only pretend
                    // to do; the frame still lasts its 33 ms.
                    long left = 33 - (System.nanoTime() - start) / 1000000;
                    if (left > 0) {
                        Thread.sleep(left);
                    }
                }
            }
        } catch (InterruptedException e) {
            // Ends the game like an exit.
        }
        destroyEgl();
        ArrayUtils.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ArrayUtils.activity.finish();
            }
        });
    }

    /**
     * Carries out the requests of the UI thread; while paused, waits for one (or the exit).
     */
    private synchronized void serveRequests() throws InterruptedException {
        while (requests == 0 && paused && !exitRequested) {
            wait();
        }
        int r = requests;
        requests = 0;
        if ((r & PAUSE) != 0) {
            onPauseGame();
        }
        if ((r & RESUME) != 0) {
            onResumeGame();
        }
        if ((r & RESIZE) != 0) {
            onSurfaceSize();
        }
        notifyAll();
    }

    private synchronized void request(int what) {
        requests |= what;
        notifyAll();
    }

    @Override
    protected void onSurfaceReady() {
        request(RESUME);
    }

    @Override
    protected void onSurfaceSizeChanged() {
        request(RESIZE);
    }

    /**
     * The surface is about to go: the game pauses and lets go of it before this returns.
     */
    @Override
    protected synchronized void onSurfaceLost() {
        request(PAUSE);
        try {
            while ((requests & PAUSE) != 0 && thread.isAlive()) {
                wait(100);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Ends the game thread, which tears EGL down and finishes the activity. From another thread
     * this waits until it has.
     */
    @Override
    protected void onExit() {
        requestExit();
        synchronized (this) {
            notifyAll();
        }
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Gamepad sticks and triggers become the axes sent each frame; a hovering mouse is queued as
     * a pointer; the wheel scrolls by the platform's scroll distance.
     */
    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        int source = event.getSource();
        if ((source & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK
                && event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            leftStickX = event.getAxisValue(MotionEvent.AXIS_X);
            leftStickY = event.getAxisValue(MotionEvent.AXIS_Y);
            rightStickX = event.getAxisValue(MotionEvent.AXIS_Z);
            rightStickY = event.getAxisValue(MotionEvent.AXIS_RZ);
            leftTrigger = event.getAxisValue(MotionEvent.AXIS_LTRIGGER);
            rightTrigger = event.getAxisValue(MotionEvent.AXIS_RTRIGGER);
            // sendAxes sends the new values at the next frame
            changedAxesMask = -1;
            return true;
        }
        if ((source & InputDevice.SOURCE_CLASS_POINTER) != 0) {
            switch (event.getActionMasked()) {
            case MotionEvent.ACTION_HOVER_MOVE:
                queuePointer((int) (event.getX() * scaleX + 0.5f), (int) (event.getY() * scaleY + 0.5f),
                        event.getButtonState(), event.getMetaState());
                return true;
            case MotionEvent.ACTION_SCROLL:
                ViewConfiguration config = ViewConfiguration.get(getContext());
                // Wheel up moves the content down, as dragging it down would.
                scrollDeltaX -= event.getAxisValue(MotionEvent.AXIS_HSCROLL) * config.getScaledHorizontalScrollFactor();
                scrollDeltaY -= event.getAxisValue(MotionEvent.AXIS_VSCROLL) * config.getScaledVerticalScrollFactor();
                eventCounter++;
                return true;
            }
        }
        return super.onGenericMotionEvent(event);
    }
}
