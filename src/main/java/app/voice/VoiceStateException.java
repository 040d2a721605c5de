/*
 * Unchecked IllegalStateException subtype that only carries a message.
 */
package app.voice;

public final class VoiceStateException extends IllegalStateException {
    public VoiceStateException(String message) {
        super(message);
    }
}
