package mojo;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.ConcurrentLinkedQueue;

import android.content.Context;
import android.provider.Settings;

/**
 * The engine's static facade over the platform: the activity, array and string helpers, tasks
 * run on the game thread, and the save slots.
 */
public final class ArrayUtils {

    public static AppConfig activity;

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
        for (int n = pending.size(); n > 0; n--) {
            pending.poll().run();
        }
    }

    /**
     * The key the cloud requests are signed with. The server's shared key is not part of the
     * program, so it is empty (HMAC accepts an empty key).
     */
    public static String getSecret() {
        return "";
    }

    /**
     * A number that stays the same for this device and app across runs: the hash of the
     * device's ANDROID_ID.
     */
    public static int getDeviceSeed() {
        return String.valueOf(Settings.Secure.getString(activity.getContentResolver(),
                Settings.Secure.ANDROID_ID)).hashCode();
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
