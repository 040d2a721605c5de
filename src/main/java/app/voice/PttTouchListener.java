/*
 * Push-to-talk touch handler: pressing sets pttPressed and may start capture, while lifting or
 * cancelling clears it and stops capture.
 */
package app.voice;

import android.view.MotionEvent;
import android.view.View;

import com.obvotro.client.AndroidVoice;

public final class PttTouchListener implements View.OnTouchListener {
    public final AndroidVoice voice;

    public PttTouchListener(AndroidVoice voice) {
        this.voice = voice;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        int actionMasked = event.getActionMasked();
        if (actionMasked == MotionEvent.ACTION_DOWN) {
            voice.pttPressed = true;
            voice.updateTransmitState();
            voice.refreshViews();
            // Capture starts only if canTransmit allows it after the state update.
            if (voice.canTransmit()) {
                voice.startCaptureThread();
            }
        } else if (actionMasked == MotionEvent.ACTION_UP
                || actionMasked == MotionEvent.ACTION_CANCEL) {
            voice.pttPressed = false;
            voice.updateTransmitState();
            voice.stopCapture();
            voice.refreshViews();
        }
        // Returning true consumes the event, so this view keeps receiving the rest of the gesture.
        return true;
    }
}
