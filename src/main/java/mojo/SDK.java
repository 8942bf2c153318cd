package mojo;

import android.os.Build;
import android.view.View;

/**
 * The platform's API level, and the calls whose form depends on it.
 */
public final class SDK {
    public static int apiLevel;
    public static Compat compat;

    public static class Compat {
        /**
         * Hides the status and navigation bars over the game where the platform has immersive
         * mode (API 19). At the start (layout) the view is also laid out as if the bars were
         * hidden, so it keeps its size when they show.
         */
        @SuppressWarnings("deprecation")
        public void updateSystemUi(View view, boolean layout) {
            if (apiLevel < Build.VERSION_CODES.KITKAT) {
                return;
            }
            int flags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            if (layout) {
                flags |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            }
            view.setSystemUiVisibility(view.getSystemUiVisibility() | flags);
        }
    }
}
