package com.altatix.trace.agent;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.instrument.Instrumentation;
import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.IincInsnNode;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LocalVariableNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * javaagent start-up: installs the transformer once, and on a later start only reconfigures it.
 */
public final class AgentMain {

  static final String VERSION = "0.1.0";
  /** How long the exit hook lets the collector flush before the JVM exits. */
  static final long EXIT_FLUSH_MS = 500L;
  private static AgentMain instance;

  private final Instrumentation instrumentation;
  private final Sources sources = new Sources();
  private final Report report = new Report();
  private final TraceTransformer transformer;
  private final CollectorClient client;

  private AgentMain(String args, Instrumentation instrumentation, boolean attached) {
    this.instrumentation = instrumentation;
    this.transformer = new TraceTransformer(sources, report, Options.read(args, System.getenv()));
    this.client = new CollectorClient(sources, report, args, attached);
  }

  public static void premain(String args, Instrumentation inst) {
    start(args, inst, false);
  }

  public static void agentmain(String args, Instrumentation inst) {
    start(args, inst, true);
  }

  public static synchronized void start(String args, Instrumentation inst, boolean attached) {
    Options opts = Options.read(args, System.getenv());
    if (opts.include.isEmpty()) {
      System.err.println("[wtfcode-trace] no classes to follow: give "
          + "include=com.example.* (or WTFCODE_TRACE_INCLUDE). Nothing is rewritten.");
    }
    if (instance == null) {
      AgentMain agent = new AgentMain(args, inst, attached);
      agent.warmUp();
      inst.addTransformer(agent.transformer, true);
      if (attached) {
        agent.retransform();
      }
      Thread sending = new Thread(null, agent.client, "wtfcode-trace", 0L, false);
      sending.setDaemon(true);
      // Pin the context loader to the agent's own loader.
      sending.setContextClassLoader(AgentMain.class.getClassLoader());
      sending.start();
      instance = agent;
      // The JVM kills daemon threads on exit; flush the hits that arrived before the exit
      // instead of dropping them.
      agent.flushOnExit();
      if (!attached && opts.waitMs > 0) {
        agent.client.awaitControl(opts.waitMs);
      }
    } else {
      instance.transformer.options = opts;
      instance.retransform();
      instance.client.reconfigure(args, attached);
    }
  }

  /** Ask the collector loop to flush what it has before the JVM kills its daemon thread. */
  private void flushOnExit() {
    final CollectorClient sending = client;
    Runnable flush = new Runnable() {
      @Override public void run() {
        sending.exiting(EXIT_FLUSH_MS);
      }
    };
    try {
      Thread hook = new Thread(null, flush, "wtfcode-trace-exit", 0L, false);
      hook.setContextClassLoader(AgentMain.class.getClassLoader());
      Runtime.getRuntime().addShutdownHook(hook);
    } catch (Throwable ignored) {
    }
  }

  /**
   * Warm the transformer once, before it is registered: run the verifier and touch the
   * ASM/SMAP paths Instrumenter uses so their class loading happens here, not inside
   * the target JVM's live class load.
   * Best-effort: any failure (including LinkageError from a sealed/broken runtime)
   * is logged and swallowed instead of crashing agent startup.
   */
  private void warmUp() {
    try (InputStream in = AgentMain.class.getResourceAsStream("Options.class")) {
      if (in == null) {
        return;
      }
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      for (int n; (n = in.read(buffer)) > 0;) {
        bytes.write(buffer, 0, n);
      }
      Instrumenter.Result warm =
          Instrumenter.rewrite(bytes.toByteArray(), 0, "warm-up", true);
      if (warm != null) {
        Verifier.check(warm.bytes);
      }
      // Warm the analysis of local variables with debug info.
      warmUpValues();
      Smap.parse("SMAP\nA.kt\nKotlin\n*S Kotlin\n*F\n+ 1 A.kt\nA\n*L\n1#1,2:1\n*E\n");
      transformer.wants("warm.Up", AgentMain.class.getClassLoader());
      new Report().json("");
    } catch (Throwable t) {
      System.err.println("[wtfcode-trace] could not prepare the transformer: " + t);
    }
  }

  /** An int local, with a debug entry, incremented in place. */
  private static void warmUpValues() {
    MethodNode warm = new MethodNode(
        Opcodes.ASM9, Opcodes.ACC_STATIC, "w", "()V", null, null);
    LabelNode start = new LabelNode();
    LabelNode end = new LabelNode();
    warm.instructions.add(new InsnNode(Opcodes.ICONST_0));
    warm.instructions.add(new VarInsnNode(Opcodes.ISTORE, 0));
    warm.instructions.add(start);
    warm.instructions.add(new IincInsnNode(0, 1));
    warm.instructions.add(end);
    warm.instructions.add(new InsnNode(Opcodes.RETURN));
    warm.localVariables = new ArrayList<>();
    warm.localVariables.add(new LocalVariableNode("i", "I", null, start, end, 0));
    Instrumenter.sites(warm);
  }

  /**
   * Retransform the already loaded classes the transformer wants, in batches of 50.
   * A batch that fails is retried one class at a time, and every refusal is recorded
   * in the report.
   */
  private void retransform() {
    long began = System.nanoTime();
    List<Class<?>> wanted = new ArrayList<>();
    for (Class<?> loaded : instrumentation.getAllLoadedClasses()) {
      try {
        if (loaded.isArray() || loaded.isPrimitive()) {
          continue;
        }
        if (transformer.wants(loaded.getName(), loaded.getClassLoader())
            && instrumentation.isModifiableClass(loaded)) {
          wanted.add(loaded);
        }
      } catch (Throwable ignored) {
      }
    }
    int done = 0;
    for (int from = 0; from < wanted.size(); from += 50) {
      List<Class<?>> batch = wanted.subList(from, Math.min(wanted.size(), from + 50));
      try {
        instrumentation.retransformClasses(batch.toArray(new Class<?>[0]));
        done += batch.size();
      } catch (Throwable together) {
        // Re-run one at a time to record which class refused.
        for (Class<?> one : batch) {
          try {
            instrumentation.retransformClasses(one);
            done++;
          } catch (Throwable t) {
            report.refuse(one.getName(), "could not be retransformed: " + Verifier.brief(t));
          }
        }
      }
    }
    report.retransformed = done;
    report.retransformMs = (System.nanoTime() - began) / 1_000_000L;
    report.changed();
  }
}
