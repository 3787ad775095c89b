/*
 * Integration tests that run example.Traced in a child JVM with the built agent jar, either loaded
 * by -javaagent or attached later, and aimed at a Collector listening on a loopback port in this
 * JVM. The Collector's serving thread reads each connection's hello and checks its token. On a
 * match it sends welcome and a recording control line, then queues every parsed line. Tests pull
 * lines through await, which moves them into seen until one matches, and the static helpers pick
 * types, segments, event kinds and values out of those lines. Each child's stderr goes to a file
 * in the temp folder, and every child is destroyed after its test.
 */
package com.altatix.trace.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.sun.tools.attach.VirtualMachine;
import example.Traced;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Predicate;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** What the agent does, run in a child JVM with the built jar against a collector played here. */
class AgentIT {

  /**
   * Path of the agent jar, read from a system property; the child command and loadAgent both use
   * it.
   */
  static final String JAR = System.getProperty("agent.jar");

  /**
   * Fresh per test: it holds the child's stderr file and, where needed, a recorder file.
   */
  @TempDir Path dir;
  private final List<Process> children = new ArrayList<>();

  @AfterEach
  void stopChildren() {
    // Runs even when a test fails, so no child outlives its test; children that already exited are
    // unaffected.
    children.forEach(Process::destroyForcibly);
  }

  @Test
  void launchedProgramIsRecordedUntilControlStops() throws Exception {
    try (Collector c = new Collector("t1")) {
      // The "burst" argument makes Traced call square 100000 times before it prints ready.
      Process child = start("include=example.*,wait=10000,addr=" + c.addr() + ",token=t1", Map.of(), "burst");
      // The predicate ignores m and looks at c.seen, which already holds the current line, so
      // kinds 1 to 4 may arrive spread over several lines.
      c.await(m -> kinds(c.seen).containsAll(List.of(1L, 2L, 3L, 4L)));
      // Recording false tells the agent to stop, and the agent should answer with a line flagged
      // final.
      c.send(control(false));
      c.await(m -> Json.flag(m, "final"));

      // The hello is queued before any other line on a connection, so seen.get(0) is it.
      assertTrue(Json.list(c.seen.get(0), "capabilities").contains("LAUNCHED"));
      assertTrue(types(c.seen).containsAll(List.of("producer", "status")));
      Map<String, Object> manifest = Json.object(Json.list(c.first("sources"), "sources").get(0));
      assertEquals("example.Traced", Json.text(manifest, "class"));
      // The sources manifest has to reach the collector before any batch.
      assertTrue(types(c.seen).indexOf("sources") < types(c.seen).indexOf("batch"));
      // The burst overflows what the agent keeps, so some line must report a loss with reason
      // overflow.
      assertTrue(c.seen.stream().flatMap(m -> Json.list(m, "lost").stream())
          .anyMatch(l -> "overflow".equals(Json.text(Json.object(l), "reason"))));
      // Closing stdin ends Traced's drain thread, which ends its main loop, so the program should
      // exit with 0.
      child.getOutputStream().close();
      assertTrue(child.waitFor(30, TimeUnit.SECONDS));
      assertEquals(0, child.exitValue());
    }
  }

  @Test
  void attachedAgentRetransformsLoadedClasses() throws Exception {
    try (Collector c = new Collector("t2")) {
      // No agent arguments means no -javaagent; the agent arrives later through the attach API.
      Process child = start(null, Map.of());
      // Waiting for ready means Traced is loaded and running, so the agent has to retransform a
      // class that is already loaded.
      assertEquals("ready", child.inputReader().readLine());
      VirtualMachine vm = VirtualMachine.attach(Long.toString(child.pid()));
      try {
        // detach runs in the finally block, so the attach connection closes even when loadAgent
        // throws.
        vm.loadAgent(JAR, "include=example.*,addr=" + c.addr() + ",token=t2");
      } finally {
        vm.detach();
      }
      // Unlike the launch test, only the current line is checked for a kind 1 event.
      c.await(m -> kinds(List.of(m)).contains(1L));
      assertTrue(Json.list(c.seen.get(0), "capabilities").contains("ATTACHED"));
      // The test expects exactly one class to have been retransformed.
      assertEquals(1, Json.number(c.first("status"), "retransformed", 0));
    }
  }

