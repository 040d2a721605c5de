/*
 * Checked exception that carries no message or cause.
 */
package app.voice;

public final class ApkLinkException extends Exception {
    public ApkLinkException() {
    }
}
