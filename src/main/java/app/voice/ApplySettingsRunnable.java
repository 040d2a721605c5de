package app.voice;

import com.obvotro.client.AndroidVoice;

/**
 * Applies a status result on the main thread, then brings capture in line with canTransmit.
 */
public final class ApplySettingsRunnable implements Runnable {
    public final MessagePoster owner;
    public final int token;
    public final String partyStatus;
    public final String guildStatus;

    public ApplySettingsRunnable(MessagePoster owner, int token, String partyStatus, String guildStatus) {
        this.owner = owner;
        this.token = token;
        this.partyStatus = partyStatus;
        this.guildStatus = guildStatus;
    }

    @Override
    public void run() {
        // Ignore results that belong to an outdated request
        if (token == owner.voice.connectionEpoch) {
            AndroidVoice voice = owner.voice;
            voice.partyStatus = partyStatus;
            voice.guildStatus = guildStatus;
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
