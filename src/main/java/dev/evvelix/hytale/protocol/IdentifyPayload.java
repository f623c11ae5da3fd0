/*
 * Assembles the identify request map from GameProfile and Capabilities and reads the server's
 * reply to pick the session protocol. The same offered list is sent by build and checked by
 * chosenProtocol, so a reply can only select a version the connector advertised.
 */
package dev.evvelix.hytale.protocol;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the {@code identify} handshake payload ({@code identify} carries the game, the
 * connector identity, the offered protocol versions and the advertised capability manifest) and
 * reads the response's {@code protocolVersion} (default 0 when absent).
 */
public final class IdentifyPayload {

    private IdentifyPayload() {}

    /**
     * Protocol versions the connector will negotiate.
     */
    public static final List<Integer> OFFERED_VERSIONS = List.of(0, 1);

    /** {@code identify} payload: game + connector identity + offered protocols + advertised capabilities. */
    public static Map<String, Object> build(String connectorVersion, String rawGameVersion,
                                            Map<String, Object> mapDimension) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("game", GameProfile.GAME);
        Map<String, Object> connector = GameProfile.connector(connectorVersion);
        // The connector key is omitted, not set to null, when the version is not SemVer.
        if (connector != null) {
            out.put("connector", connector);
        }
        out.put("protocolVersions", OFFERED_VERSIONS);
        out.put("capabilities", Capabilities.manifest(rawGameVersion, mapDimension));
        return out;
    }

    /**
     * The {@code protocolVersion} chosen for this session. Absent / non-numeric → 0. A chosen
     * version the connector was not offered is treated as 0.
     */
    public static int chosenProtocol(JsonObject identifyResponsePayload) {
        if (identifyResponsePayload == null) return 0;
        JsonElement v = identifyResponsePayload.get("protocolVersion");
        // Strings such as "1" are JSON primitives but not numbers, so they fall back to 0.
        if (v == null || !v.isJsonPrimitive() || !v.getAsJsonPrimitive().isNumber()) return 0;
        // getAsInt truncates a fractional value, so 1.7 is read as 1 and accepted.
        int chosen = v.getAsInt();
        // Values that were not offered, such as 2 or -1, become 0 instead of raising an error.
        return OFFERED_VERSIONS.contains(chosen) ? chosen : 0;
    }
}
