package com.altatix.trace.agent;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/**
 * Where the desktop app is listening and which classes the user scoped.
 *
 * The agent arguments win over the environment, which wins over the recorder file
 * the desktop wrote. Nothing here refuses to start without them: an agent that
 * cannot find the app records nothing instead of breaking the program it rides.
 */
final class Options {

  final String addr;
  final String token;
  final Globs include;
  final Globs exclude;
  final String tag;
  final long waitMs;
  /** Report stores to named local variables. Off by default. */
  final boolean values;

  private Options(
      String addr,
      String token,
      Globs include,
      Globs exclude,
      String tag,
      long waitMs,
      boolean values) {
    this.addr = addr;
    this.token = token;
    this.include = include;
    this.exclude = exclude;
    this.tag = tag;
    this.waitMs = waitMs;
    this.values = values;
  }

  static Options read(String agentArgs, Map<String, String> env) {
    Map<String, String> given = new HashMap<String, String>();
    if (agentArgs != null) {
      for (String part : agentArgs.split(",")) {
        int eq = part.indexOf('=');
        if (eq > 0) given.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
      }
    }
    String addr = first(given.get("addr"), env.get("WTFCODE_TRACE_ADDR"));
    String token = first(given.get("token"), env.get("WTFCODE_TRACE_TOKEN"));
    if (addr == null || token == null) {
      Map<String, Object> file = recorderFile(env);
      if (addr == null) addr = Json.text(file, "addr");
      if (token == null) token = Json.text(file, "token");
    }
    String values = first(given.get("values"), env.get("WTFCODE_TRACE_VALUES"));
    return new Options(
        addr,
        token,
        new Globs(first(given.get("include"), env.get("WTFCODE_TRACE_INCLUDE"))),
        new Globs(first(given.get("exclude"), env.get("WTFCODE_TRACE_EXCLUDE"))),
        first(given.get("tag"), env.get("WTFCODE_TRACE_TAG")),
        millis(first(given.get("wait"), env.get("WTFCODE_TRACE_WAIT"))),
        "1".equals(values) || "true".equalsIgnoreCase(values));
  }

  /**
   * Rereads addr and token; the globs, tag, wait and values stay as first read.
   */
  Options refreshed(String agentArgs, Map<String, String> env) {
    Options now = read(agentArgs, env);
    return new Options(now.addr, now.token, include, exclude, tag, waitMs, values);
  }

  /** Missing or unparsable text means no wait; the wait is capped at MAX_WAIT_MS. */
  private static long millis(String text) {
    if (text == null) return 0;
    try {
      return Math.max(0, Math.min(MAX_WAIT_MS, Long.parseLong(text.trim())));
    } catch (NumberFormatException e) {
      return 0;
    }
  }

  static final long MAX_WAIT_MS = 120000;

  boolean reachable() {
    return addr != null && token != null && addr.lastIndexOf(':') > 0;
  }

  String host() {
    return addr.substring(0, addr.lastIndexOf(':'));
  }

  int port() {
    try {
      return Integer.parseInt(addr.substring(addr.lastIndexOf(':') + 1));
    } catch (NumberFormatException e) {
      return -1;
    }
  }

  private static String first(String preferred, String fallback) {
    if (preferred != null && !preferred.isEmpty()) return preferred;
    if (fallback != null && !fallback.isEmpty()) return fallback;
    return null;
  }

  /**
   * Reads tracer/recorder.json under the app's data directory; null when it is
   * missing or unreadable.
   */
  static Map<String, Object> recorderFile(Map<String, String> env) {
    try {
      Path file =
          home(env, System.getProperty("os.name", ""), System.getProperty("user.home", ""))
              .resolve("tracer")
              .resolve("recorder.json");
      if (!Files.isRegularFile(file)) return null;
      return Json.object(Json.parse(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)));
    } catch (Exception e) {
      return null;
    }
  }

  static Path home(Map<String, String> env, String os, String userHome) {
    String set = env.get("WTFCODE_HOME");
    if (set != null && !set.isEmpty()) return Paths.get(set);
    String system = os.toLowerCase();
    if (system.contains("mac")) {
      return Paths.get(userHome, "Library", "Application Support", "wtfcode");
    }
    if (system.contains("win")) {
      String appData = env.get("APPDATA");
      return appData != null && !appData.isEmpty()
          ? Paths.get(appData, "wtfcode")
          : Paths.get(userHome, "AppData", "Roaming", "wtfcode");
    }
    String xdg = env.get("XDG_DATA_HOME");
    return xdg != null && !xdg.isEmpty()
        ? Paths.get(xdg, "wtfcode")
        : Paths.get(userHome, ".local", "share", "wtfcode");
  }
}
