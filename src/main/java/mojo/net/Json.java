package mojo.net;

import java.util.Map;

import org.json.JSONObject;

import mojo.TextBuilder;
import mojo.util.ObjectList;
import mojo.util.ObjectMap;

/**
 * JSON text to and from values: objects are ObjectMaps, arrays ObjectLists, numbers Integer,
 * Long or Float, plus String, Boolean and null (parsing through JsonTokener).
 */
public final class Json {

    /**
     * Appends object as JSON text. indent is the number of spaces each nesting level is indented
     * by, with one member a line; 0 writes everything on one line.
     */
    public static void write(TextBuilder out, int indent, ObjectMap object) {
        writeValue(out, indent, 0, object);
    }

    private static void writeValue(TextBuilder out, int indent, int depth, Object value) {
        if (value instanceof Map) {
            out.append('{');
            int n = 0;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                if (n++ > 0) {
                    out.append(',');
                }
                newLine(out, indent, depth + 1);
                out.append(JSONObject.quote(String.valueOf(e.getKey()))).append(':');
                writeValue(out, indent, depth + 1, e.getValue());
            }
            if (n > 0) {
                newLine(out, indent, depth);
            }
            out.append('}');
        } else if (value instanceof ObjectList) {
            ObjectList list = (ObjectList) value;
            out.append('[');
            for (int i = 0; i < list.size; i++) {
                if (i > 0) {
                    out.append(',');
                }
                newLine(out, indent, depth + 1);
                writeValue(out, indent, depth + 1, list.items[i]);
            }
            if (list.size > 0) {
                newLine(out, indent, depth);
            }
            out.append(']');
        } else if (value instanceof String) {
            out.append(JSONObject.quote((String) value));
        } else {
            // Numbers, booleans and null read the same in JSON.
            out.append(String.valueOf(value));
        }
    }

    private static void newLine(TextBuilder out, int indent, int depth) {
        if (indent > 0) {
            out.append('\n');
            for (int i = indent * depth; i > 0; i--) {
                out.append(' ');
            }
        }
    }

    /**
     * The object text holds, or null when text is not valid JSON or not an object.
     */
    public static ObjectMap parseObject(String text) {
        Object value = parse(text);
        return value instanceof ObjectMap ? (ObjectMap) value : null;
    }

    /**
     * The array text holds, or null when text is not valid JSON or not an array.
     */
    public static ObjectList parseArray(String text) {
        Object value = parse(text);
        return value instanceof ObjectList ? (ObjectList) value : null;
    }

    private static Object parse(String text) {
        try {
            return new JsonTokener(text).nextValue();
        } catch (JsonException e) {
            return null;
        }
    }

    /**
     * The member as text (a number as its digits), or null when absent or null.
     */
    public static String getString(ObjectMap object, String key) {
        Object value = object.get(key);
        return value == null ? null : value.toString();
    }

    /**
     * The member's int value, or def when it is absent or not a number.
     */
    public static int getInt(ObjectMap object, String key, int def) {
        Object value = object.get(key);
        return value instanceof Number ? ((Number) value).intValue() : def;
    }
}
