/*
 * Stand-in for the Hytale server API: a message that names a translation key. Its formatted form
 * is turned into text by MessageUtil, through the server's translation table.
 */
package com.hypixel.hytale.server.core;

/** A translatable message. */
public final class Message {

    /** A message in the form the server sends it: the translation key it names. */
    public record Formatted(String messageId) {}

    private final String messageId;

    private Message(String messageId) {
        this.messageId = messageId;
    }

    /** The message that the translation {@code key} gives. */
    public static Message translation(String key) {
        return new Message(key);
    }

    /** This message as the server sends it. */
    public Formatted getFormattedMessage() {
        return new Formatted(messageId);
    }
}
