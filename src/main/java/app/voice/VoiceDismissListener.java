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
        voice.mainHandler.removeCallbacks(voice.listener);
        voice.pttPressed = false;
        if (voice.localTest) {
            voice.localTest = false;
            // Test capture stops first. Normal capture restarts only if canTransmit still
            // holds, and audio is released when no session is active.
            voice.stopCapture();
            voice.updateTransmitState();
            voice.refreshViews();
            if (voice.canTransmit()) {
                voice.startCaptureThread();
            }
            if (!voice.isConnected()) {
                voice.stopPlayback();
            }
        } else if (voice.pushToTalk) {
            voice.stopCapture();
            voice.refreshViews();
        }
    }
}
