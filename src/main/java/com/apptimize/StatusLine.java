/*
 * Parses a status-line string into a numeric code and a message, and formats it back. The parse
 * method picks where the code starts from the line's prefix, reads exactly three characters there
 * as the code, and takes everything after a following space as the message. Malformed input raises
 * ProtocolException through sneakyThrow without a throws clause.
 */
package com.apptimize;

import java.net.ProtocolException;

/**
 * A parsed status line: a three-digit code followed by an optional message.
 */
public final class StatusLine {
  public final int code;
  public final String message;
  private static final String[] STRINGS = {
      decode(""),
      decode(""),
      decode(""),
      decode(""),
      decode(""),
      decode(""),
      decode("")
  };

  public StatusLine(int code, String message) {
    this.code = code;
    this.message = message;
  }

  public static StatusLine parse(String statusLine) {
    try {
      int mode = ParserFlags.mode;
      int codeStart;
      String message;
      // A null line is not an error: callers get null back and must check for it.
      if (statusLine == null) {
        return null;
      }
      // The prefix decides where the three-digit code starts; the message after it is optional.
      if (statusLine.startsWith(STRINGS[5])) {
        // This prefix needs a space at index 8. The code then occupies indexes 9 to 11.
        if (statusLine.length() < 9 || statusLine.charAt(8) != ' ') {
          throw new ProtocolException(STRINGS[3] + statusLine);
        } else {
          codeStart = 9;
        }

      } else if (statusLine.startsWith(STRINGS[0])) {
        codeStart = 4;

      } else {
        throw new ProtocolException(STRINGS[6] + statusLine);
      }
      // A nonzero parser mode rejects every line that got past the prefix checks.
      if (mode != 0) {
        throw new ProtocolException(STRINGS[6] + statusLine);
      }

      // With codeStart 4 the line needs at least 7 characters; with codeStart 9 it needs at least
      // 12.
      if (statusLine.length() < codeStart + 3) {
        throw new ProtocolException(STRINGS[1] + statusLine);
      }

      int code;
      try {
        code = Integer.parseInt(statusLine.substring(codeStart, codeStart + 3));
        message = "";
      } catch (NumberFormatException e) {
        throw new ProtocolException(STRINGS[4] + statusLine);
      }

      // Text after the code must start with a space, which is not part of the message. For
      // example, with codeStart 9 the message is the substring from index 13, and a line that ends
      // right after the code keeps the empty message.
      if (statusLine.length() > codeStart + 3) {
        if (statusLine.charAt(codeStart + 3) != ' ') {
          throw new ProtocolException(STRINGS[2] + statusLine);
        }
        message = statusLine.substring(codeStart + 4);
      }

      return new StatusLine(code, message);
    } catch (ProtocolException e) {
      throw sneakyThrow(e);
    }
  }

  @Override
  public String toString() {
    StringBuilder result = new StringBuilder();
    result.append(code);
    // parse never leaves message null, so a parsed line without a message prints as the code plus
    // a trailing space, for example 200 followed by a space.
    if (message != null) {
      result.append(' ').append(message);
    }
    return result.toString();
  }

  /** Rethrows a checked exception without declaring it. */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  /** Decodes an XOR-encoded string constant; the first character is always decoded. */
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    int index = 0;
    while (index < chars.length) {
      int key;
      switch (index % 5) {
        case 0:
          key = 4;
          break;
        case 1:
          key = 81;
          break;
        case 2:
          key = 46;
          break;
        case 3:
          key = 68;
          break;
        default:
          key = 41;
          break;
      }
      chars[index] = (char) (chars[index] ^ key);
      index++;
    }
    return new String(chars).intern();
  }
}
