package com.altatix.trace.rt;

/**
 * A local variable's rendered content.
 *
 * <p>{@code name} is the variable's name, {@code text} the rendering, bounded, and
 * {@code length} the full rendered length when it was cut, or -1 if the whole value fit.
 */
public final class Value {
  public final String name;
  public final String text;
  public final int length;

  Value(String name, String text, int length) {
    this.name = name;
    this.text = text;
    this.length = length;
  }
}
