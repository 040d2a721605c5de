package app.voice;

/**
 * The screen that a LauncherUpdater reports to.
 */
public interface UpdateHost {
}
