package app.voice;

/**
 * Simple container for a byte chunk with an id.
 */
public final class ByteChunk {
    public final int id;
    /**
     * The array is stored as given, not copied, so later writes show through.
     */
    public final byte[] data;

    public ByteChunk(int id, byte[] data) {
        this.id = id;
        this.data = data;
    }
}
