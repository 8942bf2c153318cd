package mojo.net;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import mojo.TextBuilder;

/**
 * Form encoding (application/x-www-form-urlencoded, UTF-8) of request parameter values.
 */
final class UrlEncoder {
    /**
     * Appends value to out in encoded form: "a b&c" gives "a+b%26c".
     */
    static void encode(TextBuilder out, String value) {
        try {
            out.append(URLEncoder.encode(value, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
