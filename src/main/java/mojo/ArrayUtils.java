package mojo;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.io.InputStream;
import java.lang.ref.PhantomReference;
import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.view.inputmethod.InputMethodManager;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.InputFilter;
import android.widget.EditText;
import android.provider.Settings;
import android.util.Log;
import android.view.View;

import mojo.iap.PurchaseService;
import mojo.iap.billing.BillingPurchaseService;
import mojo.net.HttpExchange;
import mojo.net.HttpRequest;
import mojo.net.HttpResponse;
import mojo.play.GamesBase;
import mojo.play.PlayGamesManager;
import mojo.util.DispatchTask;

/**
 * The engine's static facade over the platform: the activity, array and string helpers, tasks
 * run on the game thread, and the save slots.
 */
public final class ArrayUtils {

    public static AppConfig activity;

    /**
     * The game's view: the one view of the activity.
     */
    public static View rootView;

    /**
     * The game (the same object under both names) and its view.
     */
    public static NativeBridge app, nativeBridge;
    public static GameSurfaceView gameView;

    /**
     * Input flags, one bit each (see isInputMode): 3 a gamepad was used; from the configuration
     * 4 a hardware keyboard, 5 the keyboard is hidden, 9 a touch screen, 10 d-pad navigation.
     */
    public static volatile int pendingFlags;

    /**
     * GL objects released on the game thread once their owners are unreachable (see track).
     */
    private static final ReferenceQueue<Object> dropped = new ReferenceQueue<>();
    private static final Set<Tracked> tracked = ConcurrentHashMap.newKeySet();

    private static final class Tracked extends PhantomReference<Object> {
        final Paintable release;

        Tracked(Object owner, Paintable release) {
            super(owner, dropped);
            this.release = release;
        }
    }

    /**
     * Tasks waiting for the game thread; any thread may add.
     */
    private static final ConcurrentLinkedQueue<Runnable> pending = new ConcurrentLinkedQueue<>();

    /**
     * System.arraycopy: len elements of src from srcPos to dst from dstPos.
     */
    public static void copy(Object src, int srcPos, Object dst, int dstPos, int len) {
        System.arraycopy(src, srcPos, dst, dstPos, len);
    }

    /**
     * The first n ints of src into dst.
     */
    public static void copyInts(int[] src, int[] dst, int n) {
        System.arraycopy(src, 0, dst, 0, n);
    }

    public static byte[] copyOf(byte[] src, int length) {
        return Arrays.copyOf(src, length);
    }

    public static String newString(char[] chars, int length) {
        return new String(chars, 0, length);
    }

    /**
     * The text of value, or null for null.
     */
    public static String asString(Object value) {
        return value == null ? null : value.toString();
    }

    /**
     * Equal values, or both null.
     */
    public static boolean areEqual(Object a, Object b) {
        return Objects.equals(a, b);
    }

    /**
     * Queues task to run on the game thread at the next flush().
     */
    public static void runLater(Runnable task) {
        pending.add(task);
    }

    /**
     * Runs the tasks queued before this call, in order. Tasks they queue wait for the next
     * flush.
     */
    public static void flush() {
        for (Reference<?> r; (r = dropped.poll()) != null; ) {
            tracked.remove(r);
            ((Tracked) r).release.release();
        }
        for (int n = pending.size(); n > 0; n--) {
            pending.poll().run();
        }
    }

    public static void runAsync(Runnable task) {
        runLater(task);
    }

    /**
     * Runs release.release() on the game thread, at a flush after owner has become unreachable.
     */
    public static void track(Object owner, Paintable release) {
        tracked.add(new Tracked(owner, release));
    }

    /**
     * Lets go of what loading left behind: a collection queues the GL objects nobody holds any
     * more for release at the next flush.
     */
    public static void releaseResources() {
        System.gc();
    }

    /**
     * Set-up on the game thread once the GL context is current.
     */
    static void init() {
        GlRenderer.init();
        onConfigChanged(activity.getResources().getConfiguration());
    }

