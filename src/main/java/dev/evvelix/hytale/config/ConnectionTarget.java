/*
 * Picks the gateway URL and the pair of tokens for this connection from a key-to-value lookup,
 * trimming every value and treating null as empty. resolve checks three cases in order (explicit
 * override, dev mode, default) and returns an immutable object that callers read through plain
 * accessors.
 */
package dev.evvelix.hytale.config;

import java.util.function.Function;

/**
 * The gateway endpoint and tokens this gameserver connects with.
 *
 * An explicit EVVELIX_WS_URL wins (a self-hosted gateway), otherwise DEV_ENABLED=true
 * points at the dev environment, otherwise production. The URL override is independent
 * of DEV_* and always uses the regular tokens.
 */
public final class ConnectionTarget {

    public static final String DEFAULT_URL = "wss://connect.evvelix.io/";
    public static final String DEFAULT_DEV_URL = "wss://connect.next.evvelix.dev/";

    private final String url;
    private final String identityToken;
    private final String registrationToken;
    private final boolean dev;

    private ConnectionTarget(String url, String identityToken, String registrationToken, boolean dev) {
        this.url = url;
        this.identityToken = identityToken;
        this.registrationToken = registrationToken;
        this.dev = dev;
    }

    /** Reads properties through the given lookup. */
    public static ConnectionTarget resolve(Function<String, String> property) {
        // An empty or whitespace-only override counts as absent, so a blank value falls through to
        // the dev check rather than producing an empty URL.
        String url = trimmed(property.apply("EVVELIX_WS_URL"));
        if (!url.isEmpty()) {
            // The override path always reports dev as false and reads the regular token keys, even
            // when DEV_ENABLED is also true.
            return new ConnectionTarget(
                    url,
                    trimmed(property.apply("IDENTITY_TOKEN")),
                    trimmed(property.apply("REGISTRATION_TOKEN")),
                    false);
        }
        // parseBoolean ignores case and returns false for anything but "true", so "TRUE" enables
        // dev mode while "yes" or "1" does not.
        if (Boolean.parseBoolean(trimmed(property.apply("DEV_ENABLED")))) {
            String devUrl = trimmed(property.apply("DEV_WS_URL"));
            // Dev mode reads its own DEV_-prefixed tokens, and a blank DEV_WS_URL falls back to
            // the default dev URL.
            return new ConnectionTarget(
                    devUrl.isEmpty() ? DEFAULT_DEV_URL : devUrl,
                    trimmed(property.apply("DEV_IDENTITY_TOKEN")),
                    trimmed(property.apply("DEV_REGISTRATION_TOKEN")),
                    true);
        }
        return new ConnectionTarget(
                DEFAULT_URL,
                trimmed(property.apply("IDENTITY_TOKEN")),
                trimmed(property.apply("REGISTRATION_TOKEN")),
                false);
    }

    /**
     * Missing keys become empty strings, so the tokens are never null; an absent token and a blank
     * one look the same to callers.
     */
    private static String trimmed(String value) {
        return value == null ? "" : value.trim();
    }

    public String url() {
        return url;
    }

    public String identityToken() {
        return identityToken;
    }

    public String registrationToken() {
        return registrationToken;
    }

    public boolean dev() {
        return dev;
    }
}
