package com.altatix.trace.agent;

import java.lang.instrument.ClassFileTransformer;
import java.security.MessageDigest;
import java.security.ProtectionDomain;

// Decides which loaded classes are rewritten and performs the rewrite.
//
// Eligibility is decided by name and loader: classes of the JDK, Kotlin and the agent itself, and classes from the
// bootstrap, platform or agent loader, are never rewritten.
final class TraceTransformer implements ClassFileTransformer {
    private static final String[] NEVER = {
        "java.", "javax.", "jdk.", "sun.", "com.sun.", "kotlin.", "kotlinx.", "com.altatix.trace.",
    };

    private static final ClassLoader PLATFORM = ClassLoader.getPlatformClassLoader();
    private static final ClassLoader OWN = TraceTransformer.class.getClassLoader();

    private final Sources sources;
    private final Report report;
    volatile Options options;

    TraceTransformer(Sources sources, Report report, Options options) {
        this.sources = sources;
        this.report = report;
        this.options = options;
    }

    boolean wants(String name, ClassLoader loader) {
        // The bootstrap loader is given to us as null.
        if (loader == null || loader == PLATFORM || loader == OWN) {
            return false;
        }
        for (String prefix : NEVER) {
            if (name.startsWith(prefix)) {
                return false;
            }
        }
        Options now = options;
        return now.include.matches(name) && !now.exclude.matches(name);
    }

    @Override
    public byte[] transform(
            ClassLoader loader,
            String internalName,
            Class<?> redefined,
            ProtectionDomain domain,
            byte[] original) {
        String name = null;
        try {
            if (internalName == null || original == null) {
                return null;
            }
            name = internalName.replace('/', '.');
            if (!wants(name, loader)) {
                return null;
            }

            long began = System.nanoTime();
            Instrumenter.Result result = rewrite(name, original);
            if (result == null) {
                return null; // nothing to rewrite
            }
            report.rewrote(System.nanoTime() - began);

            return result.bytes;
        } catch (Refused refused) {
            report.refuse(name, refused.getMessage());
            return null;
        } catch (Throwable t) {
            // Never break the application by failing to instrument it: the class is left as it was.
            report.refuse(name == null ? String.valueOf(internalName) : name, Verifier.brief(t));
            return null;
        }
    }

    // The key is the class name and a digest of its bytes; bytes seen before reuse the source id they were given.
    Instrumenter.Result rewrite(String name, byte[] bytes) throws Exception {
        String key = name + "@" + digest(bytes);
        Manifest known = sources.known(key);
        boolean values = options.values;

        Instrumenter.Result result = Instrumenter.rewrite(bytes, known != null ? known.source : sources.next(), key, values);
        if (result == null) {
            return null;
        }
        Verifier.check(result.bytes);
        if (known == null) {
            Manifest kept = sources.keep(result.manifest);
            if (kept != result.manifest) {
                // A manifest for this key was kept first elsewhere; rewrite with its id so both share one.
                result = Instrumenter.rewrite(bytes, kept.source, key, values);
                if (result != null) {
                    Verifier.check(result.bytes);
                }
            }
        }
        return result;
    }

    // The first 8 bytes of the SHA-256 of the class bytes, as hex.
    private static String digest(byte[] bytes) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(bytes);
        StringBuilder out = new StringBuilder(16);
        for (int i = 0; i < 8; i++) {
            out.append(Character.forDigit((hash[i] >> 4) & 0xf, 16))
                    .append(Character.forDigit(hash[i] & 0xf, 16));
        }
        return out.toString();
    }
}
