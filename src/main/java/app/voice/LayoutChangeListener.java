/*
 * Global-layout listener that repositions the text input field whenever the view tree's layout
 * changes, but only while the field exists and is visible.
 */
package app.voice;

import android.view.View;
import android.view.ViewTreeObserver;

import com.obvotro.client.MainActivity;

public final class LayoutChangeListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final MainActivity activity;

    public LayoutChangeListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override public void onGlobalLayout() {
        if (activity.inputField != null && activity.inputField.getVisibility() == View.VISIBLE) {
            activity.layoutInputField();
        }
    }
}
