/*
 * On panel dismissal, removes the refresh callback, clears the push-to-talk press, and ends local
 * test or push-to-talk capture.
 */
package app.voice;

import android.content.DialogInterface;

import com.obvotro.client.AndroidVoice;

public final class VoiceDismissListener implements DialogInterface.OnDismissListener {
    public final AndroidVoice voice;

    public VoiceDismissListener(AndroidVoice voice) {
        this.voice = voice;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Removing refreshLoop stops view refreshes once the panel is gone.
        voice.mainHandler.removeCallbacks(voice.refreshLoop);
        voice.pttPressed = false;
        // With neither local test nor push-to-talk on, capture is left running.
        if (voice.localTest) {
            // Same steps as "Parar teste local" (VoiceUiTask kind 4).
            new VoiceUiTask(voice, 4).run();
        } else if (voice.pushToTalk) {
            voice.stopCapture();
            voice.refreshViews();
        }
    }
}
