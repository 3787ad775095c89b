/*
 * Unit tests that check the agent's rules directly, with no child JVM. They cover which class
 * names the globs match and which classes the transformer takes. They also check how connection
 * settings resolve across arguments, environment and recorder file, how Kotlin SMAP tables mark
 * inlined lines, and whether rewritten bytes pass the verifier. The last test rewrites the real
 * example.Traced and also builds a broken class with ASM, to see its failure reported on one line.
 */
package com.altatix.trace.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.analysis.AnalyzerException;

/** The rules the agent's work rests on: what is followed, where the collector is, what is rewritten. */
class RulesTest {

  @Test
  void globsMatchPackagesAndNestedClasses() {
    // Globs are separated by semicolons, and the spaces around them are trimmed.
    Globs globs = new Globs("com.example.* ; org.demo.Main");
    assertTrue(globs.matches("com.example.Foo"));
    // A package glob covers subpackages and nested classes alike.
    assertTrue(globs.matches("com.example.deep.Bar$1"));
    // The match stops at the package dot, so a longer package name with the same start is not
    // covered.
    assertFalse(globs.matches("com.examples.Foo"));
    // An exact class name covers its nested classes but not other classes whose names merely start
    // with it.
    assertTrue(globs.matches("org.demo.Main$Inner"));
    assertFalse(globs.matches("org.demo.MainTest"));
    // Separators and spaces alone leave no glob.
    assertTrue(new Globs(" ; ").isEmpty());
  }

  @Test
  void theAgentNeverRewritesTheJdkItselfOrTheBootLoader() {
    // include=* matches every name, so the refusals below come from the transformer itself.
    TraceTransformer transformer =
        new TraceTransformer(new Sources(), new Report(), Options.read("include=*", Map.of()));
    ClassLoader app = new URLClassLoader(new URL[0]);
    assertTrue(transformer.wants("example.Traced", app));
    // A null loader is the boot loader, which is always refused.
    assertFalse(transformer.wants("example.Traced", null));
    assertFalse(transformer.wants("java.util.List", app));
    assertFalse(transformer.wants("com.altatix.trace.rt.Probe", app));
  }

  @Test
  void argumentsWinOverTheEnvironmentWhichWinsOverTheRecorderFile(@TempDir Path home) throws Exception {
    Files.createDirectories(home.resolve("tracer"));
    // The file supplies addr and token when neither arguments nor environment do.
    Files.writeString(home.resolve("tracer/recorder.json"), "{\"addr\":\"127.0.0.1:1111\",\"token\":\"file\"}");
    Options file = Options.read("include=a.*", Map.of("WTFCODE_HOME", home.toString()));
    // addr is split into host and port.
    assertEquals("127.0.0.1", file.host());
    assertEquals(1111, file.port());
    assertEquals("file", file.token);

    Map<String, String> env = Map.of("WTFCODE_HOME", home.toString(), "WTFCODE_TRACE_TOKEN", "env",
        "WTFCODE_TRACE_ADDR", "127.0.0.1:2222", "WTFCODE_TRACE_VALUES", "1", "WTFCODE_TRACE_INCLUDE", "env.*");
    // addr comes from the arguments over the environment, token from the environment over the
    // file, include from the arguments, and values from the environment.
    Options mixed = Options.read("addr=127.0.0.1:3333,include=arg.*,wait=999999", env);
    assertEquals("127.0.0.1:3333", mixed.addr);
    assertEquals("env", mixed.token);
    assertEquals("arg.*", mixed.include.text);
    assertTrue(mixed.values);
    // A wait above the limit is clamped to MAX_WAIT_MS.
    assertEquals(Options.MAX_WAIT_MS, mixed.waitMs);
    // An addr with no port and a home with no recorder file leave no usable address.
    assertFalse(Options.read("addr=nowhere", Map.of("WTFCODE_HOME", home.resolve("none").toString())).reachable());
  }

  @Test
  void theRecorderFileLiesUnderTheAppsDataFolder() {
    // With no overrides, Linux uses .local/share under the user's home.
    assertEquals(Paths.get("/h/.local/share/wtfcode"), Options.home(Map.of(), "Linux", "/h"));
    // XDG_DATA_HOME replaces .local/share.
    assertEquals(Paths.get("/x/wtfcode"), Options.home(Map.of("XDG_DATA_HOME", "/x"), "Linux", "/h"));
    assertEquals(Paths.get("/h/Library/Application Support/wtfcode"), Options.home(Map.of(), "Mac OS X", "/h"));
    // The home variable overrides the system defaults entirely.
    assertEquals(Paths.get("/w"), Options.home(Map.of("WTFCODE_HOME", "/w"), "Mac OS X", "/h"));
  }

  @Test
  void onlyLinesInlinedFromElsewhereCountAsInlined() {
    Smap smap = Smap.parse("SMAP\nA.kt\nKotlin\n*S Kotlin\n*F\n+ 1 A.kt\np/A\n+ 2 B.kt\np/B\n*L\n"
        + "1#1,10:1\n5#2,3:20\n30#1:40\n*E\n*S KotlinDebug\n*F\n+ 1 A.kt\np/A\n*L\n1#1:50\n*E\n");
    assertFalse(smap.inlined(7, "A.kt"));
    assertTrue(smap.inlined(21, "A.kt"));
    assertTrue(smap.inlined(40, "A.kt"));
    assertFalse(smap.inlined(50, "A.kt"));
    // A map with only a Java section gives null.
    assertNull(Smap.parse("SMAP\nA.java\nJava\n*S Java\n*E\n"));
  }

  @Test
  void rewrittenClassesVerifyAndBrokenOnesDoNot() throws Exception {
    byte[] original;
    // The compiled Traced is read from the test classpath.
    try (InputStream in = RulesTest.class.getResourceAsStream("/example/Traced.class")) {
      original = in.readAllBytes();
    }
    Instrumenter.Result rewritten = Instrumenter.rewrite(original, 1, "k", true);
    assertEquals("example.Traced", rewritten.manifest.className);
    // check throws if any rewritten method fails to verify.
    Verifier.check(rewritten.bytes);

    // COMPUTE_MAXS replaces the zero maxes given below.
    ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
    writer.visit(Opcodes.V17, Opcodes.ACC_PUBLIC, "Broken", null, "java/lang/Object", null);
    MethodVisitor method = writer.visitMethod(Opcodes.ACC_STATIC, "add", "()I", null, null);
    method.visitCode();
    // IADD on an empty stack cannot verify.
    method.visitInsn(Opcodes.IADD);
    method.visitInsn(Opcodes.IRETURN);
    method.visitMaxs(0, 0);
    method.visitEnd();
    AnalyzerException thrown = assertThrows(AnalyzerException.class, () -> Verifier.check(writer.toByteArray()));
    String brief = Verifier.brief(thrown);
    // The brief names the failing method by name and descriptor and stays on one line.
    assertTrue(brief.contains("add()I") && !brief.contains("\n"), brief);
  }
}
