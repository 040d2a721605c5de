/*
 * Static wrappers for activity-manager and window calls that need Android API level 30 or higher.
 */
package app.voice;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.view.Window;
import android.view.WindowInsetsController;

import java.util.List;

public abstract class WindowCompat {
    public static List<ApplicationExitInfo> getHistoricalExitReasons(ActivityManager manager,
                                                String packageName) {
        // Pid 0 matches every process of the package, and at most 5 records return, newest first.
        return manager.getHistoricalProcessExitReasons(packageName, 0, 5);
    }

    public static void disableDecorFit(Window window) {
        // False lets content draw behind the system bars, so insets must be handled by the app.
        window.setDecorFitsSystemWindows(false);
    }

    public static void setSystemBarsSwipeBehavior(WindowInsetsController controller) {
        controller.setSystemBarsBehavior(
                WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }
}
