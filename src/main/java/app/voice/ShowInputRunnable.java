/*
 * UI-thread job that opens the text input field for native code: it sets password or message mode,
 * the length limit and the initial text, then shows and positions the field and requests the soft
 * keyboard. expectedId ties the job to one request, so a stale post does nothing.
 */
package app.voice;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.obvotro.client.MainActivity;

public final class ShowInputRunnable implements Runnable {
    public final int expectedId;
    public final MainActivity activity;
    public final String text;
    public final boolean password;
    public final int maxLength;

    public ShowInputRunnable(int expectedId, MainActivity activity, String text, boolean password, int maxLength) {
        this.expectedId = expectedId;
        this.activity = activity;
        this.text = text;
        this.password = password;
        this.maxLength = maxLength;
    }

    @Override public void run() {
        // Exits when the shared inputRequestId no longer equals the id captured when this job was
        // created.
        if (expectedId != MainActivity.inputRequestId.get()) return;
        if (activity.inputField == null) return;
        // Suppression covers setText and setSelection so InputTextWatcher does not send the preset
        // text to native code as typing.
        activity.suppressInputEvents = true;
        if (password) {
            activity.inputField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            activity.inputField.setHint("Digite a senha...");
        } else {
            activity.inputField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            activity.inputField.setHint("Digite sua mensagem...");
        }
        // A maxLength of 0 or less installs no filters, so the text has no limit.
        activity.inputField.setFilters(maxLength > 0
            ? new InputFilter[]{ new InputFilter.LengthFilter(maxLength) }
            : new InputFilter[0]);
        activity.inputField.setText(text == null ? "" : text);
        // Puts the cursor at the end of the preset text.
        activity.inputField.setSelection(activity.inputField.getText().length());
        activity.suppressInputEvents = false;
        // Made visible before positioning and focusing, since a hidden view cannot take focus.
        activity.inputField.setVisibility(View.VISIBLE);
        activity.layoutInputField();
        activity.inputField.requestFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT is a non-forced request; if the service is null no keyboard is requested.
        if (imm != null) imm.showSoftInput(activity.inputField, InputMethodManager.SHOW_IMPLICIT);
    }
}
