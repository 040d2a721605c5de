package app.voice;

import java.util.ArrayDeque;

/**
 * Holds a queue together with a timestamp.
 */
public final class QueueHolder {
    /**
     * The deque is raw, so element types are unchecked. ArrayDeque rejects null elements.
     */
    public final ArrayDeque queue = new ArrayDeque<>();
    public long timestamp;
}
