package com.altatix.trace.rt;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * A value's picture, made where the value is written.
 *
 * <p>Rendering runs inside the traced program, so it is bounded: composites show a few items,
 * {@code toString} calls are timed and skipped for a class once too slow, and nothing thrown
 * escapes.
 */
final class Render {

  /** Characters kept per value, with the full length carried separately. */
  static final int MAX_TEXT = 300;

  /** Items shown per array, collection or map. */
  static final int ITEMS = 5;

  /** Characters kept per item. */
  static final int ITEM_TEXT = 80;

  /** Nesting depth at which composites show only their type and size. */
  static final int DEPTH = 2;

  /** A {@code toString} slower than this is not called again for its class. */
  static final long SLOW_NANOS = 50_000_000;

  /** Time one picture may take before composites stop listing items. */
  static final long BUDGET_NANOS = 100_000_000;

  private static final class Kind {
    /** The class overrides {@code toString}. */
    final boolean ownString;
    /** This class's {@code toString} proved too slow to call again. */
    volatile boolean slow;

    Kind(boolean ownString) {
      this.ownString = ownString;
    }
  }

  private static final ClassValue<Kind> KINDS = new ClassValue<Kind>() {
    @Override
    protected Kind computeValue(Class<?> type) {
      try {
        return new Kind(type.getMethod("toString").getDeclaringClass() != Object.class);
      } catch (Throwable ignored) {
        return new Kind(true);
      }
    }
  };

  /** A picture being built. Text past the cap is dropped, but still counted in total. */
  private static final class Out {
    final StringBuilder text = new StringBuilder(64);
    final int cap;
    long total;

    Out(int cap) {
      this.cap = cap;
    }

    Out add(String s) {
      total += s.length();
      int room = cap - text.length();
      if (room > 0) {
        text.append(s, 0, Math.min(room, s.length()));
      }
      return this;
    }

    Out add(char c) {
      total += 1;
      if (text.length() < cap) {
        text.append(c);
      }
      return this;
    }

    boolean full() {
      return text.length() >= cap;
    }
  }

  private Render() {
  }

  /** A value already given as text. */
  static Value plain(String name, String text) {
    return new Value(name, text, -1);
  }

  /** A value given as an object, rendered once and capped at {@link #MAX_TEXT}. */
  static Value of(String name, Object value) {
    Out out = new Out(MAX_TEXT);
    try {
      render(out, value, 0, System.nanoTime());
    } catch (Throwable thrown) {
      // A value that misbehaves renders as that.
      out = new Out(MAX_TEXT);
      out.add("<could not be shown: ").add(typeName(thrown.getClass())).add(">");
    }
    if (out.total <= MAX_TEXT) {
      return new Value(name, out.text.toString(), -1);
    }
    // Never split a surrogate pair.
    int end = out.text.length();
    if (end > 0 && Character.isHighSurrogate(out.text.charAt(end - 1))) {
      end--;
    }
    return new Value(name, out.text.substring(0, end), (int) Math.min(Integer.MAX_VALUE, out.total));
  }

  /** One char, quoted and escaped. */
  static String character(char c) {
    Out out = new Out(16);
    quote(out, String.valueOf(c), '\'');
    return out.text.toString();
  }

  private static void render(Out out, Object value, int depth, long began) {
    if (value == null) {
      out.add("null");
      return;
    }
    if (value instanceof String) {
      quote(out, (String) value, '"');
      return;
    }
    if (value instanceof Character) {
      quote(out, value.toString(), '\'');
      return;
    }
    if (value instanceof Integer || value instanceof Long || value instanceof Boolean
        || value instanceof Double || value instanceof Float || value instanceof Short
        || value instanceof Byte) {
      // Boxed primitives print as themselves.
      out.add(value.toString());
      return;
    }
    if (value instanceof Enum) {
      Enum<?> constant = (Enum<?>) value;
      out.add(typeName(constant.getDeclaringClass())).add('.').add(constant.name());
      return;
    }
    if (value.getClass().isArray()) {
      array(out, value, depth, began);
      return;
    }
    if (value instanceof Collection) {
      collection(out, (Collection<?>) value, depth, began);
      return;
    }
    if (value instanceof Map) {
      map(out, (Map<?, ?>) value, depth, began);
      return;
    }
    object(out, value, depth);
  }

