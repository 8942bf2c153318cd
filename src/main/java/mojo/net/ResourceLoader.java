package mojo.net;

import mojo.ArrayUtils;
import mojo.Image;
import mojo.util.ObjectMap;

/**
 * A resource pool.
 */
final public class ResourceLoader extends HttpListener {
  /**
   * Global instance.
   */
  public static ResourceLoader instance;

  /**
   * Initialize pool.
   */
  private ObjectMap cache = new ObjectMap();

  /**
   * Get image from loaded resources.
   */
  public final Image getResource(String key) {
    // Returns null for keys that are not loaded yet.
    return (Image) cache.get(key);
  }

  /**
   * (non-Javadoc)
   * @see HttpListener#onStart(HttpExchange)
   */
  @Override
  public final void onStart(HttpExchange exchange) {
    // A start is reported with code 1 and the URI, the same code a failed load sends.
    dispatchEvent(1,
            exchange.getRequest().getURI());
  }

  /**
   * Load resource.
   * @param key
   */
  public final void load(String key) {
    // Fast-path: Resource already loaded
    if (cache.get(key) != null) {
      // A cached hit notifies synchronously, before load returns.
      dispatchEvent(2, key);
      return;
    }

    // Load locally if a path
    // else send request
    if (key.indexOf(":") == -1) {
      // Keys without ':' are local paths, and the rest are fetched over HTTP.
      Image image = ArrayUtils.loadImage(key);

      if (image != null) {
        cache.put(key, image);
        dispatchEvent(2, key);
      } else {
        // A local load that fails reports code 1.
        dispatchEvent(1, key);
      }
    } else {
      // Create exchange object
      HttpExchange exchange = ArrayUtils.createExchange(HttpRequest.createGET(key, null, 0),
              new HttpResponse());

      // The listener is added before send so completion reaches onComplete.
      exchange.addListener(this);
      exchange.send();
    }
  }

  /**
   * (non-Javadoc)
   * @see HttpListener#onComplete(HttpExchange)
   */
  @Override
  public final void onComplete(HttpExchange exchange) {
    // Stays 1 unless the body decodes into an image.
    int event = 1;
    // The request URI equals the key passed to load, because a GET without parameters keeps the
    // URL unchanged.
    String key = exchange.getRequest().getURI();
    byte[] data = exchange.getResponse().getContentData();

    // Create resource
    if (data != null) {
      Image image = ArrayUtils.decodeImage(data, data.length);
      if (image != null) {
        cache.put(key, image);
        event = 2;
      }
    }

    // Notify listeners
    dispatchEvent(event, key);
  }
}
