/*
 * Converts the raw result a bridge returns for an action into the v1 result. Failure carriers
 * become a ProtocolException with a code classified from their error text, side-effect actions
 * return null, and everything else passes through. adapt drives the flow: isFailure decides
 * whether a map is a failure, errorText picks the message, and classify maps the wording to a
 * code. The action names here use the bridge's camel-case names, not the dotted names in
 * Capabilities.
 */
package dev.evvelix.hytale.protocol;

import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** The v1 action-result contract, applied at the codec boundary. */
public final class V1Results {

    /** Side-effect-only actions whose bridge return value is ignored and mapped to null. */
    static final Set<String> VOID_ACTIONS = Set.of(
        "sendMessage", "giveItem", "kickPlayer", "banPlayer", "unbanPlayer",
        "teleportPlayer", "teleportPlayerToPlayer", "shutdown", "setPlayerNameColor");

    /** Actions exempt from action-result failure classification. */
    static final Set<String> COMMAND_ACTIONS = Set.of("executeConsoleCommand", "executeCommand");

    /** Lookups whose classified absence is a null result. */
    static final Set<String> NULL_WHEN_MISSING = Set.of("getPlayer", "getPlayerLocation");

    private V1Results() {}

    /**
     * Adapt a bridge {@code data} carrier for the named action. A {@code {success:false}}/error
     * carrier is classified into a {@link ProtocolException}: {@link #COMMAND_ACTIONS} are exempt,
     * a classified {@code not_found} on a {@link #NULL_WHEN_MISSING} action becomes null, anything
     * else throws. The message carries the bridge's {@code error} text. Void actions map to null;
     * other results are returned unchanged.
     */
    public static Object adapt(String action, Object result) {
        // Non-map results such as strings or lists are never treated as failures.
        if (result instanceof Map<?, ?> map) {
            // Command actions skip failure detection, so a failed console command's map is
            // returned unchanged to the caller.
            if (!COMMAND_ACTIONS.contains(action) && isFailure(map)) {
                String message = errorText(action, map);
                String code = classify(message);
                // Example: getPlayer with error "Player not found" classifies as not_found and
                // returns null, while giveItem with the same text throws.
                if (ProtocolException.NOT_FOUND.equals(code) && NULL_WHEN_MISSING.contains(action)) {
                    return null;
                }
                throw new ProtocolException(code, message);
            }
        }
        // Void actions return null even when the bridge returned a successful map.
        if (VOID_ACTIONS.contains(action)) return null;
        return result;
    }

    /** A {@code {success:false}} flag, or an {@code error} value on a carrier not marked successful. */
    static boolean isFailure(Map<?, ?> map) {
        // success false counts as a failure even with no error. An error with success true is not
        // a failure, while an error with no success key is.
        if (Boolean.FALSE.equals(map.get("success"))) return true;
        return map.get("error") != null && !Boolean.TRUE.equals(map.get("success"));
    }

    /** The bridge {@code error} text — never blank, else the generic "<action> failed" fallback. */
    static String errorText(String action, Map<?, ?> map) {
        Object error = map.get("error");
        // Non-string errors are stringified, so an error value of 42 becomes the message "42".
        String text = error == null ? null : String.valueOf(error).trim();
        return (text == null || text.isEmpty()) ? action + " failed" : text;
    }

    /**
     * Classify a failure message, checked in precedence order: {@code unsupported} (map_disabled /
     * unknown action), then {@code invalid_args} (missing/invalid player, uuid, or argument
     * wording), then {@code not_found} (map_not_ready and the absence wordings), else
     * {@code game_error}.
     */
    public static String classify(String message) {
        // Lower-cased with Locale.ROOT so matching does not depend on the default locale. A null
        // message becomes empty and ends as game_error.
        String m = message == null ? "" : message.toLowerCase(Locale.ROOT);
        if (m.startsWith("map_disabled") || m.startsWith("unknown action")) {
            return ProtocolException.UNSUPPORTED;
        }
        // Order matters: "Invalid UUID, player not found" matches "invalid uuid" here and becomes
        // invalid_args, even though it also contains "not found".
        if (m.startsWith(ProtocolException.INVALID_ARGS) || m.startsWith("no ")
            || m.contains(" provided") || m.contains("not a hytale uuid")
            || m.contains("could not parse") || m.contains(" needs ") || m.contains("invalid uuid")) {
            return ProtocolException.INVALID_ARGS;
        }
        // "Player is not online" lands here as not_found. "map_not_ready" does not start with
        // "map_disabled", so it also reaches this check.
        if (m.startsWith("map_not_ready") || m.contains("not found") || m.contains("not online")
            || m.contains("not in world") || m.contains("not in a world")
            || m.contains("never been seen")) {
            return ProtocolException.NOT_FOUND;
        }
        return ProtocolException.GAME_ERROR;
    }
}
