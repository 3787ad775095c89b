package com.altatix.trace.agent;

import com.altatix.trace.rt.Lane;
import com.altatix.trace.rt.Probe;
import com.altatix.trace.rt.Value;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The connection to the collector and everything that rides on it.
 *
 * One TCP connection, one non-blocking thread: hello, reports and batches out, control in.
 *
 * A dropped connection is retried with backoff, for as long as the program lives.
 */
final class CollectorClient implements Runnable {
    private static final int PROTOCOL = 1;

    /** A whole message has to be read before it means anything: this bounds a broken stream. */
    private static final int MAX_LINE = 1 << 20;
    /** Backpressure becomes loss reported as such, not an unbounded queue inside the program. */
    private static final int MAX_WAITING = 2 << 20;
    private static final int MAX_LOST = 256;
    /** Records per poll while values are collected. */
    private static final int VALUE_BATCH_EVENTS = 256;
    /** Segment text in one batch after which no further lanes are drained into it. */
    private static final int SEGMENT_CHARS = 384 * 1024;

    private final Sources sources;
    private final Report report;

    private final String connection = UUID.randomUUID().toString();
    private final String name;
    private final boolean debug = System.getenv("WTFCODE_TRACE_DEBUG") != null;

    /** The agent's argument string, replaced by {@link #reconfigure}. */
    private volatile String agentArgs;
    /** The recorder arrived rather than was launched: some methods are already running what they will call. */
    private volatile boolean attached;

    /** A reconfiguration arrived while a connection was live: hang up and come around again per the
     *  new addr/token, no backoff (see {@link #rest}). */
    private volatile boolean again;
    /** The last refusal that was printed, so a collector that refuses every retry says so once. */
    private String refusal = "";

    /** Whether value events are collected, per the options. */
    private boolean values;

    /** Released the first time the collector has said whether to record: a welcome carrying a
     *  session, any later control message, or a reason why no word will come. */
    private final java.util.concurrent.CountDownLatch firstControl = new java.util.concurrent.CountDownLatch(1);

    /** Why this recorder never gets a recording asked of it, when it can already say so: the
     *  collector is there but refusing the recorder, or there is nowhere to report to at all. */
    private volatile String noControl;

    /** Set once the process is on its way out: whatever can still be drained goes now. */
    private volatile java.util.concurrent.CountDownLatch exit;

    /** Set while a welcomed connection is being served; {@link #exiting} waits only then. */
    private volatile boolean serving;

    /** The live connection's selector, reachable from {@link #exiting} to break its wait. */
    private volatile Selector awake;

    /** Leaving happens once. */
    private boolean left;

    // --- what is true right now ---
    private SocketChannel channel;
    private Selector selector;
    private SelectionKey selection;
    private final ArrayDeque<ByteBuffer> waiting = new ArrayDeque<>();
    private long waitingBytes;
    private final ByteBuffer incoming = ByteBuffer.allocate(64 * 1024);
    private byte[] line = new byte[4096];
    private int lineLength;

    // --- negotiated, or learned from control ---
    private boolean welcomed;
    /** The collector answered and said no. */
    private boolean refused;
    private long heardAt;
    private final BitSet sent = new BitSet();
    private final String[] named = new String[65];
    private int batchEvents = 4096;
    private int flushMs = 25;
    private int leaseMs = 5000;

    // --- what the current recording covers ---
    private String key, session;
    private long epoch;
    private boolean enabled, finishing;
    private long finishAt, batchAt;
    private boolean stalled;
    private long statusAt;

    private final long[] expected = new long[65];
    private final List<Lost> lost = new ArrayList<>();
    private long[] events = new long[4096 * Lane.WIDTH];
    private Value[] rendered = new Value[4096];

    private static final class Lost {
        final int lane;
        final long seq;
        long count;
        final String reason;

        Lost(int lane, long seq, long count, String reason) {
            this.lane = lane;
            this.seq = seq;
            this.count = count;
            this.reason = reason;
        }
    }

    CollectorClient(Sources sources, Report report, String agentArgs, boolean attached) {
        this.sources = sources;
        this.report = report;
        this.agentArgs = agentArgs;
        this.attached = attached;
        this.name = programName();
    }

    /**
     * Something the user changed while the JVM was running. This hangs up so the connection comes
     * around again against the new destination. Safe against a thread that is not there: the flag
     * is read when it next tries.
     */
    void reconfigure(String agentArgs, boolean nowAttached) {
        this.agentArgs = agentArgs;
        this.attached = nowAttached;
        again = true;
        // A new destination starts from nothing: the status goes out again
        report.resend();
    }

