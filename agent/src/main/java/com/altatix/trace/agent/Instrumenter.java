/*
 * Rewrites one class file with ASM so that each eligible method calls static methods of the Probe
 * runtime class at entry, before each return, when a throwable escapes, and at the first
 * instruction of each source line, and optionally after stores to named locals. rewrite drives a
 * ClassReader through ClassProbe into a ClassWriter, and ClassProbe wraps each method in a
 * MethodProbe. When values are on, the method is first buffered in a MethodNode so that sites can
 * pair every store with a local name before the method is replayed. Every probe id comes from the
 * class's Manifest, which MethodProbe fills as it writes calls and which is returned with the
 * bytes.
 */
package com.altatix.trace.agent;

import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Handle;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.AdviceAdapter;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.IincInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.LocalVariableNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

/** Adds the trace probes to one class. */
final class Instrumenter {

  /**
   * Internal name of the class whose static methods every inserted call targets.
   */
  static final String PROBE = "com/altatix/trace/rt/Probe";
  /**
   * Checked in flush before each line probe against the manifest's total probe count, entry probes
   * included; reaching it refuses the whole class.
   */
  static final int MAX_PROBES = 20000;
  /**
   * Local names longer than this are cut to their first 100 characters before being reported.
   */
  static final int MAX_NAME = 100;

  /** The rewritten class and what it contains. */
  static final class Result {
    final byte[] bytes;
    final Manifest manifest;

    Result(byte[] bytes, Manifest manifest) {
      this.bytes = bytes;
      this.manifest = manifest;
    }
  }

  private Instrumenter() {}

  /** Rewrites one class file, or returns null when there is nothing to instrument. */
  static Result rewrite(byte[] original, int source, String key) {
    return rewrite(original, source, key, false);
  }

