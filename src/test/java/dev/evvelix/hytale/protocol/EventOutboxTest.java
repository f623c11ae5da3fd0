/*
 * Job 8: the event outbox stamps, evicts, acknowledges, pages, drains and clears, and the
 * protocol-0 shape of an event leaves the stored envelope whole.
 */
package dev.evvelix.hytale.protocol;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class EventOutboxTest {

    /**
     * The sequence numbers of the pending events, in list order.
     */
    private static List<Long> seqs(List<EventOutbox.Pending> pending) {
        return pending.stream().map(EventOutbox.Pending::seq).toList();
    }

    @Test
    void stampsEvictsAcknowledgesAndPagesInSequence() {
        // The outbox holds at most 3 events, and sequence numbers start at 1.
        EventOutbox box = new EventOutbox("stream", 3);
        for (int i = 1; i <= 5; i++) box.add("events.log", Map.of("i", i));
        // Five adds into three places evict the two oldest, which dropped counts.
        assertEquals(2, box.dropped());
        assertEquals(List.of(3L, 4L, 5L), seqs(box.unacknowledged()));
        // The stored envelope carries type, data, stream id and sequence number.
        assertEquals(Map.of("type", "events.log", "data", Map.of("i", 5), "streamId", "stream", "seq", 5L),
                box.unacknowledged().get(2).payload());

        // An acknowledgement for another stream removes nothing; up to 4 on this stream removes 3
        // and 4, leaving 5.
        assertEquals(0, box.acknowledge("other", 5));
        assertEquals(2, box.acknowledge("stream", 4));
        box.add("events.log", Map.of());
        // after gives events with a sequence above 5, at most one of them.
        assertEquals(List.of(6L), seqs(box.after(5, 1)));
        // drain returns what is left and empties the outbox, yet the sequence still goes on at 7.
        assertEquals(List.of(5L, 6L), seqs(box.drain()));
        assertEquals(0, box.size());
        assertEquals(7L, box.add("events.log", Map.of()).seq());
        box.clear();
        assertEquals(List.of(), box.unacknowledged());
    }

    @Test
    void protocolZeroShapeDropsThePositionDimensionFromACopy() {
        // The position map is mutable, so the assertion below shows the protocol-0 shape leaves
        // the caller's map untouched.
        Map<String, Object> position = new LinkedHashMap<>(Map.of("x", 1, "dimension", "default"));
        Map<String, Object> stored = new EventOutbox("stream", 4)
                .add("events.player-death", Map.of("position", position)).payload();
        // The protocol-0 shape drops the stream id, the sequence number and the position's
        // dimension.
        assertEquals(Map.of("type", "events.player-death", "data", Map.of("position", Map.of("x", 1))),
                EventOutbox.toV0Payload(stored));
        assertEquals(Map.of("x", 1, "dimension", "default"), position);
    }
}
