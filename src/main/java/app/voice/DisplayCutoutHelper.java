/*
 * Static setters that each write one display-cutout mode into window layout parameters; the field
 * needs API level 28 or higher.
 */
package app.voice;

import android.view.WindowManager;

public abstract class DisplayCutoutHelper {
    public static void setCutoutShortEdges(WindowManager.LayoutParams params) {
        // Short edges lets the window draw into the cutout on the screen's short sides, in both
        // orientations.
        params.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    }

    public static void setCutoutNever(WindowManager.LayoutParams params) {
        params.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER;
    }

    public static void setCutoutAlways(WindowManager.LayoutParams params) {
        params.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
    }
}
