/*
 * Job 9: action results adapted to protocol 1, the precedence of failure wordings, and the code
 * an exception gives.
 */
package dev.evvelix.hytale.protocol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class V1ResultsTest {

    @Test
    void adaptTurnsCarriersIntoResultsOrErrors() {
        // A plain success with no error is adapted to null, so the reply carries no result value.
        assertNull(V1Results.adapt("giveItem", Map.of("success", true)));
        // A carrier with success false becomes a thrown exception. The message is the error text,
        // and the code comes from classifying that text.
        ProtocolException failed = assertThrows(ProtocolException.class,
                () -> V1Results.adapt("giveItem", Map.of("success", false, "error", "Player not found")));
        assertEquals(ProtocolException.NOT_FOUND, failed.code());
        assertEquals("Player not found", failed.getMessage());
        // An error with no "success" key is not treated as a failure.
        assertNull(V1Results.adapt("getPlayer", Map.of("error", "Player not found")));

        Map<String, Object> command = Map.of("success", false, "error", "Unknown command");
        // For executeConsoleCommand even a failed carrier is returned as the same instance, so the
        // caller sees the command's own outcome.
        assertSame(command, V1Results.adapt("executeConsoleCommand", command));
        Map<String, Object> warned = Map.of("success", true, "error", "slow");
        // A success that also carries an error is kept as is. The error does not turn it into a
        // failure.
        assertSame(warned, V1Results.adapt("getPlayer", warned));
        List<String> players = List.of("a");
        // A result that is not a map passes through untouched.
        assertSame(players, V1Results.adapt("listPlayers", players));

        ProtocolException bare = assertThrows(ProtocolException.class,
                () -> V1Results.adapt("listPlayers", Map.of("success", false, "error", " ")));
        assertEquals("listPlayers failed", bare.getMessage());
        assertEquals(ProtocolException.GAME_ERROR, bare.code());
    }

    @Test
    void classifyChecksUnsupportedThenArgumentsThenAbsence() {
        assertEquals(ProtocolException.UNSUPPORTED, V1Results.classify("Unknown action: fly"));
        // This text reads both as bad input and as absence. Arguments are checked before absence,
        // so it is classified as INVALID_ARGS.
        assertEquals(ProtocolException.INVALID_ARGS, V1Results.classify("Invalid UUID, player not found"));
        // The "map_not_ready" token counts as absence, just like a "not found" or "not online"
        // wording does.
        assertEquals(ProtocolException.NOT_FOUND, V1Results.classify("map_not_ready"));
        assertEquals(ProtocolException.NOT_FOUND, V1Results.classify("Player is not online"));
        assertEquals(ProtocolException.GAME_ERROR, V1Results.classify(null));
    }

    @Test
    void codeForPrefersTheExceptionsOwnCode() {
        // An exception built with its own code returns that code, not one derived from its type.
        assertEquals(ProtocolException.NOT_FOUND, ProtocolException.codeFor(new ProtocolException("not_found", "x")));
        assertEquals(ProtocolException.INVALID_ARGS, ProtocolException.codeFor(new NumberFormatException()));
        assertEquals(ProtocolException.UNSUPPORTED, ProtocolException.codeFor(new UnsupportedOperationException()));
        // A type with no mapping of its own falls back to GAME_ERROR.
        assertEquals(ProtocolException.GAME_ERROR, ProtocolException.codeFor(new IllegalStateException()));
    }
}
