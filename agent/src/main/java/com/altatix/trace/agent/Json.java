/*
 * A small JSON reader and writer with no outside dependency. `parse` walks the text with one
 * cursor, `at`, which `value`, `map`, `array`, `quoted`, `word` and `numeral` share and move
 * forward. Any RuntimeException from bad or cut-off text becomes a null result. `object`, `text`,
 * `number`, `flag` and `list` read the parsed maps and fall back to null, a default or an empty
 * list when a key is missing or holds another type. `string` and `millis` append escaped strings
 * and millisecond numbers to the caller's StringBuilder.
 */
package com.altatix.trace.agent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The little JSON the agent speaks: control lines and the recorder file in, its own lines out.
 * No dependency, so nothing clashes with the program the agent rides.
 */
final class Json {

  /**
   * The whole input; it is only read, and a new reader is made for each parse.
   */
  private final String text;
  /**
   * Index of the next unread character; each reading method leaves it just past what it consumed.
   */
  private int at;

  private Json(String text) {
    this.text = text;
  }

  /** Objects, arrays, strings, Long or Double, Boolean, null; null too when the text is not JSON. */
  static Object parse(String text) {
    if (text == null) return null;
    try {
      Json reader = new Json(text);
      Object value = reader.value();
      reader.space();
      // Text left over after one value makes the whole input invalid: "{} x" reads {} and stops
      // with at at 3 of 5, so the result is null.
      return reader.at == text.length() ? value : null;
    } catch (RuntimeException malformed) {
      return null;
    }
  }

  @SuppressWarnings("unchecked")
  static Map<String, Object> object(Object value) {
    // The cast assumes string keys, which holds for maps built by map(), because it only stores
    // quoted keys.
    return value instanceof Map ? (Map<String, Object>) value : null;
  }

  static String text(Map<String, Object> map, String key) {
    Object value = map == null ? null : map.get(key);
    return value instanceof String ? (String) value : null;
  }

  static long number(Map<String, Object> map, String key, long otherwise) {
    Object value = map == null ? null : map.get(key);
    // longValue truncates doubles: 2.5e1 parses as Double 25.0 and reads back as 25.
    return value instanceof Number ? ((Number) value).longValue() : otherwise;
  }

  static boolean flag(Map<String, Object> map, String key) {
    // Only a real Boolean true counts; a missing key, the string "true" or 1 all give false.
    return map != null && Boolean.TRUE.equals(map.get(key));
  }

  @SuppressWarnings("unchecked")
  static List<Object> list(Map<String, Object> map, String key) {
    Object value = map == null ? null : map.get(key);
    // An empty list instead of null lets callers loop without checks; it is immutable, so callers
    // must not add to it.
    return value instanceof List ? (List<Object>) value : Collections.emptyList();
  }

