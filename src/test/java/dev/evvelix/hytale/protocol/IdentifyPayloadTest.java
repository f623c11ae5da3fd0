/*
 * Job 6 and the profile's rules: the identify payload with the build's version and icon, the
 * protocol a reply chooses, SemVer for the connector and the shapes a game version may take.
 */
package dev.evvelix.hytale.protocol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import dev.evvelix.hytale.map.MapPyramid;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class IdentifyPayloadTest {

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> capabilities(Map<String, Object> payload) {
        return (List<Map<String, Object>>) payload.get("capabilities");
    }

    @Test
    void identifyCarriesTheConnectorTheProfileAndTheMapDimensionWhenGiven() throws IOException {
        Map<String, Object> payload = IdentifyPayload.build(GameProfile.stampedVersion(), " 1.2 ", null);
        assertEquals(Map.of("name", "evvelix-hytale", "version", "0.1.0"), payload.get("connector"));
        List<Map<String, Object>> capabilities = capabilities(payload);
        assertEquals(23, capabilities.size());
        Map<?, ?> profile = (Map<?, ?>) capabilities.get(22).get("parameters");
        assertEquals("1.2", profile.get("version"));
        byte[] icon;
        // The icon resource is read the same way the profile reads it, so its revision and byte
        // count can be compared with what the payload declares. The test needs that resource on
        // the class path.
        try (InputStream in = GameProfile.class.getResourceAsStream(GameProfile.ICON_RESOURCE)) {
            icon = in.readAllBytes();
        }
        assertEquals(Map.of("revision", GameProfile.revision(icon), "size", icon.length), profile.get("icon"));
        // A revision is exactly 12 lowercase hex digits, whatever the icon's bytes are.
        assertTrue(GameProfile.revision(icon).matches("[0-9a-f]{12}"));

        Map<String, Object> dimension = MapPyramid.declaration("default", "World", MapPyramid.defaultFrame());
        // The same build, this time with a dimension declaration, appends one more capability
        // after the profile, which makes 24 in all.
        capabilities = capabilities(IdentifyPayload.build(GameProfile.stampedVersion(), "1.2", dimension));
        assertEquals(24, capabilities.size());
        // The map capability wraps the single declaration in a one-element "dimensions" list
        // rather than placing it directly under "parameters".
        assertEquals(Map.of("name", "map", "parameters", Map.of("dimensions", List.of(dimension))), capabilities.get(23));
    }

    @Test
    void replyChoosesOnlyAnOfferedNumber() {
        assertEquals(1, IdentifyPayload.chosenProtocol(JsonParser.parseString("{\"protocolVersion\":1}").getAsJsonObject()));
        assertEquals(0, IdentifyPayload.chosenProtocol(JsonParser.parseString("{}").getAsJsonObject()));
        // A protocol version sent as a string "1" is not taken as the number 1. A number that was
        // never offered (2), or no field at all, gives 0.
        assertEquals(0, IdentifyPayload.chosenProtocol(JsonParser.parseString("{\"protocolVersion\":\"1\"}").getAsJsonObject()));
        assertEquals(0, IdentifyPayload.chosenProtocol(JsonParser.parseString("{\"protocolVersion\":2}").getAsJsonObject()));
    }

    @Test
    void connectorVersionMustBeSemver() {
        assertTrue(GameProfile.isSemver("1.2.3-rc.1+build.5"));
        assertFalse(GameProfile.isSemver("1.2"));
        // A leading zero in a numeric core part or in a numeric pre-release part makes the version
        // fail SemVer.
        assertFalse(GameProfile.isSemver("01.2.3"));
        assertFalse(GameProfile.isSemver("1.2.3-01"));
        // A connector version that is not SemVer leaves out the "connector" entry entirely instead
        // of sending it.
        assertFalse(IdentifyPayload.build("dev", null, null).containsKey("connector"));
    }

    @Test
    void gameVersionIsTrimmedBoundedVisibleAscii() {
        assertEquals("1.0 beta", GameProfile.gameVersion(" 1.0 beta \n"));
        assertNull(GameProfile.gameVersion("  "));
        // 33 characters is over the length bound, while a string of visible ASCII that is shorter
        // passes.
        assertNull(GameProfile.gameVersion("1".repeat(33)));
        assertNull(GameProfile.gameVersion("1.0\u00e9"));
        assertFalse(GameProfile.parameters(null).containsKey("version"));
    }
}
