package example;

import java.io.IOException;

/**
 * The program the agent's tests trace: works in a loop until its stdin ends. It lives outside
 * com.altatix.trace, which the agent never rewrites.
 */
public class Traced {

  static int square(int x) {
    int result = x * x;
    return result;
  }

  /** Stores last before steps, so the instrumenter renumbers their slots. */
  static int count() {
    int steps;
    int last = 7;
    steps = 0;
    steps++;
    return steps + last;
  }

  static void check(int i) {
    if (i % 2 == 1) throw new IllegalStateException("odd " + i);
  }

  static void drain() {
    try {
      while (System.in.read() >= 0) {}
    } catch (IOException ignored) {
    }
  }

  public static void main(String[] args) throws Exception {
    Thread input = new Thread(Traced::drain);
    input.start();
    // More events at once than a lane holds: the overflow is reported as lost.
    if (args.length > 0 && args[0].equals("burst")) {
      for (int n = 0; n < 100_000; n++) square(n);
    }
    // Events without a pause, for as long as the input is open.
    if (args.length > 0 && args[0].equals("busy")) {
      for (int n = 0; input.isAlive(); n++) square(n);
    }
    System.out.println("ready");
    int total = 0;
    for (int i = 0; input.isAlive(); i++) {
      total += square(i) + count();
      try {
        check(i);
      } catch (IllegalStateException e) {
        total--;
      }
      Thread.sleep(20);
    }
    System.out.println("done " + total);
  }
}