  /** As above; when values is set, also reports stores to named local variables. */
  static Result rewrite(byte[] original, int source, String key, boolean values) {
    // Reads the big-endian major version from bytes 6 and 7, after the 4-byte magic and the minor
    // version; for example 0x00 0x34 gives 52, and anything below 50 throws Refused.
    int major = ((original[6] & 0xff) << 8) | (original[7] & 0xff);
    if (major < 50) throw new Refused("class file version " + major + " is older than Java 6");
    ClassReader reader = new ClassReader(original);
    // Annotation types are never rewritten.
    if ((reader.getAccess() & Opcodes.ACC_ANNOTATION) != 0) return null;
    // Passing the reader lets unchanged parts be copied; COMPUTE_MAXS recomputes stack and local
    // sizes but not stack map frames, so MethodProbe writes its handler's frame itself.
    ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS);
    ClassProbe visitor = new ClassProbe(writer, source, key, values);
    // EXPAND_FRAMES is required because the local-variable sorter inside AdviceAdapter accepts
    // only expanded frames, and it keeps the handler's F_NEW frame in the same form as the rest.
    reader.accept(visitor, ClassReader.EXPAND_FRAMES);
    // The manifest only exists once some method's code was visited, so a class whose methods were
    // all skipped or had no code yields null and its rewritten bytes are dropped.
    if (visitor.manifest == null || visitor.manifest.functions.isEmpty()) return null;
    return new Result(writer.toByteArray(), visitor.manifest);
  }

  /**
   * One entry per store or iinc of a method, in emission order: the local's name and
   * the report descriptor. Anything unfamiliar yields a null entry, so that store is
   * not reported.
   */
  static String[][] sites(MethodNode method) {
    InsnList code = method.instructions;
    boolean subroutines = false;
    // Any JSR or RET anywhere in the method makes every entry below null.
    for (AbstractInsnNode insn = code.getFirst(); insn != null; insn = insn.getNext()) {
      if (insn.getOpcode() == Opcodes.JSR || insn.getOpcode() == Opcodes.RET) subroutines = true;
    }
    List<String[]> sites = new ArrayList<String[]>();
    // A null entry is still added for each store and iinc, so list positions stay aligned with the
    // cursor MethodProbe advances in the same instruction order.
    for (int i = 0; i < code.size(); i++) {
      AbstractInsnNode insn = code.get(i);
      int opcode = insn.getOpcode();
      // ISTORE through ASTORE are the five local-variable store opcodes; array stores lie outside
      // this range.
      boolean store = opcode >= Opcodes.ISTORE && opcode <= Opcodes.ASTORE;
      if (!store && opcode != Opcodes.IINC) continue;
      String[] site = null;
      // Without a LocalVariableTable no name is known and every entry stays null.
      if (!subroutines && method.localVariables != null) {
        int slot = store ? ((VarInsnNode) insn).var : ((IincInsnNode) insn).var;
        LocalVariableNode local = named(code, method.localVariables, slot, i);
        if (local != null) site = site(opcode, local, code, i);
      }
      sites.add(site);
    }
    return sites.toArray(new String[0][]);
  }

  /**
   * Picks the localVariables entry for slot whose scope covers the store at index at, preferring
   * the latest start when several match.
   */
  private static LocalVariableNode named(
      InsnList code, List<LocalVariableNode> locals, int slot, int at) {
    // A variable's start label usually follows the store that initializes it, so the scope may
    // begin at the next real instruction: for int x = 5 compiled as iconst_5, istore_1, L1, the
    // label L1 is still accepted; labels, line numbers and frames have opcode -1 and are skipped.
    int next = at + 1;
    while (next < code.size() && code.get(next).getOpcode() < 0) next++;
    LocalVariableNode best = null;
    int bestStart = -1;
    for (LocalVariableNode local : locals) {
      if (local.index != slot) continue;
      int start = code.indexOf(local.start);
      int end = code.indexOf(local.end);
      // end > at requires the scope to be open at the store; a larger start selects the most
      // recent use of a reused slot.
      if (start <= next && end > at && start > bestStart) {
        best = local;
        bestStart = start;
      }
    }
    return best;
  }

  /**
   * Returns the reported name and the descriptor of the Probe method s, or null when the name is
   * unusable or the declared type does not fit the store opcode.
   */
  private static String[] site(int opcode, LocalVariableNode local, InsnList code, int at) {
    String name = local.name;
    if (name == null || name.isEmpty()
        || name.startsWith("$") || name.startsWith("<") || name.equals("this")) return null;
    if (name.length() > MAX_NAME) name = name.substring(0, MAX_NAME);
    String desc = local.desc;
    String type;
    // ISTORE and IINC also write boolean, char, short and byte locals; boolean and char keep their
    // own types, while short and byte use the int form.
    switch (opcode) {
      case Opcodes.ISTORE:
      case Opcodes.IINC:
        if (desc.equals("Z")) type = "Z";
        else if (desc.equals("C")) type = "C";
        else if (desc.equals("I") || desc.equals("S") || desc.equals("B")) type = "I";
        else return null;
        break;
      case Opcodes.LSTORE:
        if (!desc.equals("J")) return null;
        type = "J";
        break;
      case Opcodes.FSTORE:
        if (!desc.equals("F")) return null;
        type = "F";
        break;
      case Opcodes.DSTORE:
        if (!desc.equals("D")) return null;
        type = "D";
        break;
      case Opcodes.ASTORE:
        // A reference just produced by NEW, with or without a DUP, is still uninitialized, and the
        // verifier rejects passing it to a method before its constructor runs, so that store is
        // not reported.
        if (!desc.startsWith("L") && !desc.startsWith("[")) return null;
        AbstractInsnNode before = previous(code.get(at));
        if (before != null && before.getOpcode() == Opcodes.DUP) before = previous(before);
        if (before != null && before.getOpcode() == Opcodes.NEW) return null;
        // Every object or array value is reported through the Object form.
        type = "Ljava/lang/Object;";
        break;
      default:
        return null;
    }
    // For a long store this gives (JIILjava/lang/String;)V: the duplicated value, then source,
    // line probe id and name as report pushes them.
    return new String[] {name, "(" + type + "IILjava/lang/String;)V"};
  }

  /**
   * Steps back over pseudo-instructions to the previous real instruction, or null at the start of
   * the list.
   */
  private static AbstractInsnNode previous(AbstractInsnNode insn) {
    AbstractInsnNode at = insn.getPrevious();
    while (at != null && at.getOpcode() < 0) at = at.getPrevious();
    return at;
  }

  /** Visits one class and adds probes to the methods it instruments. */
  private static final class ClassProbe extends ClassVisitor {

    /**
     * Copied into the manifest and pushed as the first int of every inserted call.
     */
    private final int source;
    private final String key;
    private final boolean values;
    private String internalName;
    private String simpleName;
    private String sourceFile;
    /**
     * Parsed from the SourceDebugExtension; each line number is checked against it so that inlined
     * lines are skipped.
     */
    private Smap smap;
    /**
     * Stays null until the first instrumented method's code is visited.
     */
    Manifest manifest;

    ClassProbe(ClassVisitor next, int source, String key, boolean values) {
      super(Opcodes.ASM9, next);
      this.source = source;
      this.key = key;
      this.values = values;
    }

    @Override
    public void visit(
        int version, int access, String name, String signature, String superName, String[] ifaces) {
      internalName = name;
      // com/x/Outer$Inner gives Outer.Inner, which prefixes every function's display name.
      simpleName = name.substring(name.lastIndexOf('/') + 1).replace('$', '.');
      super.visit(version, access, name, signature, superName, ifaces);
    }

    @Override
    public void visitSource(String file, String debug) {
      sourceFile = file;
      smap = Smap.parse(debug);
      super.visitSource(file, debug);
    }

    private Manifest manifest() {
      if (manifest == null) {
        // path joins the class's package directory to its SourceFile: com/x/Outer$Inner with
        // Outer.java gives com/x/Outer.java, a class with no package gives Outer.java, and no
        // SourceFile gives null.
        int slash = internalName.lastIndexOf('/');
        String path =
            sourceFile == null
                ? null
                : slash < 0 ? sourceFile : internalName.substring(0, slash + 1) + sourceFile;
        manifest = new Manifest(source, key, internalName.replace('/', '.'), path);
      }
      return manifest;
    }

    @Override
    public MethodVisitor visitMethod(
        int access, String name, String descriptor, String signature, String[] exceptions) {
      MethodVisitor next = super.visitMethod(access, name, descriptor, signature, exceptions);
      // Bridge, native and abstract methods are passed on unchanged.
      if ((access & (Opcodes.ACC_BRIDGE | Opcodes.ACC_NATIVE | Opcodes.ACC_ABSTRACT)) != 0) return next;
      // <clinit> and <init> are instrumented too; only the super() call stays clear.
      boolean lambda = name.startsWith("lambda$") || name.contains("$lambda$");
      // Synthetic methods are skipped unless their name marks a lambda body.
      if ((access & Opcodes.ACC_SYNTHETIC) != 0 && !lambda) return next;
      MethodProbe probe = new MethodProbe(next, access, name, descriptor, display(name, lambda));
      // With values on, the method is collected into a MethodNode; at its visitEnd the node
      // computes sites and replays itself into the probe, which writes to next.
      if (!values) return probe;
      return new MethodNode(
          Opcodes.ASM9, access, name, descriptor, signature, exceptions) {
        @Override
        public void visitEnd() {
          super.visitEnd();
          // sites must be set before accept so the probe finds them from the first store on.
          probe.sites = Instrumenter.sites(this);
          accept(probe);
        }
      };
    }

    /** foo$lambda$0 -> Class.foo$lambda. */
    private String display(String name, boolean lambda) {
      if (!lambda) return simpleName + "." + name;
      // For lambda$run$0, substring(7) is run$0 and the last $ cuts it to run, giving
      // Outer.run$lambda; for foo$lambda$0 the part before $lambda$ is foo.
      String owner =
          name.startsWith("lambda$") ? name.substring(7) : name.substring(0, name.indexOf("$lambda$"));
      int dollar = owner.lastIndexOf('$');
      if (name.startsWith("lambda$") && dollar > 0) owner = owner.substring(0, dollar);
      return simpleName + "." + owner + "$lambda";
    }

    /**
     * Inserts the probe calls while one method's instructions stream through it.
     */
    private final class MethodProbe extends AdviceAdapter {

      private final String name;
      private final String descriptor;
      private final String display;
      /**
       * Placed right after the entry call; the catch-all handler covers from here to the end, so
       * code before it, such as a constructor's super call, is outside that range.
       */
      private final Label start = new Label();
      /**
       * Set when AdviceAdapter signals entry, which in a constructor comes after the super or this
       * call; until then no line probe or store report is written.
       */
      private boolean entered;
      /**
       * A line number seen but not yet probed; flush writes its probe at the line's first real
       * instruction.
       */
      private int pendingLine = -1;
      private int function = -1;
      /**
       * Id of this method's entry probe, pushed by the entry, exit and unwind calls; its line is
       * filled in at visitEnd.
       */
      private int entry;
      private Manifest.Function described;
      String[][] sites;
      /**
       * Cursor into sites, advanced on every store and iinc whether or not it is reported.
       */
      private int site;
      /**
       * Id of the latest line probe, sent with each store report; -1 before the first probe and
       * after an inlined line, which suppresses reports.
       */
      private int lineProbe = -1;

      MethodProbe(
          MethodVisitor next, int access, String name, String descriptor, String display) {
        super(Opcodes.ASM9, next, access, name, descriptor);
        this.name = name;
        this.descriptor = descriptor;
        this.display = display;
      }

      @Override
      public void visitCode() {
        // The manifest is created here on the first method with code; function is the index the
        // new Function takes in the list.
        Manifest m = manifest();
        described = new Manifest.Function(display);
        function = m.functions.size();
        m.functions.add(described);
        entry = m.probe(0, Manifest.ENTRY, function);
        super.visitCode();
      }

      /**
       * Pushes source and id as two ints and invokes the named static (II)V method of PROBE.
       */
      private void call(String probe, int source, int id) {
        constant(source);
        constant(id);
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, PROBE, probe, "(II)V", false);
      }

      private void constant(int value) {
        // Chooses the shortest push: 3 becomes ICONST_3, -1 becomes ICONST_M1 since that opcode is
        // ICONST_0 - 1, 100 uses BIPUSH, 20000 SIPUSH and 70000 an LDC.
        if (value >= -1 && value <= 5) mv.visitInsn(Opcodes.ICONST_0 + value);
        else if (value >= Byte.MIN_VALUE && value <= Byte.MAX_VALUE)
          mv.visitIntInsn(Opcodes.BIPUSH, value);
        else if (value >= Short.MIN_VALUE && value <= Short.MAX_VALUE)
          mv.visitIntInsn(Opcodes.SIPUSH, value);
        else mv.visitLdcInsn(value);
      }

      @Override
      protected void onMethodEnter() {
        call("e", source, entry);
        mv.visitLabel(start);
        entered = true;
      }

      @Override
      protected void onMethodExit(int opcode) {
        // A throw is left to the catch-all handler added in visitMaxs; entered keeps an exit call
        // from being written without the entry call.
        if (entered && opcode != Opcodes.ATHROW) call("x", source, entry);
      }

      @Override
      public void visitLineNumber(int line, Label label) {
        super.visitLineNumber(line, label);
        if (smap != null && smap.inlined(line, sourceFile)) {
          // Lines inlined from elsewhere get no probe, only a note.
          manifest.unsupported(line, "inlined");
          pendingLine = -1;
          lineProbe = -1;
          return;
        }
        // The lowest and highest lines seen become the function's line and endLine.
        if (line < described.line) described.line = line;
        if (line > described.endLine) described.endLine = line;
        // In a constructor, a pending line replaced by a different one before entry will never get
        // a probe, so it is noted; a repeat of the same line is not noted again.
        if (!entered && pendingLine >= 0 && pendingLine != line) {
          manifest.unsupported(pendingLine, "before the constructor call");
        }
        pendingLine = line;
      }

      private void flush() {
        // Every instruction visit below calls this first, so the probe lands before the line's
        // first real instruction; labels and frames do not trigger it.
        if (pendingLine < 0 || !entered) return;
        // The count includes entry probes; the Refused thrown here propagates out of rewrite, so
        // the class gets no bytes.
        if (manifest.probes() >= MAX_PROBES) throw new Refused("more than " + MAX_PROBES + " probes");
        int probe = manifest.probe(pendingLine, Manifest.LINE, function);
        pendingLine = -1;
        lineProbe = probe;
        call("v", source, probe);
      }

      private String[] nextSite() {
        // Returns null before entry or without a current line probe, but still consumes the site.
        if (sites == null || site >= sites.length) return null;
        String[] next = sites[site++];
        return entered && lineProbe >= 0 ? next : null;
      }

      private void report(String[] site) {
        // With the duplicated value already on the stack this pushes source, line probe id and
        // name, matching the descriptor that site built.
        constant(source);
        constant(lineProbe);
        mv.visitLdcInsn(site[0]);
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, PROBE, "s", site[1], false);
      }

      @Override
      public void visitInsn(int opcode) {
        flush();
        super.visitInsn(opcode);
      }

      @Override
      public void visitIntInsn(int opcode, int operand) {
        flush();
        super.visitIntInsn(opcode, operand);
      }

      @Override
      public void visitVarInsn(int opcode, int index) {
        flush();
        // Loads and RET take no site, matching sites, which counts only stores and iinc.
        String[] stored = opcode >= Opcodes.ISTORE && opcode <= Opcodes.ASTORE ? nextSite() : null;
        // Duplicate the value: the report call takes one copy, the store the other.
        if (stored != null) {
          // Long and double values take two stack words, so they need DUP2.
          mv.visitInsn(opcode == Opcodes.LSTORE || opcode == Opcodes.DSTORE ? Opcodes.DUP2 : Opcodes.DUP);
          report(stored);
        }
        super.visitVarInsn(opcode, index);
      }

      @Override
      public void visitTypeInsn(int opcode, String type) {
        // Frames name an uninitialized object by the label just before its NEW, which can be the
        // line's own label, so the line probe goes after NEW instead of between them.
        if (opcode == Opcodes.NEW) {
          super.visitTypeInsn(opcode, type);
          flush();
        } else {
          flush();
          super.visitTypeInsn(opcode, type);
        }
      }

      @Override
      public void visitFieldInsn(int opcode, String owner, String name, String descriptor) {
        flush();
        super.visitFieldInsn(opcode, owner, name, descriptor);
      }

      @Override
      public void visitMethodInsn(
          int opcode, String owner, String name, String descriptor, boolean isInterface) {
        flush();
        super.visitMethodInsn(opcode, owner, name, descriptor, isInterface);
      }

      @Override
      public void visitInvokeDynamicInsn(
          String name, String descriptor, Handle bootstrap, Object... args) {
        flush();
        super.visitInvokeDynamicInsn(name, descriptor, bootstrap, args);
      }

      @Override
      public void visitJumpInsn(int opcode, Label label) {
        flush();
        super.visitJumpInsn(opcode, label);
      }

      @Override
      public void visitLdcInsn(Object value) {
        flush();
        super.visitLdcInsn(value);
      }

      @Override
      public void visitIincInsn(int index, int increment) {
        flush();
        String[] stored = nextSite();
        // iinc leaves nothing on the stack, so the new value is loaded after it runs and then
        // reported.
        super.visitIincInsn(index, increment);
        if (stored != null) {
          // Through the local-variable sorter, which renumbered the slot the iinc just wrote
          super.visitVarInsn(Opcodes.ILOAD, index);
          report(stored);
        }
      }

      @Override
      public void visitTableSwitchInsn(int min, int max, Label dflt, Label... labels) {
        flush();
        super.visitTableSwitchInsn(min, max, dflt, labels);
      }

      @Override
      public void visitLookupSwitchInsn(Label dflt, int[] keys, Label[] labels) {
        flush();
        super.visitLookupSwitchInsn(dflt, keys, labels);
      }

      @Override
      public void visitMultiANewArrayInsn(String descriptor, int dims) {
        flush();
        super.visitMultiANewArrayInsn(descriptor, dims);
      }

      @Override
      public void visitMaxs(int maxStack, int maxLocals) {
        // Only after entry, because start is placed by onMethodEnter.
        if (entered) {
          // Any throwable leaving the method reports the unwind and is rethrown.
          Label handler = new Label();
          // Added after all code, so this handler is last in the exception table and the method's
          // own handlers are matched before it.
          mv.visitLabel(handler);
          mv.visitTryCatchBlock(start, handler, handler, null);
          // The writer does not compute frames, so this one is given here: no locals and only the
          // throwable on the stack, which is all the handler uses.
          mv.visitFrame(Opcodes.F_NEW, 0, new Object[0], 1, new Object[] {"java/lang/Throwable"});
          call("u", source, entry);
          mv.visitInsn(Opcodes.ATHROW);
        }
        super.visitMaxs(maxStack, maxLocals);
      }

      @Override
      public void visitEnd() {
        if (described != null) {
          // Integer.MAX_VALUE means no line was seen and is recorded as 0; otherwise the entry
          // probe takes the method's first line.
          int line = described.line == Integer.MAX_VALUE ? 0 : described.line;
          manifest.line(entry, line);
          // Methods named invokeSuspend, or whose last parameter is a
          // kotlin.coroutines.Continuation, get a note.
          if (name.equals("invokeSuspend")
              || descriptor.contains("Lkotlin/coroutines/Continuation;)")) {
            manifest.unsupported(line, "coroutine: suspension is recorded as a return");
          }
          // Entry was never signalled, so the method got no probe calls at all.
          if (!entered) manifest.unsupported(line, "constructor call not found: not followed");
        }
        super.visitEnd();
      }
    }
  }
}
