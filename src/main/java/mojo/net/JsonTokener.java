package mojo.net;

import mojo.ArrayUtils;
import mojo.TextFormat;
import mojo.TextBuilder;
import mojo.util.ObjectList;
import mojo.util.ObjectMap;

/**
 * Extracts characters, tokens and values from a JSON source string.
 */
final class JsonTokener {
  /**
   * Input text.
   */
  private String text;

  /**
   * Parser state.
   */
  private int pos = 0;

  /**
   * Empty array.
   */
  private final static ObjectList EMPTY_ARRAY = new ObjectList(0);

  /**
   * Construct a JsonTokener from a string.
   * @param s A source string.
   */
  public JsonTokener(String s) {
    this.text = s;
  }

  /**
   * Extract next string with size n.
   * @param n
   */
  private String next(int n) throws JsonException {
    /* Calculate end position */
    int begin = this.pos;
    int end = begin + n;

    // At least one character must remain after the n taken. In a string escape this is the closing
    // quote.
    if (end >= text.length()) {
      throw new JsonException(syntaxError("Substring bounds error"));
    }

    /* Implicitly move cursor */
    this.pos += n;
    return text.substring(begin, end);
  }

  /**
   * Generate syntax error message.
   * @param message
   */
  private String syntaxError(String message) {
    // Make a syntax error.
    TextBuilder fmt = new TextBuilder(message);

    fmt.append(" at character ");
    TextFormat.appendInt(fmt, pos);
    fmt.append(" of ");
    // The entire input is appended, so messages grow with the text.
    fmt.append(text);

    return fmt.toString();
  }

  /**
   * Back up one character. This provides a sort of lookahead capability so that
   * you can test for a digit or letter before attempting to parse the next
   * number or identifier.
   */
  private void back() {
    // At position 0 this does nothing.
    if (pos > 0) {
      pos -= 1;
    }
  }

  /**
   * Get the next char in the string, skipping whitespace and comments.
   * @throws JsonException
   * @return A character, or 0 if there are no more characters.
   */
  private char nextClean() throws JsonException {
    for (;;) {
      char c = nextChar();
      if (c == '/') {
        switch (nextChar()) {
        case '/':
          do {
            c = nextChar();
          } while (c != '\n' && c != '\r' && c != 0);
          break;

        case '*':
          for (;;) {
            c = nextChar();
            if (c == 0) {
              throw new JsonException(syntaxError("Unclosed comment."));
            } else if (c == '*') {
              if (nextChar() == '/') {
                break;
              }
              back();
            }
          }
          break;
        default:
          // A lone '/' is returned as an ordinary character.
          back();
          return '/';
        }
      } else if (c == '#') {
        do {
          c = nextChar();
        } while (c != '\n' && c != '\r' && c != 0);
      } else if (c == 0 || c > ' ') {
        return c;
      }
    }
  }

  /**
   * Get the next char in the string.
   * @return A character, or 0 if there are no more characters.
   */
  private char nextChar() {
    if (pos < text.length()) {
      char ch = text.charAt(pos);
      pos += 1;
      return ch;
    } else {
      // The end still counts as a character read, so back() after it stays at the end.
      pos += 1;
      return 0;
    }
  }

