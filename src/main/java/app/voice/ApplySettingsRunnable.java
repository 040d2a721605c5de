package app.voice;

import com.obvotro.client.AndroidVoice;

/**
 * Applies a status result on the main thread, then brings capture in line with canTransmit.
 */
public final class ApplySettingsRunnable implements Runnable {
    public final MessagePoster owner;
    public final int token;
    public final String firstValue;
    public final String secondValue;

    public ApplySettingsRunnable(MessagePoster owner, int token, String firstValue, String secondValue) {
        this.owner = owner;
        this.token = token;
        this.firstValue = firstValue;
        this.secondValue = secondValue;
    }

    @Override
    public void run() {
        // Ignore results that belong to an outdated request
        if (token == owner.voice.connectionEpoch) {
            AndroidVoice voice = owner.voice;
            voice.partyStatus = firstValue;
            voice.guildStatus = secondValue;
            voice.refreshViews();
            // Test mode keeps capture running even when transmission is off. Capture starts only
            // when no recorder exists, so a second one is never opened.
            if (!voice.canTransmit() && !voice.localTest) {
                voice.stopCapture();
            } else if (voice.canTransmit() && voice.recorder == null) {
                voice.startCaptureThread();
            }
            voice.refreshViews();
        }
    }
}
