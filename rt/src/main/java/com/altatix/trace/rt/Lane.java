package com.altatix.trace.rt;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * One thread's recording queue.
 *
 * <p>The traced thread is the queue's only writer; the recorder is its only reader. That
 * means the queue is a single-producer/single-consumer ring buffer.
 */
public final class Lane {

  /** Longs per event: kind, source/probe, invocation, parent, time, seq. */
  public static final int WIDTH = 6;

  /** Deepest frame tracked. Calls below it are only counted, not recorded. */
  private static final int MAX_DEPTH = 8_192;

  /** Most values recorded per visit; later ones are dropped. */
  public static final int MAX_VALUES = 64;

  private final int slot;
  /** The queue's depth in events. */
  private final int capacity;
  /** The events themselves, WIDTH longs apiece. */
  private final long[] ring;
  private final int mask;

  /**
   * The recorder's count of events it has moved out, forever ascending and never reset.
   * Only the recorder writes it.
   */
  private final AtomicLong head = new AtomicLong();

  /**
   * The program's count of events it has placed, forever ascending and never reset.
   * head != tail means there is something to collect; the recorder reads it.
   */
  private final AtomicLong tail = new AtomicLong();

  /**
   * How many kept values the recorder has taken. The program keeps no more than the value
   * ring's size ahead of it.
   */
  private final AtomicLong valueHead = new AtomicLong();

  /**
   * The epoch tag and sequence count after the latest write, dropped events included.
   */
  private final AtomicLong publishedSeq = new AtomicLong();

  /** The thread being followed now, or null. */
  private final AtomicReference<Thread> owner = new AtomicReference<>();

  /** The thread's name, for display. Written when the lane turns hands. */
  private volatile String name = "";

  // Recording state, written only by the owning thread.
  private long written;
  private long seq;
  private long counter;
  private int stamp = -1;
  private int epoch = -1;
  private boolean checkpoint;
  private long[] ids = new long[32];
  private int[] sources = new int[32];
  private int[] functions = new int[32];
  private int depth;
  private int over;
  /**
   * Set while the program renders a value, so events raised by the value's own code are not
   * recorded.
   */
  private boolean rendering;
  /** Values written during the current visit; past MAX_VALUES they are dropped. */
  private int valuesThisVisit;
  /*
   * Kept values, indexed by their running count, which is never reset. The array is lazy:
   * nothing for a program that writes no values.
   */
  private Value[] values;
  private long valuesWritten;
  private long left;

  Lane(int slot, int capacity, Thread first) {
    this.slot = slot;
    this.capacity = capacity;
    this.ring = new long[capacity * WIDTH];
    this.mask = capacity - 1;
    owner.set(first);
    name = nameOf(first);
  }

  // -- program side: the traced thread writes events ---------------------------

  /**
   * Follow a new thread. A lane has an owner while the owner is alive; once the thread is
   * gone the lane may be handed over.
   */
  boolean takeOver(Thread thread) {
    Thread had = owner.get();
    if (had != null && had.isAlive()) {
      return false;
    }
    if (!owner.compareAndSet(had, thread)) {
      return false;
    }
    depth = 0;
    over = 0;
    rendering = false;
    valuesThisVisit = 0;
    checkpoint = false;
    name = nameOf(thread);
    return true;
  }

  /** Mark a dead-owner lane unowned. A live owner means no. */
  boolean release() {
    Thread had = owner.get();
    if (had == null) {
      return true;
    }
    if (had.isAlive()) {
      return false;
    }
    return owner.compareAndSet(had, null);
  }

  private static String nameOf(Thread thread) {
    String given = thread.getName();
    return given == null || given.isEmpty() ? "thread-" + thread.getId() : given;
  }

  void enter(int source, int fn) {
    int frames = this.depth;
    if (over > 0 || frames >= MAX_DEPTH) {
      over++;
      return;
    }
    if (frames == ids.length) {
      grow();
    }
    long id = ((long) slot << 40) | (++counter & 0xFF_FFFF_FFFFL);
    long parent = frames > 0 ? ids[frames - 1] : 0;
    ids[frames] = id;
    sources[frames] = source;
    this.functions[frames] = fn;
    this.depth = frames + 1;
    if (Probe.recording) {
      record(Probe.ENTER, source, fn, id, parent, frames, null);
    }
  }

  void visit(int source, int probe) {
    if (rendering) {
      return;
    }
    valuesThisVisit = 0;
    int frames = this.depth;
    long id = frames > 0 && over == 0 && sources[frames - 1] == source ? ids[frames - 1] : 0;
    record(Probe.VISIT, source, probe, id, 0, frames, null);
  }

  /**
   * Record the value just written to a local. Objects are rendered here, with events from
   * their own code suppressed.
   */
  void value(int source, int probe, String local, Object object, String text) {
    if (rendering || valuesThisVisit >= MAX_VALUES) {
      return;
    }
    valuesThisVisit++;
    Value value;
    if (text != null) {
      value = Render.plain(local, text);
    } else {
      int before = over;
      rendering = true;
      over = before + 1;
      try {
        value = Render.of(local, object);
      } finally {
        over = before;
        rendering = false;
      }
    }
    int frames = this.depth;
    long id = frames > 0 && over == 0 && sources[frames - 1] == source ? ids[frames - 1] : 0;
    record(Probe.VALUE, source, probe, id, 0, frames, value);
  }