  /**
   * Get the next value.
   * @throws JsonException If syntax error.
   * @return An object.
   */
  @SuppressWarnings("unchecked")
  public Object nextValue() throws JsonException {
    char c;
    String string;

    c = nextClean();
    switch (c) {
    case '"':
    // Single-quoted strings are accepted. Only the quote that opened the string closes it.
    case '\'':
      TextBuilder sb = new TextBuilder();

      for (;;) {
        char ch = nextChar();
        switch (ch) {
        // A raw line break or the end of the text inside a string is rejected.
        case 0:
        case '\n':
        case '\r':
          throw new JsonException(syntaxError("Unterminated string"));

        case '\\':
          ch = nextChar();
          switch (ch) {
          case 'b':
            ch = 0x08; /* backspace */
            break;
          case 'f':
            ch = 0x0C; /* form feed */
            break;
          case 'n':
            ch = '\n'; /* newline */
            break;
          case 'r':
            ch = '\r'; /* carriage return */
            break;
          case 't':
            ch = '\t'; /* tab */
            break;
          case 'u':
            string = next(4);
            // Takes exactly four hex digits. Non-hex digits make Integer.parseInt throw
            // NumberFormatException.
            ch = (char) Integer.parseInt(string, 16);
            break;
          case 'x':
            // Takes exactly two hex digits.
            string = next(2);
            ch = (char) Integer.parseInt(string, 16);
            break;
          // Other escapes yield the character itself, so \" gives " and \\ gives \.
          default:
            break;
          }
          break;

        default:
          // Unescaped closing quote ends the string
          if (ch == c) {
            return sb.toString();
          }
          break;
        }

        sb.append(ch);
      }

    case '{':
      // Steps back so the brace is read again and verified.
      back();

      ObjectMap m = new ObjectMap();

      // Make sure starts with a brace.
      if (nextClean() != '{') {
        throw new JsonException(syntaxError("A JSONObject text must begin with '{'"));
      }

      for (;;) {
        c = nextClean();

        switch (c) {
        case 0:
          throw new JsonException(syntaxError("A JSONObject text must end with '}'"));
        case '}':
          return m;
        default:
          break;
        }

        // Parse the key, separator and value
        back();
        // The key may be any value, including an unquoted word, and is converted to a string.
        String key = ArrayUtils.asString(nextValue());

        // The key is followed by ':'. We will also tolerate '=' or '=>'.
        c = nextClean();
        // Accepts '=' or '=>' as well as ':'.
        if (c == '=') {
          if (nextChar() != '>') {
            back();
          }
        } else if (c != ':') {
          throw new JsonException(syntaxError("Expected a ':' after a key"));
        }

        m.put(key, nextValue());

        // Pairs are separated by ','. We will also tolerate ';'.
        switch (nextClean()) {
        case ';':
        case ',':
          // A trailing separator before '}' is accepted.
          if (nextClean() == '}') {
            return m;
          }
          back();
          break;
        case '}':
          return m;
        default:
          throw new JsonException(syntaxError("Expected a ',' or '}'"));
        }
      }

    case '[':
      back();

      ObjectList v = new ObjectList();

      if (nextClean() == '[') {
        if (nextClean() == ']') {
          // Every empty array is the same shared instance, so callers must not modify it.
          return EMPTY_ARRAY;
        }

        for (;;) {
          back();

          // An empty slot such as [1,,2] adds a null element.
          if (nextClean() == ',') {
            back();
            v.add(null);
          } else {
            back();

            v.add(nextValue());
          }

          switch (nextClean()) {
          case ';':
          case ',':
            // A trailing separator before ']' is accepted.
            if (nextClean() == ']') {
              return v;
            }
            break;
          case ']':
            return v;
          default:
            throw new JsonException(syntaxError("Expected a ',' or ']'"));
          }
        }
      } else {
        throw new JsonException(syntaxError("A JSONArray text must start with '['"));
      }

    default:
      break;
    }

    // Accumulate a token.
    TextBuilder sb = new TextBuilder();
    char ch = c;
    // Collects characters until a control character or a delimiter. Interior spaces stay, so "abc
    // def" is one token.
    while (ch >= ' ' && ",:]}/\\\"[{;=#".indexOf(ch) < 0) {
      sb.append(ch);
      ch = nextChar();
    }
    // Leaves the delimiter for the caller to read.
    back();

    // Trim whitespace tolerantly
    string = sb.toString().trim();

    if (string.equals("")) {
      throw new JsonException(syntaxError("Missing value."));
    }

    // Invoke value factory
    if (string.equalsIgnoreCase("true")) {
      return Boolean.TRUE;
    }
    if (string.equalsIgnoreCase("false")) {
      return Boolean.FALSE;
    }
    if (string.equalsIgnoreCase("null")) {
      return null;
    }

    // If it might be a number, try converting it.
    if ((c >= '0' && c <= '9') || c == '.' || c == '-' || c == '+') {
      // If it's an integer number
      if (string.indexOf('.') == -1 && string.indexOf('e') == -1) {
        // Values without '.' or 'e' that fit in an int become Integer, and others become Long. For
        // example, 3000000000 yields a Long.
        long n = Long.parseLong(string);
        if (n <= Integer.MAX_VALUE && n >= Integer.MIN_VALUE) {
          return new Integer((int) n);
        } else {
          return new Long(n);
        }
      } else {
        // Fractional numbers are returned as Float, not Double.
        return Float.parseFloat(string);
      }
    }

    // Any other token is returned as a plain string.
    return string;
  }
}
