package com.altatix.trace.rt;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.concurrent.atomic.LongAdder;

/**
 * The calls compiled into the traced program.
 *
 * <p>Every thread that makes a call is given a numbered lane, taken from a fixed table of
 * {@link #MAX_LANES}. Nothing thrown inside a call reaches the program.
 */
public final class Probe {

  private Probe() {
  }

  /** Raw event kinds. Event word 0 stores the kind in its low byte. */
  public static final int ENTER = 1;
  public static final int VISIT = 2;
  public static final int RETURN = 3;
  public static final int UNWIND = 4;
  /** A frame already on the stack, described again so the stack can be rebuilt. */
  public static final int CHECKPOINT = 8;
  public static final int VALUE = 9;

  /** A fixed cap. */
  public static final int MAX_LANES = 64;

  /** Is anything collecting right now? */
  static volatile boolean recording;

  /**
   * Bumped by {@link #enable} and {@link #nextEpoch}. Lane-local stamps compare against it to
   * notice that the stack must be described again.
   */
  static volatile int stamp;

  /** Recording epoch. A change resets each lane's sequence. */
  static volatile int epoch;

  static final long START = System.nanoTime();

  /** The lane behind the current thread, acquired on its first event. */
  private static final ThreadLocal<Lane> CURRENT = new ThreadLocal<>();

  private static final AtomicReferenceArray<Lane> LANES = new AtomicReferenceArray<>(MAX_LANES);

  private static final AtomicInteger CREATED = new AtomicInteger();

  /** Events that found no free lane. */
  private static final LongAdder UNLANED = new LongAdder();

  // -- the calls compiled into the program ------------------------------------

  public static void e(int source, int fn) {
    try {
      Lane lane = CURRENT.get();
      if (lane == null) {
        lane = acquire();
        if (lane == null) {
          if (recording) {
            UNLANED.increment();
          }
          return;
        }
      }
      lane.enter(source, fn);
    } catch (Throwable ignored) {
      // Recording must not disturb the run it records.
    }
  }

  public static void v(int source, int probe) {
    if (!recording) {
      return;
    }
    try {
      Lane lane = CURRENT.get();
      if (lane == null) {
        lane = acquire();
        if (lane == null) {
          UNLANED.increment();
          return;
        }
      }
      lane.visit(source, probe);
    } catch (Throwable ignored) {
    }
  }

  public static void x(int source, int fn) {
    try {
      Lane lane = CURRENT.get();
      if (lane != null) {
        lane.exit(RETURN, source, fn);
      } else if (recording) {
        UNLANED.increment();
      }
    } catch (Throwable ignored) {
    }
  }

  public static void u(int source, int fn) {
    try {
      Lane lane = CURRENT.get();
      if (lane != null) {
        lane.exit(UNWIND, source, fn);
      } else if (recording) {
        UNLANED.increment();
      }
    } catch (Throwable ignored) {
    }
  }

  // -- values: compiled into the write it records ------------------------------
  //
  // One overload per primitive type, so values are not boxed on the way in.

  public static void s(int value, int source, int probe, String local) {
    if (recording) {
      value(source, probe, local, null, Integer.toString(value));
    }
  }

  public static void s(boolean value, int source, int probe, String local) {
    if (recording) {
      value(source, probe, local, null, value ? "true" : "false");
    }
  }

  public static void s(char value, int source, int probe, String local) {
    if (recording) {
      value(source, probe, local, null, Render.character(value));
    }
  }

  public static void s(long value, int source, int probe, String local) {
    if (recording) {
      value(source, probe, local, null, Long.toString(value));
    }
  }

  public static void s(float value, int source, int probe, String local) {
    if (recording) {
      value(source, probe, local, null, Float.toString(value));
    }
  }

  public static void s(double value, int source, int probe, String local) {
    if (recording) {
      value(source, probe, local, null, Double.toString(value));
    }
  }

  public static void s(Object value, int source, int probe, String local) {
    if (recording) {
      value(source, probe, local, value, null);
    }
  }

  private static void value(int source, int probe, String local, Object object, String text) {
    try {
      Lane lane = CURRENT.get();
      if (lane == null) {
        lane = acquire();
        if (lane == null) {
          UNLANED.increment();
          return;
        }
      }
      lane.value(source, probe, local, object, text);
    } catch (Throwable ignored) {
    }
  }

  private static Lane acquire() {
    Thread me = Thread.currentThread();
    for (int n = CREATED.get(); n < MAX_LANES; n = CREATED.get()) {
      if (CREATED.compareAndSet(n, n + 1)) {
        Lane lane = new Lane(n + 1, capacity(n), me);
        LANES.set(n, lane);
        CURRENT.set(lane);
        return lane;
      }
    }
    // Full registry: take over a lane whose thread is gone.
    for (int i = 0; i < MAX_LANES; i++) {
      Lane lane = LANES.get(i);
      if (lane != null && lane.takeOver(me)) {
        CURRENT.set(lane);
        return lane;
      }
    }
    return null;
  }

  /** A lane's queue size, by its index: the first lanes get the most room. */
  static int capacity(int index) {
    return index < 4 ? 4096 : index < 16 ? 1024 : 128;
  }

  /** Start collecting. */
  public static void enable() {
    stamp++;
    recording = true;
  }

  /** Stop collecting. */
  public static void disable() {
    recording = false;
  }

  public static boolean recording() {
    return recording;
  }

  /** Start a new recording epoch; every lane restarts its sequence. */
  public static void nextEpoch() {
    epoch++;
    stamp++;
  }

  /** The current epoch, as tagged on events. */
  public static int epochTag() {
    return epoch & 0xFFFF;
  }

  public static int laneCount() {
    return CREATED.get();
  }

  public static Lane lane(int index) {
    return LANES.get(index);
  }

  /** Read and clear the unlaned counter. */
  public static long unlaned() {
    return UNLANED.sumThenReset();
  }

  /** Release lanes whose threads have died; returns how many lanes are now unowned. */
  public static int recycle() {
    int idle = 0;
    int created = CREATED.get();
    for (int i = 0; i < created; i++) {
      Lane lane = LANES.get(i);
      if (lane != null && lane.release()) {
        idle++;
      }
    }
    return idle;
  }

  /** Milliseconds since the clock the run records against started. */
  public static double nowMs() {
    return (System.nanoTime() - START) / 1_000_000.0;
  }
}
