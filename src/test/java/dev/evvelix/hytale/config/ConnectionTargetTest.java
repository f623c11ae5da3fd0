/*
 * Job 7: the gateway endpoint and tokens from an explicit URL, dev mode, or the default.
 */
package dev.evvelix.hytale.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;
import org.junit.jupiter.api.Test;

class ConnectionTargetTest {

    @Test
    void explicitUrlWinsThenDevModeThenTheDefault() {
        // The URL carries spaces around it and DEV_ENABLED is upper case, yet with a URL set the
        // target is not dev: it keeps the trimmed URL and the plain identity token, and the
        // registration token is empty because no registration variable is given.
        Map<String, String> env = new HashMap<>(Map.of("EVVELIX_WS_URL", " ws://localhost:9000/ ",
                "DEV_ENABLED", "TRUE", "IDENTITY_TOKEN", "id", "DEV_IDENTITY_TOKEN", "dev-id"));
        ConnectionTarget target = ConnectionTarget.resolve(env::get);
        assertEquals("ws://localhost:9000/", target.url());
        assertEquals("id", target.identityToken());
        assertEquals("", target.registrationToken());
        assertFalse(target.dev());

        // A URL of only spaces counts as unset, so the "TRUE" flag now selects dev mode with the
        // default dev URL and the dev identity token.
        env.put("EVVELIX_WS_URL", " ");
        target = ConnectionTarget.resolve(env::get);
        assertEquals(ConnectionTarget.DEFAULT_DEV_URL, target.url());
        assertEquals("dev-id", target.identityToken());
        assertTrue(target.dev());

        // "yes" does not enable dev mode, so resolve falls back to the default URL and the plain
        // identity token.
        env.put("DEV_ENABLED", "yes");
        target = ConnectionTarget.resolve(env::get);
        assertEquals(ConnectionTarget.DEFAULT_URL, target.url());
        assertEquals("id", target.identityToken());
        assertFalse(target.dev());
    }
}
