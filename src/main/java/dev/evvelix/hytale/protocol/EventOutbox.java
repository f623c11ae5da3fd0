/*
 * Queues game event envelopes until the peer acknowledges them. add stamps each payload with the
 * stream id and the next sequence number and appends it, evicting the oldest entries when full.
 * acknowledge removes a prefix of the queue by cumulative sequence, and after, unacknowledged and
 * drain return copies for resending or flushing. The deque, nextSeq and dropped are all guarded by
 * the instance lock. toV0Payload separately reshapes a stamped envelope for peers on protocol 0.
 */
package dev.evvelix.hytale.protocol;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Buffers game events until they are acknowledged.
 *
 * <p>Each event is stamped with a monotonic {@code seq} and the outbox's {@code streamId}.
 * Acknowledging removes every pending event up to a given {@code seq}.
 *
 * <p>Bounded: once {@code capacity} events are pending, the oldest are dropped to make room and
 * counted in {@link #dropped()}.
 *
 * <p>Thread-safe: all access to the pending queue is synchronized.
 */
public final class EventOutbox {

    /** {@code payload} is the fully-built {@code {type, data, streamId, seq}} event envelope body. */
    public record Pending(long seq, Map<String, Object> payload) {}

    private final String streamId;
    private final int capacity;
    private final Deque<Pending> pending = new ArrayDeque<>();
    /**
     * Starts at 1 and is never reset, not even by clear or drain, so sequence numbers stay unique
     * within one stream.
     */
    private long nextSeq = 1;
    private long dropped;

    public EventOutbox(int capacity) {
        this(UUID.randomUUID().toString(), capacity);
    }

    /** A fixed streamId makes stamping deterministic. */
    public EventOutbox(String streamId, int capacity) {
        this.streamId = streamId;
        // Clamped so a zero or negative capacity still holds one event; the eviction loop in add
        // relies on capacity being at least 1.
        this.capacity = Math.max(1, capacity);
    }

    public String streamId() { return streamId; }

    /** Maximum events held at once; see {@link #add}. */
    public int capacity() { return capacity; }

    /** Stamp a new event with monotonic {@code seq} + the outbox's {@code streamId} and queue it. */
    public synchronized Pending add(String type, Map<String, Object> data) {
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("type", type);
        payload.put("data", data);
        payload.put("streamId", streamId);
        // The sequence number is taken before eviction, so dropped events still consume numbers
        // and show up as gaps in seq.
        long seq = nextSeq++;
        payload.put("seq", seq);
        // Example with capacity 3 holding seqs 4, 5, 6: adding seq 7 removes 4 and raises dropped
        // to 1, leaving 5, 6, 7.
        while (pending.size() >= capacity) {
            pending.removeFirst();
            dropped++;
        }
        Pending p = new Pending(seq, payload);
        pending.addLast(p);
        return p;
    }

    /** Acknowledge all events of {@code streamId} with {@code seq <= upTo} (cumulative). */
    public synchronized int acknowledge(String ackStreamId, long upTo) {
        if (!streamId.equals(ackStreamId)) {
            // Ack for another stream.
            return 0;
        }
        int removed = 0;
        // The deque stays in ascending seq order because add only appends, so stopping at the
        // first seq above upTo is enough. Acking 5 against 4, 5, 6 removes two events.
        while (!pending.isEmpty() && pending.peekFirst().seq() <= upTo) {
            pending.removeFirst();
            removed++;
        }
        return removed;
    }

    /** Snapshot of events not yet acknowledged, oldest first. */
    public synchronized List<Pending> unacknowledged() {
        return new ArrayList<>(pending);
    }

    /**
     * Up to {@code max} pending events with {@code seq > afterSeq}, oldest first. The
     * {@code afterSeq} cursor lets a caller page through a backlog.
     */
    public synchronized List<Pending> after(long afterSeq, int max) {
        List<Pending> out = new ArrayList<>(Math.min(max, pending.size()));
        // Scans oldest first and skips entries at or below afterSeq; with pending 5, 6, 7,
        // after(5, 1) returns only 6.
        for (Pending p : pending) {
            if (out.size() >= max) break;
            if (p.seq() > afterSeq) out.add(p);
        }
        return out;
    }

    /** Drain every pending event, returning them oldest first. */
    public synchronized List<Pending> drain() {
        // Copies before clearing so the caller keeps the events while the outbox is left empty;
        // dropped and nextSeq are unchanged.
        List<Pending> all = new ArrayList<>(pending);
        pending.clear();
        return all;
    }

    public synchronized int size() { return pending.size(); }

    public synchronized long dropped() { return dropped; }

    /** Discard everything pending. */
    public synchronized void clear() { pending.clear(); }

    /**
     * Project an in-memory v1 event-envelope ({@code {type, data, streamId, seq}}) to the v0 wire
     * shape ({@code {type, data}}) by stripping {@code data.position.dimension}.
     */
    public static Map<String, Object> toV0Payload(Map<String, Object> v1Payload) {
        Map<String, Object> plain = new LinkedHashMap<>();
        plain.put("type", v1Payload.get("type"));
        Object data = v1Payload.get("data");
        if (data instanceof Map<?, ?> dataMap && dataMap.get("position") instanceof Map<?, ?> pos
                && pos.containsKey("dimension")) {
            // Copies are made so the stored v1 envelope keeps its dimension and only the returned
            // map is stripped. Data without a position dimension is passed through as the same
            // object. streamId and seq are never copied into the v0 shape.
            Map<String, Object> dataCopy = new LinkedHashMap<>((Map<String, Object>) dataMap);
            Map<String, Object> posCopy = new LinkedHashMap<>((Map<String, Object>) pos);
            posCopy.remove("dimension");
            dataCopy.put("position", posCopy);
            data = dataCopy;
        }
        plain.put("data", data);
        return plain;
    }
}