  @Test
  void valuesCarryTheLocalsNameAndText() throws Exception {
    try (Collector c = new Collector("t3")) {
      // values=1 turns on local values; they come as [name, text] pairs inside each segment.
      start("include=example.*,values=1,wait=10000,addr=" + c.addr() + ",token=t3", Map.of());
      // square(2) stores 4 in result, giving the pair ["result", "4"].
      Map<String, Object> batch = c.await(m -> values(m).contains(List.of("result", "4")));
      assertTrue(kinds(List.of(batch)).contains(9L));
      // In count, steps++ takes steps from 0 to 1; lines seen before the match count too.
      assertTrue(c.seen.stream().anyMatch(m -> values(m).contains(List.of("steps", "1"))), "an increment reports its new value");
    }
  }

  @Test
  void finalBatchStillArrivesWhenStopComesWhileTheCollectorIsBehind() throws Exception {
    try (Collector c = new Collector("t5")) {
      // Paused is checked only after the hello is handled, so welcome and control still go out and
      // reading stops after the next line.
      c.paused = true;
      // "busy" makes Traced emit events with no pause while its stdin is open, so the unread
      // socket backs up.
      start("include=example.*,wait=10000,addr=" + c.addr() + ",token=t5", Map.of(), "busy");
      // Two seconds of events with nobody reading leaves the agent's sending behind.
      Thread.sleep(2_000);
      c.send(control(false));
      Thread.sleep(500);
      // Reading resumes after the stop was sent, so the final line has to get through the backlog.
      c.paused = false;
      c.await(m -> Json.flag(m, "final"));
    }
  }

  @Test
  void withoutAddrAndTokenTheRecorderFileIsRead() throws Exception {
    try (Collector c = new Collector("t4")) {
      // The recorder file lies at tracer/recorder.json under the folder the home variable names.
      Path tracer = Files.createDirectories(dir.resolve("home/tracer"));
      Files.writeString(tracer.resolve("recorder.json"), "{\"addr\":\"" + c.addr() + "\",\"token\":\"t4\"}");
      // The arguments carry no addr or token, so both must come from the file.
      start("include=example.*", Map.of("WTFCODE_HOME", dir.resolve("home").toString()));
      // Any line carrying segments shows the connection was accepted and recording began.
      c.await(m -> !segments(List.of(m)).isEmpty());
      assertEquals("t4", Json.text(c.seen.get(0), "token"));
    }
  }

  @Test
  void wrongTokenIsRefusedOnceAndTheProgramRunsOn() throws Exception {
    // The collector expects "right" while the agent is given "wrong".
    try (Collector c = new Collector("right")) {
      Process child = start("include=example.*,addr=" + c.addr() + ",token=wrong", Map.of());
      // Waits for a second hello, which shows the agent connected again after the refusal.
      c.await(m -> c.seen.size() >= 2);
      child.getOutputStream().close();
      assertTrue(child.waitFor(30, TimeUnit.SECONDS));
      assertEquals(0, child.exitValue());
      // Every line received is a hello; nothing else was sent on a refused connection.
      assertTrue(types(c.seen).stream().allMatch("hello"::equals));
      String err = Files.readString(dir.resolve("stderr"));
      // With -1, a message printed exactly once splits stderr into two parts, even though the
      // agent said hello at least twice.
      assertEquals(2, err.split("refused this recorder: wrong token", -1).length, err);
    }
  }

