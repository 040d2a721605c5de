/*
 * Mirrors each edit of the text field to native code once the change is applied; the before and
 * during callbacks do nothing.
 */
package app.voice;

import android.text.Editable;
import android.text.TextWatcher;

import com.obvotro.client.MainActivity;

public final class InputTextWatcher implements TextWatcher {
    public final MainActivity activity;

    public InputTextWatcher(MainActivity activity) {
        this.activity = activity;
    }

    @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // no-op
    }

    @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
        // no-op
    }

    @Override public void afterTextChanged(Editable s) {
        // Skipped while suppressInputEvents is set, which ShowInputRunnable does while filling the
        // field itself, so preset text is not sent as typing.
        if (!activity.suppressInputEvents) MainActivity.nativeInputText(s.toString());
    }
}
