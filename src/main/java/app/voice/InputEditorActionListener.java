/*
 * Handles the keyboard action key on the in-game text field by sending the field's current text
 * and then an enter event to native code.
 */
package app.voice;

import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.obvotro.client.MainActivity;

public final class InputEditorActionListener implements TextView.OnEditorActionListener {
    public final MainActivity activity;

    public InputEditorActionListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Does nothing while the field is absent or hidden, but the action is still consumed.
        if (activity.inputField != null && activity.inputField.getVisibility() == View.VISIBLE) {
            MainActivity.nativeInputText(activity.inputField.getText().toString());
            MainActivity.nativeInputEnter();
        }
        // Returning true consumes the action so the default editor action handling does not run.
        return true;
    }
}