  /** Record a return or an unwind. */
  void exit(int kind, int source, int fn) {
    if (over > 0) {
      over--;
      return;
    }
    int top = this.depth - 1;
    if (top < 0) {
      return;
    }
    if (sources[top] != source || functions[top] != fn) {
      // The exit does not match the top frame: search down for the matching frame and drop
      // the ones above it. If none matches, the exit is ignored.
      int at = top - 1;
      while (at >= 0 && (sources[at] != source || functions[at] != fn)) {
        at--;
      }
      if (at < 0) {
        return;
      }
      top = at;
      checkpoint = true;
    }
    if (Probe.recording) {
      record(kind, source, fn, ids[top], 0, top + 1, null);
    }
    this.depth = top;
  }

  private void grow() {
    int size = Math.min(MAX_DEPTH, ids.length * 2);
    ids = Arrays.copyOf(ids, size);
    sources = Arrays.copyOf(sources, size);
    functions = Arrays.copyOf(functions, size);
  }

  private void record(int kind, int source, int probe, long id, long parent, int frames, Value value) {
    if (rendering) {
      return;
    }
    int now = Probe.stamp;
    if (now != stamp) {
      // First event since recording was enabled or the epoch changed: describe the stack
      // again before anything that follows.
      stamp = now;
      checkpoint = true;
      int current = Probe.epoch;
      if (current != epoch) {
        // A new epoch restarts the sequence.
        epoch = current;
        seq = 0;
      }
    }
    int described = checkpoint ? Math.min(frames, capacity / 4) : 0;
    int need = described + 1;
    long tag = ((long) (epoch & 0xFFFF)) << 47;
    int valueCapacity = capacity / 4;
    if (written - head.get() + need > capacity
        || (value != null && valuesWritten - valueHead.get() >= valueCapacity)) {
      // Full up. The event is dropped, but still counted, and the stack is described again
      // with the next event that fits.
      seq++;
      checkpoint = true;
      publishedSeq.lazySet(tag | (seq & 0x7FFF_FFFF_FFFFL));
      return;
    }
    if (value != null) {
      if (values == null) {
        values = new Value[valueCapacity];
      }
      values[(int) (valuesWritten & (valueCapacity - 1))] = value;
      parent = valuesWritten++;
    }
    long time = System.nanoTime() - Probe.START;
    long kindTag = ((long) (epoch & 0xFFFF)) << 8;
    long at = written;
    for (int i = frames - described; i < frames; i++) {
      put(at++, Probe.CHECKPOINT | kindTag, sources[i], this.functions[i], ids[i], i > 0 ? ids[i - 1] : 0, time, seq++);
    }
    checkpoint = false;
    put(at++, kind | kindTag, source, probe, id, parent, time, seq++);
    written = at;
    tail.lazySet(at);
    publishedSeq.lazySet(tag | (seq & 0x7FFF_FFFF_FFFFL));
  }

  private void put(long position, long kind, int source, int probe, long id, long parent,
      long time, long sequence) {
    int base = ((int) position & mask) * WIDTH;
    ring[base] = kind;
    ring[base + 1] = ((long) source << 32) | (probe & 0xFFFF_FFFFL);
    ring[base + 2] = id;
    ring[base + 3] = parent;
    ring[base + 4] = time;
    ring[base + 5] = sequence;
  }

  // -- recorder side: the harvester reads ----------------------

  /** The lane's number: one more than its index in the registry, and the high bits of its invocation ids. */
  public int slot() {
    return slot;
  }

  public String name() {
    return name;
  }

  public int capacity() {
    return capacity;
  }

  /** Events placed but not yet taken out. */
  public int pending() {
    return (int) (tail.get() - head.get());
  }

  /** The epoch tag and sequence count of the latest write. */
  public long published() {
    return publishedSeq.get();
  }

  /** The recording epoch a publication belongs to. */
  public static int epochOf(long published) {
    return (int) (published >>> 47) & 0xFFFF;
  }

  /** The sequence count of a publication. */
  public static long seqOf(long published) {
    return published & 0x7FFF_FFFF_FFFFL;
  }

  /** Collect up to {@code max} events, without their values. */
  public int poll(long[] out, int max) {
    return poll(out, null, max);
  }

  /**
   * Collect up to {@code max} events, WIDTH longs apiece, and the kept value of each VALUE
   * event when {@code valuesOut} is given.
   */
  public int poll(long[] out, Value[] valuesOut, int max) {
    long from = head.get();
    long to = tail.get();
    int count = (int) Math.min(max, to - from);
    long valuesTaken = -1L;
    for (int i = 0; i < count; i++) {
      int base = i * WIDTH;
      System.arraycopy(ring, (((int) (from + i)) & mask) * WIDTH, out, base, WIDTH);
      Value value = null;
      if (kindOf(out[base]) == Probe.VALUE) {
        Value[] held = values;
        long at = out[base + 3];
        if (held != null) {
          int slot = (int) (at & (held.length - 1));
          value = held[slot];
          held[slot] = null;
        }
        valuesTaken = at + 1;
      }
      if (valuesOut != null) {
        valuesOut[i] = value;
      }
    }
    left = (to - from) - count;
    if (count > 0) {
      head.set(from + count);
    }
    if (valuesTaken >= 0) {
      valueHead.set(valuesTaken);
    }
    return count;
  }

  /** Events still queued when the last poll returned. */
  public long left() {
    return left;
  }

  /** Whether the lane has no live owner. */
  public boolean idle() {
    Thread had = owner.get();
    return had == null || !had.isAlive();
  }

  public static int kindOf(long word) {
    return (int) (word & 0xFF);
  }

  public static int epochOfEvent(long word) {
    return (int) (word >>> 8) & 0xFFFF;
  }
}