  private Process start(String agentArgs, Map<String, String> env, String... args) throws Exception {
    List<String> command = new ArrayList<>();
    // The child uses the same Java installation as the test JVM.
    command.add(Path.of(System.getProperty("java.home"), "bin", "java").toString());
    if (agentArgs != null) command.add("-javaagent:" + JAR + "=" + agentArgs);
    command.add("-cp");
    // The classpath is the folder or jar that holds the compiled Traced.
    command.add(Path.of(Traced.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString());
    command.add(Traced.class.getName());
    command.addAll(List.of(args));
    // Each child's stderr overwrites the same file, which tests read back afterwards.
    ProcessBuilder builder = new ProcessBuilder(command).redirectError(dir.resolve("stderr").toFile());
    // Inherited variables with the agent's prefix are removed, so the developer's own environment
    // cannot steer the child; the test's env is added after.
    builder.environment().keySet().removeIf(name -> name.startsWith("WTFCODE_"));
    builder.environment().putAll(env);
    Process child = builder.start();
    children.add(child);
    return child;
  }

  /**
   * A control line for session s1, epoch 1, with no producers listed and all set; the argument
   * turns recording on or off.
   */
  static String control(boolean recording) {
    return "{\"type\":\"control\",\"session\":\"s1\",\"epoch\":1,\"recording\":" + recording
        + ",\"producers\":[],\"all\":true}";
  }

  static List<Object> types(List<Map<String, Object>> lines) {
    List<Object> types = new ArrayList<>();
    for (Map<String, Object> line : lines) types.add(line.get("type"));
    return types;
  }

  static List<Map<String, Object>> segments(List<Map<String, Object>> lines) {
    List<Map<String, Object>> all = new ArrayList<>();
    for (Map<String, Object> line : lines) {
      // Each line's segments are flattened into one list; a line without segments adds nothing.
      for (Object segment : Json.list(line, "segments")) all.add(Json.object(segment));
    }
    return all;
  }

  static Set<Object> kinds(List<Map<String, Object>> lines) {
    Set<Object> kinds = new HashSet<>();
    for (Map<String, Object> segment : segments(lines)) {
      List<Object> events = Json.list(segment, "events");
      // Events are a flat list, six entries per event, with the kind first: twelve entries give
      // kinds at indexes 0 and 6.
      for (int i = 0; i < events.size(); i += 6) kinds.add(events.get(i));
    }
    return kinds;
  }

  static List<Object> values(Map<String, Object> line) {
    List<Object> values = new ArrayList<>();
    for (Map<String, Object> segment : segments(List.of(line))) values.addAll(Json.list(segment, "values"));
    return values;
  }

  /** Plays the collector: welcomes a hello with the right token and starts recording; keeps every line. */
  static final class Collector implements AutoCloseable {
    /**
     * Port 0 picks a free port; binding to loopback keeps the collector local to this machine.
     */
    final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    /**
     * Filled by the serving thread and drained by await on the test thread; seen is touched only
     * by the test thread.
     */
    final BlockingQueue<Map<String, Object>> received = new LinkedBlockingQueue<>();
    final List<Map<String, Object>> seen = new ArrayList<>();
    final String token;
    /**
     * Volatile because the serving thread sets it and send reads it on the test thread.
     */
    volatile PrintStream out;
    /** While set, nothing more is read, so the agent's sending falls behind. */
    volatile boolean paused;

    Collector(String token) throws IOException {
      this.token = token;
      // A daemon thread, so a thread blocked in accept does not keep the test JVM alive.
      Thread serving = new Thread(this::serve);
      serving.setDaemon(true);
      serving.start();
    }

    String addr() {
      return "127.0.0.1:" + server.getLocalPort();
    }

    private void serve() {
      try {
        while (true) {
          Socket socket = server.accept();
          BufferedReader in = new BufferedReader(
              new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
          PrintStream reply = new PrintStream(socket.getOutputStream(), true, StandardCharsets.UTF_8);
          // The first line of each connection is the hello; it is queued even when the token is
          // refused.
          Map<String, Object> hello = Json.object(Json.parse(in.readLine()));
          received.add(hello);
          if (!token.equals(Json.text(hello, "token"))) {
            reply.println("{\"type\":\"refused\",\"message\":\"wrong token\"}");
            // The refused socket is closed and the loop waits for the next connection.
            socket.close();
            continue;
          }
          // The newest accepted connection becomes where send writes.
          out = reply;
          reply.println("{\"type\":\"welcome\",\"limits\":{\"batchEvents\":4096,\"flushMs\":25,\"leaseMs\":5000}}");
          reply.println(control(true));
          for (String line; (line = in.readLine()) != null; ) {
            received.add(Json.object(Json.parse(line)));
            while (paused) LockSupport.parkNanos(10_000_000);
          }
        }
      } catch (IOException closed) {
        // the test is over
      }
    }

    void send(String line) {
      out.println(line);
    }

    /** Reads on until a line matches, keeping every line read in {@link #seen}. */
    Map<String, Object> await(Predicate<Map<String, Object>> wanted) throws InterruptedException {
      // One 30-second deadline covers the whole wait, not each line.
      long until = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
      while (true) {
        // The remaining time shrinks each round; once it is past, poll returns null at once.
        Map<String, Object> line = received.poll(until - System.nanoTime(), TimeUnit.NANOSECONDS);
        // fail throws, naming the types seen so far to help diagnose the timeout.
        if (line == null) fail("nothing matched; received " + types(seen));
        seen.add(line);
        if (wanted.test(line)) return line;
      }
    }

    Map<String, Object> first(String type) {
      // Throws when no line of that type has been seen yet.
      return seen.stream().filter(m -> type.equals(m.get("type"))).findFirst().orElseThrow();
    }

    @Override
    public void close() throws IOException {
      // Closing the server socket makes accept throw, which ends the serving thread once it is
      // back in accept.
      server.close();
    }
  }
}
