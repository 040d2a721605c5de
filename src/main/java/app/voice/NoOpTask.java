/*
 * A Runnable whose run method returns at once without doing anything.
 */
package app.voice;

public final class NoOpTask implements Runnable {
    @Override
    public final void run() {
    }
}
