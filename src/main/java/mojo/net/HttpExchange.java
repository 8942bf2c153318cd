package mojo.net;

import mojo.EventDispatcher;

/**
 * An HTTP request-response exchange.
 */
public abstract class HttpExchange extends EventDispatcher {
  /**
   * Not read by this class.
   */
  public int priority;

  /**
   * Fields to maintain.
   */
  protected HttpRequest request;
  protected HttpResponse response;

  /**
   * Constructor.
   * @param request
   * @param response
   */
  public HttpExchange(HttpRequest request,
          HttpResponse response) {
    // Request and response are kept as given. Listeners read the response through getResponse
    // after completion.
    this.request = request;
    this.response = response;
  }

  /**
   * Return the request object.
   * @return The request.
   */
  public final HttpRequest getRequest() {
    return this.request;
  }

  /**
   * Return the response object.
   * @return The response.
   */
  public final HttpResponse getResponse() {
    return this.response;
  }

  /**
   * Process the exchange.
   */
  public abstract void send();
}
