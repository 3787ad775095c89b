/*
 * Gathers counters from class rewriting and retransformation, plus up to MAX_REFUSED refused
 * classes, and renders them as one status JSON message. Counters are atomic or volatile and the
 * list is a concurrent queue, so updates from different threads need no lock. Every change sets
 * the dirty flag, and takeDirty reports it once and clears it.
 */
package com.altatix.trace.agent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/** What the agent could do: one status line for the panel, renewed whenever it changes. */
final class Report {

  /** The most refused classes listed in the report. */
  static final int MAX_REFUSED = 200;

  /** One class that was left as it was, and why. */
  static final class Left {
    final String className;
    final String reason;

    Left(String className, String reason) {
      this.className = className;
      this.reason = reason;
    }
  }

  private final ConcurrentLinkedQueue<Left> refused = new ConcurrentLinkedQueue<Left>();
  private final AtomicInteger refusedCount = new AtomicInteger();
  final AtomicInteger rewritten = new AtomicInteger();
  final AtomicLong rewriteNanos = new AtomicLong();
  /**
   * Stays -1 until a retransform time is set, and is sent as -1 until then.
   */
  volatile long retransformMs = -1;
  volatile int retransformed;
  /**
   * Starts true so the first status is sent before anything has changed.
   */
  private final AtomicBoolean dirty = new AtomicBoolean(true);

  void rewrote(long nanos) {
    rewritten.incrementAndGet();
    rewriteNanos.addAndGet(nanos);
    dirty.set(true);
  }

  void refuse(String className, String reason) {
    // The count keeps growing past the cap, so 250 refusals list 200 classes but report
    // refusedCount 250.
    if (refusedCount.incrementAndGet() <= MAX_REFUSED) {
      refused.add(new Left(className, reason));
    }
    dirty.set(true);
  }

  void changed() {
    dirty.set(true);
  }

  /** True once after something changed. */
  boolean takeDirty() {
    // getAndSet hands a single true to only one of two concurrent callers.
    return dirty.getAndSet(false);
  }

  /** Marks the status to be sent again. */
  void resend() {
    dirty.set(true);
  }

  String json(String note) {
    // Copies the queue so the loop below iterates over a snapshot.
    List<Left> all = new ArrayList<Left>(refused);
    StringBuilder out = new StringBuilder(256);
    // instrumentMs truncates: 2,500,000 ns of total rewrite time is sent as 2.
    out.append("{\"type\":\"status\",\"instrumented\":")
        .append(rewritten.get())
        .append(",\"instrumentMs\":")
        .append(rewriteNanos.get() / 1000000L)
        .append(",\"retransformMs\":")
        .append(retransformMs)
        .append(",\"retransformed\":")
        .append(retransformed)
        .append(",\"refusedCount\":")
        .append(refusedCount.get())
        .append(",\"refused\":[");
    for (int i = 0; i < all.size(); i++) {
      if (i > 0) out.append(',');
      out.append("{\"class\":");
      Json.string(out, all.get(i).className).append(",\"reason\":");
      Json.string(out, all.get(i).reason).append('}');
    }
    out.append("],\"note\":");
    Json.string(out, note).append('}');
    return out.toString();
  }
}
