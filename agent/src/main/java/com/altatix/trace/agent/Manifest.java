/*
 * Records, for one rewritten class, each probe id with its line, kind and owning function, plus
 * each method's line range and notes on lines that got no probe, and writes it all as one JSON
 * object. Instrumenter takes ids from probe as it inserts calls, fixes entry probe lines
 * afterwards through line, and adds to functions directly.
 */
package com.altatix.trace.agent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Where every probe sits and what it means. Probe ids are just indexes, so the
 * manifest is the whole contract between what instrumentation put in and what
 * the report names.
 */
final class Manifest {

  /**
   * Probe kinds, stored in the third slot of each record.
   */
  static final int LINE = 1;
  static final int ENTRY = 2;

  static final class Function {
    final String name;
    int line = Integer.MAX_VALUE;
    int endLine;

    Function(String name) { this.name = name; }
  }

  static final class Unsupported {
    final int line;
    final String reason;

    Unsupported(int line, String reason) {
      this.line = line;
      this.reason = reason;
    }
  }

  final int source;
  final String key;
  final String className;
  final String path;
  /** Four ints per probe: line, -1, kind, function index. */
  private int[] probes = new int[64];
  /**
   * Number of probes written; ids run from 0 to count - 1.
   */
  private int count;
  final List<Function> functions = new ArrayList<Function>();
  final List<Unsupported> unsupported = new ArrayList<Unsupported>();

  Manifest(int source, String key, String className, String path) {
    this.source = source;
    this.key = key;
    this.className = className;
    this.path = path;
  }

  int probe(int line, int kind, int function) {
    // Doubles when full: starting at 64 ints, the 17th probe finds count 16, 16 * 4 = 64, and the
    // array grows to 128.
    if (count * 4 == probes.length) probes = Arrays.copyOf(probes, probes.length * 2);
    int base = count * 4;
    probes[base] = line;
    probes[base + 1] = -1;
    probes[base + 2] = kind;
    probes[base + 3] = function;
    return count++;
  }

  /**
   * Overwrites the line of an existing probe, used to set the entry probe's line once the method's
   * lines are known.
   */
  void line(int probe, int line) { probes[probe * 4] = line; }

  int probes() { return count; }

  int lineOf(int probe) { return probes[probe * 4]; }

  void unsupported(int line, String reason) {
    // Notes past the first 500 are dropped.
    if (unsupported.size() < 500) unsupported.add(new Unsupported(line, reason));
  }

  StringBuilder json(StringBuilder out) {
    out.append("{\"source\":").append(source).append(",\"key\":");
    Json.string(out, key).append(",\"class\":");
    Json.string(out, className).append(",\"path\":");
    Json.string(out, path).append(",\"hash\":null,\"language\":\"jvm\",\"probes\":[");
    for (int i = 0; i < count * 4; i++) {
      if (i > 0) out.append(',');
      out.append(probes[i]);
    }
    out.append("],\"functions\":[");
    for (int i = 0; i < functions.size(); i++) {
      Function function = functions.get(i);
      if (i > 0) out.append(',');
      out.append("{\"name\":");
      Json.string(out, function.name)
          .append(",\"line\":")
          .append(function.line == Integer.MAX_VALUE ? 0 : function.line)
          .append(",\"endLine\":").append(function.endLine).append('}');
    }
    out.append("],\"unsupported\":[");
    for (int i = 0; i < unsupported.size(); i++) {
      if (i > 0) out.append(',');
      out.append("{\"line\":").append(unsupported.get(i).line).append(",\"reason\":");
      Json.string(out, unsupported.get(i).reason).append('}');
    }
    return out.append("]}");
  }
}