    /**
     * Takes the input flags 4, 5, 9 and 10 from the configuration; the gamepad flag stays.
     */
    public static void onConfigChanged(Configuration config) {
        int flags = pendingFlags & 8;
        flags |= config.keyboard != Configuration.KEYBOARD_NOKEYS ? 1 << 4 : 0;
        flags |= config.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES ? 1 << 5 : 0;
        flags |= config.touchscreen == Configuration.TOUCHSCREEN_FINGER ? 1 << 9 : 0;
        flags |= config.navigation == Configuration.NAVIGATION_DPAD ? 1 << 10 : 0;
        pendingFlags = flags;
    }

    public static boolean isInputMode(int flag) {
        return (pendingFlags >> flag & 1) != 0;
    }

    public static boolean hasFlag(int flag) {
        return isInputMode(flag);
    }

    /**
     * The asset file of that name as a reader; a missing asset is an error.
     */
    public static DataReader openStream(String name) {
        try {
            return new DataReader(activity.getAssets().open(name));
        } catch (IOException e) {
            throw new IllegalStateException("asset " + name, e);
        }
    }

    public static DataReader openReader(String name) {
        return openStream(name);
    }

    /**
     * The image file of that name in the assets, on a texture of its own, or null when it cannot
     * be read. Runs on the game thread.
     */
    public static Image loadImage(String path) {
        try (InputStream in = activity.getAssets().open(path)) {
            return toImage(BitmapFactory.decodeStream(in));
        } catch (IOException e) {
            return null;
        }
    }

    public static Image loadTexture(String path) {
        return loadImage(path);
    }

    /**
     * The image encoded in data[0..length), or null when it cannot be decoded.
     */
    public static Image decodeImage(byte[] data, int length) {
        return toImage(BitmapFactory.decodeByteArray(data, 0, length));
    }

    private static Image toImage(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        Image image = new Image(bitmap);
        bitmap.recycle();
        return image;
    }

    /**
     * An image file of the assets, decoded but not yet a texture; a missing one is an error.
     */
    public static Picture openImage(String path) {
        try (InputStream in = activity.getAssets().open(path)) {
            return new Picture(BitmapFactory.decodeStream(in));
        } catch (IOException e) {
            throw new IllegalStateException("image " + path, e);
        }
    }

    public static final class Picture {
        private final Bitmap bitmap;

        Picture(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        /**
         * The picture on a texture of its own (game thread).
         */
        public Bone createTexture() {
            Bone texture = Image.createTexture(bitmap);
            bitmap.recycle();
            return texture;
        }
    }

    public static Sound createSound(int channel, String path) {
        return new Sound(channel, path);
    }

