/*
 * Holds the API 31 setRequireUserAction call in its own class so ApkInstaller can keep it behind
 * its SDK check.
 */
package app.voice;

// Only called on API 31+
public abstract class SessionParamsHelper {
    public static void setNoUserAction(android.content.pm.PackageInstaller.SessionParams params) {
        // Asks the installer to skip its confirmation prompt where the system allows it.
        params.setRequireUserAction(android.content.pm.PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
    }
}
