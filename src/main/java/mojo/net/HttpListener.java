package mojo.net;

import mojo.EventDispatcher;

/**
 * Listener for HTTP requests.
 * <p />
 * Routes <i>HttpExchange</i> events to <i>onStart</i> and <i>onComplete</i>.
 */
public class HttpListener extends EventDispatcher {
  /**
   * Notify HTTP exchange started.
   * @param exchange
   */
  public void onStart(HttpExchange exchange) {
  }

  /**
   * Notify HTTP exchange finished.
   * @param exchange
   */
  public void onComplete(HttpExchange exchange) {
  }

  /**
   * (non-Javadoc)
   * @see EventDispatcher#handleEvent(int,
   *      Object, Object)
   */
  @Override
  public void handleEvent(int code, Object source, Object data) {
    // Codes other than 1, 2 and 3 are ignored.
    switch (code) {
    case 1:
    // Codes 1 and 2 both count as a start. The source must be an HttpExchange, or the cast throws
    // ClassCastException.
    case 2: {
      onStart((HttpExchange) source);
      break;
    }

    // Code 3 means the exchange finished, whether or not a body arrived.
    case 3: {
      onComplete((HttpExchange) source);
      break;
    }
    }
  }
}
