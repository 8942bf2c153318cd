package mojo.util;

import java.util.HashMap;

/**
 * String-keyed map of objects: a parsed JSON object, a request body, a resource cache.
 */
public final class ObjectMap extends HashMap<String, Object> {
}
