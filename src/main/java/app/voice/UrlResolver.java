package app.voice;

/**
 * Supplies a download URL for the given attempt number.
 */
public interface UrlResolver {
    /**
     * Implementations may vary the result by attempt or ignore it.
     */
    String resolve(int attempt) throws Exception;
}
