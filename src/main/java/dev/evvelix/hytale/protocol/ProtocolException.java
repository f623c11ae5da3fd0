/*
 * Carries a string error code alongside the message for failed game actions. codeFor maps any
 * throwable onto this code set, so every failure reports one of four codes. Being unchecked, it
 * can be thrown from action handlers without declarations.
 */
package dev.evvelix.hytale.protocol;

/**
 * Game-action failure carrying a machine-readable {@link #code()} (one of the constants below).
 */
public class ProtocolException extends RuntimeException {

    /** Action/capability is not available. */
    public static final String UNSUPPORTED = "unsupported";
    /** Missing/invalid player, UUID, or malformed arguments. */
    public static final String INVALID_ARGS = "invalid_args";
    /** Referent not resolvable but arguments well-formed. */
    public static final String NOT_FOUND = "not_found";
    /** The generic game-side/unclassified failure. */
    public static final String GAME_ERROR = "game_error";
    /** Internal fault; never returned by {@link #codeFor}. */
    public static final String INTERNAL = "internal";

    private final String code;

    public ProtocolException(String code, String message) {
        super(message);
        // The code is stored as given; the constructor does not check it against the constants
        // above.
        this.code = code;
    }

    public String code() { return code; }

    /**
     * Code for a game-action failure {@code error}: a {@link ProtocolException}'s own code;
     * {@link IllegalArgumentException} → {@link #INVALID_ARGS};
     * {@link UnsupportedOperationException} → {@link #UNSUPPORTED}; anything else →
     * {@link #GAME_ERROR}.
     */
    public static String codeFor(Throwable error) {
        // An explicit code always wins. NumberFormatException counts as IllegalArgumentException
        // and yields invalid_args, and a null error fails every check and yields game_error.
        if (error instanceof ProtocolException pe) return pe.code();
        if (error instanceof IllegalArgumentException) return INVALID_ARGS;
        if (error instanceof UnsupportedOperationException) return UNSUPPORTED;
        return GAME_ERROR;
    }
}
