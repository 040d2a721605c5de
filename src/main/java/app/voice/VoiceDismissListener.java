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
        // Drops any pending meter refresh so it cannot run after dismissal.
        voice.mainHandler.removeCallbacks(voice.meterRunnable);
        voice.pushToTalkHeld = false;
        if (voice.testMode) {
            voice.testMode = false;
            // Test capture stops first. Normal capture restarts only if shouldTransmit still
            // holds, and audio is released when no session is active.
            voice.stopCapture();
            voice.refreshUi();
            if (voice.shouldTransmit()) {
                voice.startCapture();
            }
            if (!voice.isSessionActive()) {
                voice.releaseAudio();
            }
        } else if (voice.monitoring) {
            voice.stopCapture();
            voice.refreshUi();
        }
    }
}
