package mojo.net;

import mojo.Base;
import mojo.TextBuilder;
import mojo.util.StringUtils;

import proguard.annotation.KeepPublicClassMembers;

/**
 * An HTTP request object representing a outbound HTTP request.
 */
@KeepPublicClassMembers
final public class HttpRequest extends Base {
  public static final int GET = 0;
  public static final int PUT = 1;
  public static final int POST = 2;

  /**
   * Shared empty body, so a POST without parameters never carries null content.
   */
  private static final byte[] emptyBytes = {};

  /**
   * Fields to maintain.
   */
  private String uri;
  private int method;
  private String contentType;
  private String userAgent;
  private byte[] contentData;

  /**
   * Constructor.
   */
  private HttpRequest() {
  }

  /**
   * Create a request with specified parameters.
   * @param url
   * @param method
   * @param params
   * @param paramCount
   */
  public static HttpRequest create(int method, String url, String[] params,
          int paramCount) {
    // Every method other than GET, including PUT, builds a POST.
    if (method == GET) {
      return createGET(url, params, paramCount);
    } else {
      return createPOST(url, params, paramCount);
    }
  }

  /**
   * Create a POST request.
   * @param url
   * @param params
   * @param paramCount
   */
  public static HttpRequest createPOST(String url, String[] params,
          int paramCount) {
    // Encode parameters
    byte[] rawParams = encodePostParameters(params, paramCount);

    // Initialize request
    HttpRequest r = new HttpRequest();
    r.setURI(url);
    r.setMethod(POST);
    r.setContentType("application/x-www-form-urlencoded");
    r.setContentData(rawParams);

    return r;
  }

  /**
   * Create a GET request.
   * @param url
   * @param params
   * @param paramCount
   */
  public static HttpRequest createGET(String url, String[] params,
          int paramCount) {
    // Encode parameters
    String uri = encodeGetParameters(url, params, paramCount);

    // Initialize request
    HttpRequest r = new HttpRequest();
    // A GET has no content type and no body.
    r.setMethod(GET);
    r.setURI(uri);

    return r;
  }

  /**
   * Encode GET parameters.
   * @param url
   * @param params
   * @param paramCount
   */
  public static String encodeGetParameters(String url, String[] params,
          int paramCount) {
    // params holds flattened key/value pairs and paramCount counts pairs, so the array needs
    // 2*paramCount entries. For example, {"a","1","b",null} with 2 gives url?a=1&b.
    if (paramCount != 0 && params != null && params.length != 0) {
      // Initialize string builder
      TextBuilder sb = new TextBuilder(url);
      sb.append('?');
      // Append each parameter
      for (int i = 0; i < paramCount; i++) {
        // Keys are appended as is, and only values are URL-encoded. A null value emits the key
        // without '='.
        String key = params[i * 2 + 0];
        String value = params[i * 2 + 1];
        sb.append(key);
        if (value != null) {
          sb.append('=');
          UrlEncoder.encode(sb, value);
        }
        // Every pair is followed by '&', and the last one is removed below.
        sb.append('&');
      }
      // Drop the trailing separator
      sb.setLength(sb.length - 1);
      return sb.toString();
    } else {
      return url;
    }
  }

  /**
   * Encode POST parameters.
   */
  public static byte[] encodePostParameters(String[] params, int paramCount) {
    // An empty parameter set yields the shared empty array, not null.
    if (paramCount != 0 && params != null && params.length != 0) {
      // Initialize string builder
      TextBuilder sb = new TextBuilder();
      // Append each parameter
      for (int i = 0; i < paramCount; i++) {
        String key = params[i * 2 + 0];
        String value = params[i * 2 + 1];
        sb.append(key);
        if (value != null) {
          sb.append('=');
          UrlEncoder.encode(sb, value);
        }
        sb.append('&');
      }
      // Drop the trailing separator
      sb.setLength(sb.length - 1);
      return TextBuilder.toBytes(sb.chars, sb.length);
    } else {
      return emptyBytes;
    }
  }

  /**
   * Return the content as a string.
   */
  public final String getContentAsString() {
    // Missing content reads as an empty string.
    return contentData == null ? "" : StringUtils.fromBytes(contentData,
            contentData.length);
  }

  /**
   * Return the content data.
   * @return The content data.
   */
  public final byte[] getContentData() {
    return this.contentData;
  }

  /**
   * Return the content type.
   * @return The content type.
   */
  public final String getContentType() {
    return this.contentType;
  }

  /**
   * Return the HTTP method.
   * @return The HTTP method.
   */
  public final int getMethod() {
    return this.method;
  }

  /**
   * Return method code as string.
   */
  public final String getMethodString() {
    switch (method) {
    case GET:
      return "GET";
    case PUT:
      return "PUT";
    case POST:
      return "POST";
    // Unknown method codes are reported as GET.
    default:
      return "GET";
    }
  }

  /**
   * Return the HTTP URL.
   * @return The HTTP URL.
   */
  public final String getURI() {
    return this.uri;
  }

  /**
   * Return the user agent.
   * @return The user agent.
   */
  public final String getUserAgent() {
    return this.userAgent;
  }

  /**
   * Set content data.
   * @param data
   */
  public final void setContentData(byte[] data) {
    this.contentData = data;
  }

  /**
   * Set content type.
   * @param contentType
   */
  public final void setContentType(String contentType) {
    this.contentType = contentType;
  }

  /**
   * Set request method.
   * @param method
   */
  public final void setMethod(int method) {
    this.method = method;
  }

  /**
   * Set request HTTP URL.
   * @param uri
   */
  public final void setURI(String uri) {
    this.uri = uri;
  }

  /**
   * Set user agent.
   * @param userAgent
   */
  public final void setUserAgent(String userAgent) {
    this.userAgent = userAgent;
  }
}
