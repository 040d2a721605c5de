package app.voice;

/**
 * Exception carrying a flag that tells whether the operation may be retried.
 */
public final class RetryableException extends Exception {
    /**
     * This is a checked exception, and retryable is fixed at construction.
     */
    public final boolean retryable;

    public RetryableException(String s, boolean retryable) {
        super(s);
        this.retryable = retryable;
    }
}
