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
        int requestId = expectedId;
        // A newer request bumps the shared id, so a stale request does nothing.
        if (requestId != MainActivity.inputRequestId.get()) return;
        MainActivity host = activity;
        if (host.inputField == null) return;
        // Suppressed while type, filters and text change, so the watcher forwards none of it to
        // native code.
        host.suppressInputEvents = true;
        if (password) {
            host.inputField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            host.inputField.setHint("Digite a senha...");
        } else {
            host.inputField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            host.inputField.setHint("Digite sua mensagem...");
        }
        // A maxLength of zero or less removes any length limit.
        host.inputField.setFilters(maxLength > 0
            ? new InputFilter[]{ new InputFilter.LengthFilter(maxLength) }
            : new InputFilter[0]);
        // Null text shows an empty field, and the caret then moves to the end.
        host.inputField.setText(text == null ? "" : text);
        host.inputField.setSelection(host.inputField.getText().length());
        // Cleared before showing, so the user's own edits are forwarded.
        host.suppressInputEvents = false;
        host.inputField.setVisibility(View.VISIBLE);
        host.layoutInputField();
        host.inputField.requestFocus();
        InputMethodManager imm = (InputMethodManager) host.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Without an input method service, no keyboard is requested.
        if (imm != null) imm.showSoftInput(host.inputField, InputMethodManager.SHOW_IMPLICIT);
    }
}