    /**
     * Hold the caller until the collector has said whether to record, or until patience runs out.
     *
     * {@code false} means no recording was asked for: the reason, or the timeout, is printed here.
     */
    boolean awaitControl(long millis) {
        boolean heard = false;
        try {
            heard = firstControl.await(millis, java.util.concurrent.TimeUnit.MILLISECONDS)
                    && noControl == null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (!heard) {
            String why = noControl != null ? noControl
                    : "no recording was asked for within " + millis + " ms";
            System.err.println("[wtfcode-trace] " + why + "; the program runs unrecorded until a recording asks for it.");
        }
        return heard;
    }

    private void noControl(String why) {
        // Set the explanation first and release second: a waiter that finds the latch open also
        // finds the reason.
        if (firstControl.getCount() == 0) return;
        noControl = why;
        firstControl.countDown();
    }

    /**
     * Give whatever was recorded one last chance to be sent, then let the process go: waits up to
     * the given time, and only while a connection is being served.
     */
    void exiting(long deadlineMs) {
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        exit = done;
        // Break the selector's wait so the connection thread sees the request now
        Selector now = awake;
        if (now != null) now.wakeup();
        if (!serving) return;
        try {
            done.await(deadlineMs, java.util.concurrent.TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // --- the thread ---
    @Override public void run() {
        long backoff = 500;
        while (true) {
            boolean live = false;
            try {
                Options o = Options.read(agentArgs, System.getenv());
                values = o.values;
                if (o.reachable() && o.port() > 0) {
                    live = serve(o);
                } else {
                    noControl("no collector to report to (give addr and token)");
                }
            } catch (Throwable ex) {
                // The retry below is the recovery, whatever was thrown
                log("connection ended: " + ex);
            } finally {
                serving = false;
                Probe.disable();
                enabled = false;
                finishing = false;
                close();
                // Stop holding whoever is waiting on the last drain
                java.util.concurrent.CountDownLatch leaving = exit;
                if (leaving != null) leaving.countDown();
            }
            if (!live) {
                noControl(refused
                        ? "the collector refused this recorder"
                        : "the collector could not be reached");
            }
            // Back off only against a collector that is not answering: a healthy connection that
            // ended, or a changed address, comes around again at once
            if (live) backoff = 500;
            if (!rest(backoff)) return;
            backoff = again ? 500 : Math.min(5_000, backoff * 2);
            again = false;
        }
    }

    /** Wait before trying again, but stop early when a change is asked for. Keeps buffers recycled
     *  while it waits. */
    private boolean rest(long millis) {
        long until = System.currentTimeMillis() + millis;
        while (!again) {
            long wait = until - System.currentTimeMillis();
            if (wait <= 0) return true;
            try {
                Thread.sleep(Math.min(250, wait));
            } catch (InterruptedException ex) {
                return false;
            }
            Probe.recycle();
        }
        return true;
    }

    /** One connection, from hello to the end of it. Returns false if it never came up. */
    private boolean serve(Options o) throws IOException {
        channel = SocketChannel.open();
        channel.socket().connect(new InetSocketAddress(o.host(), o.port()), 1_000);
        channel.configureBlocking(false);
        channel.setOption(StandardSocketOptions.TCP_NODELAY, true);
        selector = Selector.open();
        awake = selector;
        selection = channel.register(selector, SelectionKey.OP_READ);

        welcomed = false;
        refused = false;
        sent.clear();
        java.util.Arrays.fill(named, null);
        statusAt = 0;
        report.resend();
        heardAt = System.currentTimeMillis();
        long helloBy = heardAt + 5_000;
        queue(hello(o));

        while (true) {
            write();
            // Only care about writability while something is waiting
            selection.interestOps(waiting.isEmpty() ? SelectionKey.OP_READ : SelectionKey.OP_READ | SelectionKey.OP_WRITE);
            selector.select(enabled || finishing ? flushMs : 250);
            selector.selectedKeys().clear();

            if (!read()) return welcomed;
            long now = System.currentTimeMillis();
            if (refused) return false;
            if (!welcomed && now > helloBy) return false;
            // A collector silent for twice the lease is taken as gone
            if (welcomed && now - heardAt > 2L * leaseMs) {
                log("the collector went quiet");
                return true;
            }
            if (again) return true;
            if (!welcomed) {
                Probe.recycle();
                continue;
            }
            serving = true;

            // Once exiting() was asked, recording stops and what is left is drained and written;
            // the waiter is released when nothing remains to send.
            java.util.concurrent.CountDownLatch leaving = exit;
            if (leaving != null) leave(now);
            tick(now);
            if (leaving != null) {
                write();
                if (!enabled && !finishing && waiting.isEmpty()) {
                    leaving.countDown();
                }
            }
            Probe.recycle();
        }
    }

    /** The JVM is leaving: stop recording and finish what was recorded right away. */
    private void leave(long now) {
        if (left) return;
        left = true;
        if (enabled) {
            enabled = false;
            Probe.disable();
            finishing = true;
            finishAt = now;
        } else if (finishing) {
            // A recording that is already winding down finishes now
            finishAt = Math.min(finishAt, now);
        }
    }

    private void close() {
        awake = null;
        try { if (selector != null) selector.close(); } catch (IOException ignored) {}
        try { if (channel != null) channel.close(); } catch (IOException ignored) {}
        selector = null;
        channel = null;
        waiting.clear();
        waitingBytes = 0;
        lineLength = 0;
    }

    // --- the wire, which is small: JSON lines, read whole or not at all ---
    private boolean read() throws IOException {
        while (true) {
            incoming.clear();
            int n = channel.read(incoming);
            if (n < 0) return false;
            if (n == 0) return true;
            incoming.flip();
            while (incoming.hasRemaining()) {
                byte b = incoming.get();
                if (b == '\n') {
                    String message = new String(line, 0, lineLength, StandardCharsets.UTF_8);
                    lineLength = 0;
                    handle(message);
                } else if (lineLength == MAX_LINE) {
                    return false;
                } else {
                    if (lineLength == line.length) line = java.util.Arrays.copyOf(line, Math.min(MAX_LINE, line.length * 2));
                    line[lineLength++] = b;
                }
            }
        }
    }

    private void handle(String message) {
        Map<String, Object> m = Json.object(Json.parse(message));
        if (m == null) return;
        heardAt = System.currentTimeMillis();
        String type = Json.text(m, "type");
        if ("welcome".equals(type)) {
            Map<String, Object> limits = Json.object(m.get("limits"));
            batchEvents = (int) Math.max(64, Math.min(16_384, Json.number(limits, "batchEvents", 4096)));
            flushMs = (int) Math.max(5, Math.min(1_000, Json.number(limits, "flushMs", 25)));
            leaseMs = (int) Math.max(500, Math.min(60_000, Json.number(limits, "leaseMs", 5000)));
            if (events.length < batchEvents * Lane.WIDTH) {
                events = new long[batchEvents * Lane.WIDTH];
                rendered = new Value[batchEvents];
            }
            welcomed = true;
            queue("{\"type\":\"producer\",\"producer\":" + Json.string(connection) + ",\"generation\":1,"
                    + "\"state\":\"connected\",\"title\":" + Json.string(name) + ",\"clock\":" + clock() + "}");
            Map<String, Object> initial = Json.object(m.get("control"));
            if (initial != null) control(initial);
            // A welcome counts as heard from only when it carries a session
            if (initial != null && Json.text(initial, "session") != null) {
                firstControl.countDown();
            }
        } else if ("refused".equals(type)) {
            String why = String.valueOf(Json.text(m, "message"));
            if (!why.equals(refusal)) {
                // Once, because the collector repeats itself on every retry
                System.err.println("[wtfcode-trace] the collector refused this recorder: " + why);
            }
            refusal = why;
            refused = true;
        } else if ("control".equals(type)) {
            control(m);
            firstControl.countDown();
        }
    }

    private void control(Map<String, Object> c) {
        String nextSession = Json.text(c, "session");
        long nextEpoch = Json.number(c, "epoch", 0);
        boolean on = Json.flag(c, "recording")
                && (Json.flag(c, "all") || Json.list(c, "producers").contains(connection))
                && exit == null;
        long now = System.currentTimeMillis();

        if (nextSession == null) {                  // no session is running
            if (enabled) { enabled = false; Probe.disable(); }
            finishing = false;
            return;
        }

        String nextKey = nextSession + "\n" + nextEpoch;
        boolean boundary = !nextKey.equals(key);
        if (boundary) {
            key = nextKey;
            session = nextSession;
            epoch = nextEpoch;
            // A new session or epoch: events of the old one are no longer drained
            Probe.nextEpoch();
            java.util.Arrays.fill(expected, 0);
            lost.clear();
            finishing = false;
            stalled = false;
        }

        if (on) {
            if (!enabled) {
                if (!boundary) discard();           // same session: drop what piled up while off
                enabled = true;
                finishing = false;
                batchAt = now;
            }
            Probe.enable();
        } else if (enabled) {
            enabled = false;
            Probe.disable();
            if (!boundary) { finishing = true; finishAt = now + 30; }
        }
        log("control: session=" + nextSession + " epoch=" + nextEpoch + " recording=" + on);
    }

    /** Empty every lane without sending, reporting what was dropped in the current epoch as lost
     *  to the collector. */
    private void discard() {
        int tag = Probe.epochTag();
        for (int i = 0; i < Probe.laneCount(); i++) {
            Lane lane = Probe.lane(i);
            if (lane == null) continue;
            long mark = lane.published();
            do { lane.poll(events, batchEvents); } while (lane.left() > 0);
            long seq = Lane.seqOf(mark);
            if (Lane.epochOf(mark) == tag && seq > expected[lane.slot()]) {
                lose(lane.slot(), expected[lane.slot()], seq - expected[lane.slot()], "collector");
                expected[lane.slot()] = seq;
            }
        }
    }

    // --- pushing ---

    private void tick(long now) {
        if (now - statusAt >= 500 && report.takeDirty()) {
            queue(report.json(note()));
            statusAt = now;
        }
        if (!enabled && !finishing) return;

        boolean terminal = finishing && now >= finishAt;
        if (waitingBytes > MAX_WAITING) {
            // Backpressure becomes loss the collector can see, not a stopped program
            stalled = true;
        } else {
            List<String> toSend = new ArrayList<>();
            long bytes = 0;
            int cap = terminal ? 1_024 : 16;
            for (int i = 0; i < cap && bytes < MAX_WAITING; i++) {
                String json = batch();
                if (json == null) break;
                toSend.add(json);
                bytes += json.length();
            }
            // The terminal frame has to arrive even when every lane is empty
            if (terminal && toSend.isEmpty()) {
                toSend.add(header().append("\"lanes\":[],\"segments\":[],\"lost\":[],\"next\":[]").toString());
            }
            for (int i = 0; i < toSend.size(); i++) {
                queue(toSend.get(i) + ",\"final\":" + (terminal && i == toSend.size() - 1) + "}");
                batchAt = now;
            }
            // A recording with nothing to report still sends an empty batch every half lease
            if (enabled && now - batchAt >= leaseMs / 2) {
                queue(header().append("\"lanes\":[],\"segments\":[],\"lost\":[],\"next\":[],\"final\":false}").toString());
                batchAt = now;
            }
            // Only once the terminal frame is queued; while stalled, a later tick sends it
            if (terminal) finishing = false;
        }
    }

    private StringBuilder header() {
        StringBuilder b = new StringBuilder(256);
        b.append("{\"type\":\"batch\",\"session\":");
        Json.string(b, session).append(",\"epoch\":").append(epoch).append(",\"producer\":");
        Json.string(b, connection).append(",\"generation\":1,\"clock\":").append(clock()).append(',');
        return b;
    }

    private String clock() {
        StringBuilder b = new StringBuilder(64);
        b.append("{\"monotonic\":");
        Json.millis(b, (long) (Probe.nowMs() * 1E6));
        return b.append(",\"wall\":").append(System.currentTimeMillis()).append('}').toString();
    }

    /**
     * Drain at most one batch. Returns null when there is nothing worth saying.
     *
     * Events are grouped into segments of consecutive sequence numbers per lane; gaps are reported
     * as lost ranges, and {@code next} says where each drained lane continues. Each source's
     * manifest is sent once, before the batch that first names it.
     */
    private String batch() {
        int tag = Probe.epochTag();
        StringBuilder segments = new StringBuilder(8192);
        StringBuilder laneJson = new StringBuilder();
        StringBuilder nextJson = new StringBuilder();
        StringBuilder valueTexts = new StringBuilder();
        List<Manifest> manifests = null;
        int count = 0;
        boolean any = !lost.isEmpty();

        long unlaned = Probe.unlaned();
        if (unlaned > 0) { lose(-1, 0, unlaned, "lanes"); any = true; }

        for (int slot = 0; slot < Probe.laneCount() && count < batchEvents && segments.length() < SEGMENT_CHARS; slot++) {
            Lane lane = Probe.lane(slot);
            if (lane == null) continue;
            int id = lane.slot();

            long mark = lane.published();            // only what exists is drained
            // Fewer records per poll while values are collected
            int want = Math.min(batchEvents - count, values ? VALUE_BATCH_EVENTS : batchEvents);
            int records = lane.poll(events, rendered, want);
            long before = expected[id];
            int lostBefore = lost.size();
            boolean open = false;
            int valueIndex = 0;

            for (int i = 0; i < records; i++) {
                int at = i * Lane.WIDTH;
                long word = events[at];
                if (Lane.epochOfEvent(word) != tag) continue;   // an earlier epoch's event: skipped
                long seq = events[at + 5];

                if (!open || seq != expected[id]) {
                    // A gap is reported with where it starts
                    if (seq > expected[id]) lose(id, expected[id], seq - expected[id], stalled ? "collector" : "overflow");
                    if (open) closeSegment(segments, valueTexts);
                    valueIndex = 0;
                    if (segments.length() > 0) segments.append(',');
                    segments.append("{\"lane\":").append(id).append(",\"seq\":").append(seq).append(",\"events\":[");
                    open = true;
                } else {
                    segments.append(',');
                }

                long parent = events[at + 3];
                if (Lane.kindOf(word) == Probe.VALUE) {
                    // A value event carries its index into the segment's values instead
                    value(valueTexts, rendered[i]);
                    parent = valueIndex++;
                }

                // The argument's high half names a source to send now, at the first occurrence
                int source = (int) (events[at + 1] >>> 32);
                if (!sent.get(source)) {
                    Manifest m = sources.get(source);
                    if (m != null) {
                        if (manifests == null) manifests = new ArrayList<>();
                        manifests.add(m);
                    }
                    sent.set(source);
                }

                // kind, source, the argument's low half, two more fields, timestamp
                segments.append(Lane.kindOf(word)).append(',')
                        .append(source).append(',')
                        .append((int) events[at + 1]).append(',')
                        .append(events[at + 2]).append(',')
                        .append(parent).append(',');
                Json.millis(segments, events[at + 4]);
                expected[id] = seq + 1;
                count++;
            }
            if (open) closeSegment(segments, valueTexts);

            // Nothing here points at a buffer that is about to be polled again
            java.util.Arrays.fill(rendered, 0, records, null);

            // Once the lane is drained, whatever lies below its published mark and was never seen
            // was overwritten: it is reported as lost
            long watermark = Lane.seqOf(mark);
            if (lane.left() == 0 && Lane.epochOf(mark) == tag && watermark > expected[id]) {
                lose(id, expected[id], watermark - expected[id], stalled ? "collector" : "overflow");
                expected[id] = watermark;
            }

            if (expected[id] != before || lost.size() != lostBefore) {
                any = true;
                if (nextJson.length() > 0) nextJson.append(',');
                nextJson.append("{\"lane\":").append(id).append(",\"seq\":").append(expected[id]).append('}');
                String laneName = lane.name();
                if (!laneName.equals(named[id])) {
                    named[id] = laneName;
                    if (laneJson.length() > 0) laneJson.append(',');
                    laneJson.append("{\"lane\":").append(id).append(",\"name\":");
                    Json.string(laneJson, laneName).append('}');
                }
            }
        }

        if (!any) return null;
        stalled = false;
        if (manifests != null) sources(manifests);

        StringBuilder b = header();
        b.append("\"lanes\":[").append(laneJson).append("],\"segments\":[").append(segments).append("],\"lost\":[");
        for (int i = 0; i < lost.size(); i++) {
            Lost l = lost.get(i);
            if (i > 0) b.append(',');
            b.append("{\"lane\":").append(l.lane).append(",\"seq\":").append(l.seq).append(",\"count\":").append(l.count)
                    .append(",\"reason\":");
            Json.string(b, l.reason).append('}');
        }
        lost.clear();
        return b.append("],\"next\":[").append(nextJson).append(']').toString();
    }

    /** Ends a segment's events, attaching the values collected for it, if any. */
    private static void closeSegment(StringBuilder segments, StringBuilder valueTexts) {
        segments.append(']');
        if (valueTexts.length() > 0) {
            segments.append(",\"values\":[").append(valueTexts).append(']');
        }
        segments.append('}');
        valueTexts.setLength(0);
    }

    /** One value: name and text, empty when there is none, and the length when it has one. */
    private static void value(StringBuilder b, Value v) {
        if (b.length() > 0) b.append(',');
        b.append('[');
        Json.string(b, v == null ? "" : v.name).append(',');
        Json.string(b, v == null ? "" : v.text);
        if (v != null && v.length >= 0) b.append(',').append(v.length);
        b.append(']');
    }

    private void lose(int lane, long seq, long count, String reason) {
        if (!lost.isEmpty()) {
            Lost last = lost.get(lost.size() - 1);
            // Extend the last range when this one continues it; losses outside any lane always merge
            if (last.lane == lane && last.reason.equals(reason) && (last.seq + last.count == seq || lane < 0)) {
                last.count += count;
                return;
            }
        }
        if (lost.size() >= MAX_LOST) {
            for (Lost l : lost) if (l.lane == lane) { l.count += count; return; }
            return;                                 // bounded
        }
        lost.add(new Lost(lane, seq, count, reason));
    }

    /** The manifests of newly named sources, split into messages of bounded size. */
    private void sources(List<Manifest> manifests) {
        StringBuilder b = new StringBuilder(8192);
        for (Manifest m : manifests) {
            b.append(b.length() == 0 ? "{\"type\":\"sources\",\"sources\":[" : ",");
            m.json(b);
            if (b.length() > 400_000) { queue(b.append("]}").toString()); b.setLength(0); }
        }
        if (b.length() > 0) queue(b.append("]}").toString());
    }

    // --- transmission ---

    private void queue(String line) {
        byte[] bytes = (line + "\n").getBytes(StandardCharsets.UTF_8);
        if (bytes.length > MAX_LINE) return;
        waiting.add(ByteBuffer.wrap(bytes));
        waitingBytes += bytes.length;
    }

    private void write() throws IOException {
        while (!waiting.isEmpty()) {
            ByteBuffer head = waiting.peek();
            int before = head.remaining();
            channel.write(head);
            waitingBytes -= before - head.remaining();
            if (head.hasRemaining()) return;        // the socket is full: try again next tick
            waiting.poll();
        }
    }

    private String hello(Options o) {
        StringBuilder b = new StringBuilder(512);
        b.append("{\"type\":\"hello\",\"protocol\":").append(PROTOCOL).append(",\"token\":");
        Json.string(b, o.token).append(",\"kind\":\"jvm\",\"connection\":");
        Json.string(b, connection).append(",\"name\":");
        Json.string(b, name).append(",\"root\":");
        Json.string(b, System.getProperty("user.dir", "")).append(",\"urls\":[],");
        b.append("\"pid\":").append(ProcessHandle.current().pid()).append(",\"version\":");
        Json.string(b, AgentMain.VERSION).append(",\"runtime\":");
        Json.string(b, "java " + System.getProperty("java.version", "")).append(",");
        b.append("\"capabilities\":[\"ORDERED_EVENTS\",\"LINE_EVENTS\",\"")
                .append(attached ? "ATTACHED" : "LAUNCHED")
                // Advertised only when values are collected
                .append(o.values ? "\",\"VALUE_EVENTS\"]" : "\"]");
        if (o.tag != null) Json.string(b.append(",\"tag\":"), o.tag);
        b.append(",\"note\":");
        return Json.string(b, note()).append('}').toString();
    }

    /** What differs between the two ways of starting, in words. */
    private String note() {
        long ms = report.retransformMs;
        if (attached) {
            return "Attached to a running JVM: " + report.retransformed + " loaded classes were rewritten in "
                    + Math.max(0, ms) + " ms. Methods that were already running keep their old code until they "
                    + "return, so what they call has no known caller.";
        }
        return "Started with the recorder: classes are rewritten as they load.";
    }

    /** What the process is called: the main class or jar file name from {@code sun.java.command},
     *  or the pid when that is empty. */
    static String programName() {
        String command = System.getProperty("sun.java.command", "").trim();
        String first = command.isEmpty() ? "" : command.split("\\s+")[0];
        if (first.isEmpty()) return "JVM " + ProcessHandle.current().pid();
        if (first.endsWith(".jar")) {
            int cut = Math.max(first.lastIndexOf('/'), first.lastIndexOf('\\'));
            return first.substring(cut + 1);
        }
        return first;
    }

    private void log(String message) {
        if (debug) System.err.println("[wtfcode-trace] " + message);
    }
}
