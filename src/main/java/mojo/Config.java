package mojo;

import java.util.Locale;

/**
 * Settings taken from the device.
 */
public final class Config {

    /**
     * Language of the device locale, such as "en" or "ja". FontSet selects the font range that
     * lists it.
     */
    public static String defaultTag = Locale.getDefault().getLanguage();
}
