/*
 * Stand-in for the Hytale server API: turns a formatted message into plain text through the
 * server's translation table, which the host fills. A key the table lacks comes back as itself.
 */
package com.hypixel.hytale.server.core.util;

import com.hypixel.hytale.server.core.Message;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Message text helpers. */
public final class MessageUtil {

    /** Translation key to text. */
    private static final Map<String, String> TRANSLATIONS = new ConcurrentHashMap<>();

    private MessageUtil() {}

    /** Adds {@code text} to the translation table under {@code key}. */
    public static void addTranslation(String key, String text) {
        TRANSLATIONS.put(key, text);
    }

    /** The message's translated text, or its key where the table has no text for it. */
    public static String formatMessageToPlainString(Message.Formatted message) {
        return TRANSLATIONS.getOrDefault(message.messageId(), message.messageId());
    }
}
