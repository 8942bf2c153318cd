package mojo.net;

import mojo.Base;
import mojo.util.StringUtils;

import proguard.annotation.KeepPublicClassMembers;

/**
 * An HTTP response object representing a HTTP response.
 */
@KeepPublicClassMembers
final public class HttpResponse extends Base {
  /**
   * Status codes compared against getResponseCode. The response code stays 0 until it is set.
   */
  public static final int SC_OK = 200;
  public static final int SC_BAD_REQUEST = 400;
  public static final int SC_UNAUTHORIZED = 401;
  public static final int SC_FORBIDDEN = 403;

  /**
   * Fields to maintain.
   */
  private int responseCode;
  private String contentEncoding;
  private String contentType;
  private byte[] contentData;

  /**
   * Return the content as string.
   */
  public final String getContentAsString() {
    // Missing content reads as an empty string.
    return contentData == null ? "" : StringUtils.fromBytes(contentData,
            contentData.length);
  }

  /**
   * Get response data.
   * @return The response data.
   */
  public final byte[] getContentData() {
    return this.contentData;
  }

  /**
   * Return the content encoding.
   * @return The content encoding.
   */
  public final String getContentEncoding() {
    return this.contentEncoding;
  }

  /**
   * Return the content type.
   * @return The content type.
   */
  public final String getContentType() {
    return this.contentType;
  }

  /**
   * Return the response code.
   * @return The response code.
   */
  public final int getResponseCode() {
    return this.responseCode;
  }

  /**
   * Set response data.
   * @param content
   */
  public final void setContentData(byte[] content) {
    this.contentData = content;
  }

  /**
   * Set content encoding field.
   * @param contentEncoding
   */
  public final void setContentEncoding(String contentEncoding) {
    this.contentEncoding = contentEncoding;
  }

  /**
   * Set content type.
   * @param contentType
   */
  public final void setContentType(String contentType) {
    this.contentType = contentType;
  }

  /**
   * Set response code.
   * @param responseCode
   */
  public final void setResponseCode(int responseCode) {
    this.responseCode = responseCode;
  }

}