  static StringBuilder string(StringBuilder out, String value) {
    if (value == null) return out.append("null");
    out.append('"');
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      switch (c) {
        case '"': out.append("\\\""); break;
        case '\\': out.append("\\\\"); break;
        case '\n': out.append("\\n"); break;
        case '\r': out.append("\\r"); break;
        case '\t': out.append("\\t"); break;
        default:
          if (c < 0x20 || c == '\u2028' || c == '\u2029') {
            out.append(String.format("\\u%04x", (int) c));
          } else {
            out.append(c);
          }
      }
    }
    return out.append('"');
  }

  static String string(String value) {
    // Sizes the builder for the value plus two quotes; escapes may grow it past that.
    return string(new StringBuilder(value == null ? 4 : value.length() + 2), value).toString();
  }

  /** Nanoseconds written as milliseconds, to the nanosecond: 1500000 gives 1.5. */
  static StringBuilder millis(StringBuilder out, long nanos) {
    // A negative value writes the sign first and then goes on with its magnitude.
    if (nanos < 0) {
      out.append('-');
      nanos = -nanos;
    }
    out.append(nanos / 1_000_000L);
    long fraction = nanos % 1_000_000L;
    if (fraction == 0) return out;
    // Adding one million pads the fraction to six digits: a fraction of 500000 gives "1500000",
    // then "500000"; a fraction of 1 gives "000001".
    String digits = Long.toString(1_000_000L + fraction).substring(1);
    int end = digits.length();
    while (digits.charAt(end - 1) == '0') end--;
    // Trailing zeros are trimmed, so "500000" keeps only "5" and 1500000 ns prints as 1.5; the
    // fraction is not zero, so the trim stops at a digit.
    return out.append('.').append(digits, 0, end);
  }

  // --- reading ---

  private Object value() {
    space();
    char c = text.charAt(at);
    switch (c) {
      case '{': return map();
      case '[': return array();
      case '"': return quoted();
      case 't': return word("true", Boolean.TRUE);
      case 'f': return word("false", Boolean.FALSE);
      case 'n': return word("null", null);
      // Anything else is read as a number; a stray letter consumes nothing, and both parses of ""
      // throw, so parse returns null.
      default: return numeral();
    }
  }

  private Map<String, Object> map() {
    Map<String, Object> map = new LinkedHashMap<>();
    at++;
    space();
    if (text.charAt(at) == '}') {
      at++;
      return map;
    }
    while (true) {
      space();
      if (text.charAt(at) != '"') throw new IllegalArgumentException("key expected at " + at);
      String key = quoted();
      space();
      expect(':');
      // A repeated key replaces the earlier value, but the LinkedHashMap keeps the key's first
      // position.
      map.put(key, value());
      space();
      // After a comma the loop demands another quoted key, so {"a":1,} fails at the key check.
      if (text.charAt(at) == ',') {
        at++;
      } else {
        expect('}');
        return map;
      }
    }
  }

  private List<Object> array() {
    List<Object> list = new ArrayList<>();
    at++;
    space();
    if (text.charAt(at) == ']') {
      at++;
      return list;
    }
    while (true) {
      // A trailing comma as in [1,] sends ']' to value(), which reads it as an empty number and
      // throws.
      list.add(value());
      space();
      if (text.charAt(at) == ',') {
        at++;
      } else {
        expect(']');
        return list;
      }
    }
  }

  private String quoted() {
    StringBuilder out = new StringBuilder();
    at++;
    while (true) {
      // An unclosed string such as "\"open" runs off the end here and throws.
      char c = text.charAt(at++);
      if (c == '"') return out.toString();
      if (c != '\\') {
        out.append(c);
        continue;
      }
      char e = text.charAt(at++);
      switch (e) {
        case 'b': out.append('\b'); break;
        case 'f': out.append('\f'); break;
        case 'n': out.append('\n'); break;
        case 'r': out.append('\r'); break;
        case 't': out.append('\t'); break;
        case 'u':
          // Four hex digits give one UTF-16 unit; a character outside the BMP arrives as two
          // escapes and rebuilds as a surrogate pair.
          out.append((char) Integer.parseInt(text.substring(at, at + 4), 16));
          at += 4;
          break;
        case '"': case '\\': case '/': out.append(e); break;
        default: throw new IllegalArgumentException("bad escape at " + at);
      }
    }
  }

  private Object word(String word, Object value) {
    if (!text.startsWith(word, at)) throw new IllegalArgumentException("unexpected text at " + at);
    at += word.length();
    return value;
  }

  private Object numeral() {
    int from = at;
    boolean whole = true;
    // Any run of these characters is taken, so a malformed run like "1-2" is caught only when the
    // parse below throws.
    while (at < text.length() && "+-0123456789.eE".indexOf(text.charAt(at)) >= 0) {
      // A dot or exponent makes it a Double: 2.5e1 becomes 25.0.
      if (".eE".indexOf(text.charAt(at)) >= 0) whole = false;
      at++;
    }
    String number = text.substring(from, at);
    if (whole) {
      try {
        // Whole numbers beyond the long range throw here and come back as an approximate Double.
        return Long.parseLong(number);
      } catch (NumberFormatException tooLong) {
        // falls through to a double
      }
    }
    return Double.parseDouble(number);
  }

  private void expect(char c) {
    if (text.charAt(at) != c) throw new IllegalArgumentException("'" + c + "' expected at " + at);
    at++;
  }

  /**
   * Character.isWhitespace accepts JSON's four whitespace characters as well as other Java
   * whitespace.
   */
  private void space() {
    while (at < text.length() && Character.isWhitespace(text.charAt(at))) at++;
  }
}
