package com.altatix.trace.agent;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.analysis.Analyzer;
import org.objectweb.asm.tree.analysis.AnalyzerException;
import org.objectweb.asm.tree.analysis.BasicValue;
import org.objectweb.asm.tree.analysis.BasicVerifier;

/**
 * Checks rewritten bytes before the JVM sees them: a class that would not verify is left as it
 * was, with the reason in the report. BasicVerifier loads no classes, so it is safe inside a
 * class load.
 */
final class Verifier {

  /** The longest reason kept for the report. */
  static final int MAX_REASON = 200;

  private Verifier() {}

  /** Throws when any method of the class would not verify. */
  static void check(byte[] bytes) throws AnalyzerException {
    ClassNode type = new ClassNode();
    new ClassReader(bytes).accept(type, ClassReader.SKIP_DEBUG);
    for (MethodNode method : type.methods) {
      if (method.instructions.size() == 0) continue;
      try {
        new Analyzer<BasicValue>(new BasicVerifier()).analyze(type.name, method);
      } catch (AnalyzerException e) {
        throw new AnalyzerException(
            e.node, method.name + method.desc + " does not verify: " + e.getMessage(), e);
      }
    }
  }

  /** One short line: the kind of failure and the first line of its message. */
  static String brief(Throwable t) {
    String message = t.getMessage();
    String line = t.getClass().getSimpleName();
    if (message != null && !message.isEmpty()) {
      int end = message.indexOf('\n');
      line += ": " + (end < 0 ? message : message.substring(0, end)).trim();
    }
    return line.length() > MAX_REASON ? line.substring(0, MAX_REASON) + "..." : line;
  }
}