  private static void array(Out out, Object array, int depth, long began) {
    Class<?> component = array.getClass().getComponentType();
    int dimensions = 1;
    while (component.isArray()) {
      component = component.getComponentType();
      dimensions++;
    }
    int length = Array.getLength(array);
    out.add(typeName(component)).add('[').add(Integer.toString(length)).add(']');
    for (int i = 1; i < dimensions; i++) {
      out.add("[]");
    }
    if (depth >= DEPTH) {
      return;
    }
    out.add(" [");
    int shown = 0;
    while (shown < length && shown < ITEMS) {
      if (out.full() || System.nanoTime() - began > BUDGET_NANOS) {
        break;
      }
      if (shown > 0) {
        out.add(", ");
      }
      item(out, Array.get(array, shown), depth, began);
      shown++;
    }
    if (shown < length) {
      out.add(shown > 0 ? ", \u2026" : "\u2026");
    }
    out.add(']');
  }

  private static void collection(Out out, Collection<?> collection, int depth, long began) {
    int size = collection.size();
    out.add(typeName(collection.getClass())).add('(').add(Integer.toString(size)).add(')');
    if (depth >= DEPTH) {
      return;
    }
    out.add(" [");
    int shown = 0;
    Iterator<?> items = collection.iterator();
    while (shown < ITEMS && items.hasNext()) {
      if (out.full() || System.nanoTime() - began > BUDGET_NANOS) {
        break;
      }
      if (shown > 0) {
        out.add(", ");
      }
      item(out, items.next(), depth, began);
      shown++;
    }
    if (shown < size) {
      out.add(shown > 0 ? ", \u2026" : "\u2026");
    }
    out.add(']');
  }

  private static void map(Out out, Map<?, ?> map, int depth, long began) {
    int size = map.size();
    out.add(typeName(map.getClass())).add('(').add(Integer.toString(size)).add(')');
    if (depth >= DEPTH) {
      return;
    }
    out.add(" {");
    int shown = 0;
    Iterator<? extends Map.Entry<?, ?>> entries = map.entrySet().iterator();
    while (shown < ITEMS && entries.hasNext()) {
      if (out.full() || System.nanoTime() - began > BUDGET_NANOS) {
        break;
      }
      if (shown > 0) {
        out.add(", ");
      }
      Map.Entry<?, ?> entry = entries.next();
      item(out, entry.getKey(), depth, began);
      out.add('=');
      item(out, entry.getValue(), depth, began);
      shown++;
    }
    if (shown < size) {
      out.add(shown > 0 ? ", \u2026" : "\u2026");
    }
    out.add('}');
  }

  private static void item(Out out, Object value, int depth, long began) {
    Out one = new Out(ITEM_TEXT);
    try {
      render(one, value, depth + 1, began);
    } catch (Throwable thrown) {
      one = new Out(ITEM_TEXT);
      one.add("<").add(typeName(thrown.getClass())).add(">");
    }
    out.add(one.text.toString());
    if (one.total > ITEM_TEXT) {
      out.add('\u2026');
    }
  }

  private static void object(Out out, Object value, int depth) {
    Class<?> type = value.getClass();
    Kind kind = KINDS.get(type);
    String name = typeName(type);
    if (!kind.ownString) {
      out.add(name);
      return;
    }
    if (kind.slow) {
      out.add(name).add(" <toString too slow>");
      return;
    }
    long began = System.nanoTime();
    String text;
    try {
      text = value.toString();
    } catch (Throwable thrown) {
      out.add(name).add(" <toString threw ").add(typeName(thrown.getClass())).add('>');
      return;
    }
    long took = System.nanoTime() - began;
    if (took > SLOW_NANOS) {
      kind.slow = true;
      out.add(name).add(" <toString took ").add(Long.toString(took / 1_000_000)).add(" ms>");
      return;
    }
    if (text == null) {
      text = "null";
    }
    // Replace a leading binary class name with the short one.
    String full = type.getName();
    if (text.startsWith(full) && !full.equals(name)) {
      text = name + text.substring(full.length());
    }
    // At top level, prefix the type name unless the text already starts with it.
    if (depth == 0 && !text.startsWith(name)) {
      out.add(name).add(' ');
    }
    out.add(text);
  }

  private static void quote(Out out, String text, char quote) {
    out.add(quote);
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      if (c == quote || c == '\\') {
        out.add('\\').add(c);
      } else if (c == '\n') {
        out.add("\\n");
      } else if (c == '\r') {
        out.add("\\r");
      } else if (c == '\t') {
        out.add("\\t");
      } else if (c < ' ') {
        out.add(String.format("\\u%04x", (int) c));
      } else {
        out.add(c);
      }
    }
    out.add(quote);
  }

  /** A type's short name; lambdas show as "lambda". */
  static String typeName(Class<?> type) {
    String full = type.getName();
    if (full.contains("$$Lambda")) {
      return "lambda";
    }
    try {
      String simple = type.getSimpleName();
      if (!simple.isEmpty()) {
        return simple;
      }
    } catch (Throwable ignored) {
      // Fall back to the binary name below.
    }
    return full.substring(full.lastIndexOf('.') + 1);
  }
}