    /**
     * The settings kept on the device: features, counters and volumes.
     */
    private static SharedPreferences settings() {
        return activity.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    /**
     * Whether the build offers feature n (setting "feature" + n): 3 gamepad play, 12 TV, 13 more
     * games and news, 14 the help web page. 13 and 14 are on unless set otherwise.
     */
    public static boolean hasFeature(int n) {
        return settings().getBoolean("feature" + n, n == 13 || n == 14);
    }

    /**
     * The persisted counter n, 0 until set.
     */
    public static int getCounter(int n) {
        return settings().getInt("counter" + n, 0);
    }

    public static void setCounter(int n, int value) {
        settings().edit().putInt("counter" + n, value).apply();
    }

    /**
     * The volume of channel 0 (music) or 1 (sounds), 0 to 100; full until set.
     */
    public static int getVolume(int channel) {
        return settings().getInt("volume" + channel, 100);
    }

    public static void setVolume(int channel, int volume) {
        settings().edit().putInt("volume" + channel, volume).apply();
    }

    public static boolean verifySignature(String expected, String actual) {
        return areEqual(expected, actual);
    }

    public static boolean matches(String a, String b) {
        return areEqual(a, b);
    }

    public static boolean matchesLocale(String language, String tag) {
        return areEqual(language, tag);
    }

    public static void setOverscan(boolean on) {
        gameView.setOverscan(on);
    }

    public static void applyFlag(boolean overscan) {
        setOverscan(overscan);
    }

    public static String deviceModel() {
        return Build.MODEL;
    }

    public static String getPlatform() {
        return deviceModel();
    }

    /**
     * Dots per inch of the drawing surface.
     */
    public static float getDensity() {
        return GameSurfaceView.pixelDensity;
    }

    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    public static long currentTime() {
        return currentTimeMillis();
    }

    public static long now() {
        return currentTimeMillis();
    }

    /**
     * Opens the web page in the browser.
     */
    public static void openUrl(final String url) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        });
    }

    public static void openLink(String url) {
        openUrl(url);
    }

    public static void showKeyboard() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                keyboard().showSoftInput(gameView, InputMethodManager.SHOW_IMPLICIT);
            }
        });
    }

    public static void hideKeyboard() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                keyboard().hideSoftInputFromWindow(gameView.getWindowToken(), 0);
            }
        });
    }

    private static InputMethodManager keyboard() {
        return (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    public static LevelConfig loadConfig(int kind, String name) {
        return new LevelConfig(kind, name);
    }

    /**
     * The key the cloud requests are signed with. The server's shared key is not part of the
     * program, so it is empty (HMAC accepts an empty key).
     */
    public static String getSecret() {
        return "";
    }

    /**
     * Writes an error that the program gets over to the system log.
     */
    public static void logException(Throwable error) {
        Log.w("mojo", error);
    }

    public static void logError(String message, Throwable error) {
        Log.w("mojo", message, error);
    }

    /**
     * The online games service (Play Games).
     */
    public static GamesBase getGames() {
        return PlayGamesManager.getInstance();
    }

    public static GamesBase getGamesBase() {
        return getGames();
    }

    /**
     * The store purchases go through (Play billing).
     */
    public static PurchaseService getPurchaseService() {
        return BillingPurchaseService.getInstance();
    }

    /**
     * An HTTP exchange of request and response; send() starts it.
     */
    public static HttpExchange createExchange(HttpRequest request, HttpResponse response) {
        return new HttpTask(request, response);
    }

    /**
     * Whether a network is connected.
     */
    public static boolean isOnline() {
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    public static boolean isConnected() {
        return isOnline();
    }

    /**
     * This device's id for this app (ANDROID_ID).
     */
    public static String getDeviceId() {
        return Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The name of the Google account on the device, or null when there is none.
     */
    public static String getStoredAccount() {
        Account[] accounts = AccountManager.get(activity).getAccountsByType("com.google");
        return accounts.length > 0 ? accounts[0].name : null;
    }

    /**
     * Asks for a text in the system's own dialog, of at most maxLength characters. The dispatcher
     * sends, on the game thread, event 0 with the text on OK and event 1 on cancel.
     */
    public static DefaultDispatcher createDispatcher(final String title, final String text, final int maxLength) {
        final DefaultDispatcher result = new DefaultDispatcher();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final EditText field = new EditText(activity);
                field.setSingleLine(true);
                field.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxLength)});
                field.setText(text);
                new AlertDialog.Builder(activity).setTitle(title).setView(field)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                DispatchTask.dispatchEventLater(result, 0, field.getText().toString());
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                DispatchTask.dispatchEventLater(result, 1, null);
                            }
                        })
                        .show();
            }
        });
        return result;
    }

    /**
     * A number that stays the same for this device and app across runs: the hash of the
     * device's ANDROID_ID.
     */
    public static int getDeviceSeed() {
        return String.valueOf(getDeviceId()).hashCode();
    }

    /**
     * The bytes last written to slot, or null when the slot was never written or cannot be read.
     */
    public static byte[] readSlot(int slot) {
        File file = activity.getFileStreamPath(slotName(slot));
        if (!file.exists()) {
            return null;
        }
        byte[] data = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(data);
        } catch (IOException e) {
            return null;
        }
        return data;
    }

    /**
     * Replaces the slot's bytes with data[0..length), in the app's private files. A failed write
     * loses the save; a partly written slot then fails SaveStore's checks when read.
     */
    public static void writeSlot(int slot, byte[] data, int length) {
        try (FileOutputStream out = activity.openFileOutput(slotName(slot), Context.MODE_PRIVATE)) {
            out.write(data, 0, length);
        } catch (IOException e) {
            // The save is lost, as with a full disk; the game goes on.
        }
    }

    private static String slotName(int slot) {
        return "slot" + slot;
    }
}
