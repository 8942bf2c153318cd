package mojo.net;

/**
 * Thrown when JSON text cannot be parsed.
 */
@SuppressWarnings("serial")
public final class JsonException extends Exception {
  /**
   * Messages from JsonTokener include the position and the whole input text.
   */
  public JsonException(String message) {
    super(message);
  }
}
