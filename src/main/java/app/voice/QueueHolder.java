package app.voice;

import java.util.ArrayDeque;

/**
 * Holds a queue together with a timestamp.
 */
public final class QueueHolder {
    /**
     * Decoded 960-sample frames of one stream, oldest first. ArrayDeque rejects null elements.
     */
    public final ArrayDeque<short[]> queue = new ArrayDeque<>();
    public long timestamp;
}
