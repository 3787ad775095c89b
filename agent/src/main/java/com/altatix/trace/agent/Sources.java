package com.altatix.trace.agent;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

// The manifests of the classes the agent rewrote, by key (class name and a digest of its bytes) and by source id.
final class Sources {
    private final AtomicInteger ids = new AtomicInteger();
    private final ConcurrentHashMap<String, Manifest> byKey = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Integer, Manifest> byId = new ConcurrentHashMap<>();

    // The manifest already kept for these exact bytes, if any.
    Manifest known(String key) {
        return byKey.get(key);
    }

    int next() {
        return ids.incrementAndGet();
    }

    // The first manifest kept for a key wins; a later one for the same key gets the earlier one back.
    Manifest keep(Manifest manifest) {
        Manifest earlier = byKey.putIfAbsent(manifest.key, manifest);
        if (earlier != null) {
            return earlier;
        }
        byId.put(manifest.source, manifest);
        return manifest;
    }

    Manifest get(int source) {
        return byId.get(source);
    }

    int size() {
        return byId.size();
    }
}
