/*
 * Produces the game.profile parameters and connector identity for the identify handshake,
 * validating version strings and loading two classpath resources once when the class is
 * initialized. loadStampedVersion and loadIcon both go through read, which turns a missing
 * resource or an IO failure into null. A bad build therefore leaves stampedVersion or icon null
 * instead of failing class loading. parameters always sets the display name and adds the version
 * and icon only when they pass validation. connector drops the whole leaf when the version is not
 * SemVer.
 */
package dev.evvelix.hytale.protocol;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

/**
 * Plain data for the {@code game.profile} capability the connector advertises on the
 * {@code identify} handshake: the game identity {@code hytale}, the connector name/version, the
 * game version and the bundled icon.
 *
 * <p>A missing or invalid version omits only that leaf.
 */
public final class GameProfile {

    private GameProfile() {}

    /** Immutable game identity for Hytale deployments. */
    public static final String GAME = "hytale";

    /** Connector name stamped into the advertised profile. */
    public static final String CONNECTOR_NAME = "evvelix-hytale";

    /** Human-facing game display name. */
    public static final String DISPLAY_NAME = "Hytale";

    /**
     * These are absolute paths, resolved by Class.getResourceAsStream from the classpath root.
     */
    static final String VERSION_RESOURCE = "/dev/evvelix/hytale/version.properties";
    static final String ICON_RESOURCE = "/dev/evvelix/hytale/icon-256.png";

    /** Largest accepted icon payload, 128 KiB. */
    static final int MAX_ICON_BYTES = 128 * 1024;

    /**
     * Maximum visible-ASCII length of {@code parameters.version}.
     */
    static final int MAX_GAME_VERSION_LENGTH = 32;

    /**
     * Full SemVer 2.0.0.
     */
    private static final Pattern SEMVER = Pattern.compile(
        "^(0|[1-9]\\d*)\\.(0|[1-9]\\d*)\\.(0|[1-9]\\d*)"
            + "(?:-((?:0|[1-9]\\d*|\\d*[a-zA-Z-][0-9a-zA-Z-]*)"
            + "(?:\\.(?:0|[1-9]\\d*|\\d*[a-zA-Z-][0-9a-zA-Z-]*))*))?"
            + "(?:\\+([0-9a-zA-Z-]+(?:\\.[0-9a-zA-Z-]+)*))?$");

    /**
     * Each resource is evaluated once during class initialization, and later calls return the
     * cached value.
     */
    private static final String STAMPED_VERSION = loadStampedVersion();
    private static final Icon ICON = loadIcon();

    /** Static icon bytes and the revision advertised with them. */
    public record Icon(byte[] png, String revision, int size) {}

    /** Stamped version, or null when the resource holds no version. */
    public static String stampedVersion() {
        return STAMPED_VERSION;
    }

    /** Bundled PNG profile icon, or null when missing, empty or oversized. */
    public static Icon icon() {
        return ICON;
    }

    public static boolean isSemver(String version) {
        // Length is capped at 64 before the regex runs, so an otherwise valid 70-character version
        // is rejected.
        return version != null && version.length() <= 64 && SEMVER.matcher(version).matches();
    }

    /** {@code parameters.version} meets the bounded visible-ASCII shape after ends-trimming. */
    public static String gameVersion(String raw) {
        if (raw == null) {
            return null;
        }
        // Only leading and trailing characters at or below space are dropped, so " 1.0 \n" becomes
        // "1.0".
        String v = raw.trim();
        if (v.isEmpty() || v.length() > MAX_GAME_VERSION_LENGTH) {
            return null;
        }
        for (int i = 0; i < v.length(); i++) {
            char c = v.charAt(i);
            // Accepts space through tilde only, so any control or non-ASCII character inside the
            // value rejects the whole version rather than being stripped.
            if (c < 0x20 || c > 0x7E) {
                return null;
            }
        }
        return v;
    }

    /** The {@code connector} leaf stamped into the advertised profile parameters. */
    public static Map<String, Object> connector(String version) {
        // Only SemVer versions produce a connector leaf; null, "dev" or "1.0" give null, and the
        // caller omits the field.
        if (!isSemver(version)) {
            return null;
        }
        Map<String, Object> connector = new LinkedHashMap<>();
        connector.put("name", CONNECTOR_NAME);
        connector.put("version", version);
        return connector;
    }

    /** The {@code parameters} object for the {@code game.profile} capability. */
    public static Map<String, Object> parameters(String rawGameVersion) {
        Map<String, Object> parameters = new LinkedHashMap<>();
        parameters.put("name", DISPLAY_NAME);
        String version = gameVersion(rawGameVersion);
        if (version != null) {
            parameters.put("version", version);
        }
        // Only revision and size are advertised; the PNG bytes themselves are never placed in the
        // parameters.
        if (ICON != null) {
            Map<String, Object> icon = new LinkedHashMap<>();
            icon.put("revision", ICON.revision());
            icon.put("size", ICON.size());
            parameters.put("icon", icon);
        }
        return parameters;
    }

    /** Content hash used as the icon cache revision. */
    public static String revision(byte[] png) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(png);
            // The revision is the first 12 hex characters (48 bits) of the digest, so changing the
            // icon bytes yields a different revision.
            return HexFormat.of().formatHex(digest).substring(0, 12);
        } catch (NoSuchAlgorithmException e) {
            // Java platforms are required to provide SHA-256, so this path is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    static Icon loadIcon() {
        byte[] png = read(ICON_RESOURCE);
        // Oversized icons are rejected outright rather than truncated; exactly 131072 bytes is
        // still accepted.
        if (png == null || png.length == 0 || png.length > MAX_ICON_BYTES) {
            return null;
        }
        return new Icon(png, revision(png), png.length);
    }

    /**
     * The build-stamped connector version, or null when the resource holds no version (missing,
     * unreadable, empty, or the unsubstituted {@code ${version}} placeholder).
     */
    private static String loadStampedVersion() {
        byte[] bytes = read(VERSION_RESOURCE);
        if (bytes == null) {
            return null;
        }
        try {
            Properties p = new Properties();
            p.load(new ByteArrayInputStream(bytes));
            // A missing key defaults to empty. A value still starting with "${" means the build
            // did not substitute it. Both cases become null.
            String v = p.getProperty("version", "").trim();
            return v.isEmpty() || v.startsWith("${") ? null : v;
        } catch (IOException e) {
            return null;
        }
    }

    private static byte[] read(String resource) {
        try (InputStream in = GameProfile.class.getResourceAsStream(resource)) {
            // A null stream means the resource is absent; read failures also map to null, so
            // callers handle one case.
            return in == null ? null : in.readAllBytes();
        } catch (IOException e) {
            return null;
        }
    }
}
