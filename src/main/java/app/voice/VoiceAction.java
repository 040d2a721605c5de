/*
 * Main-thread voice actions chosen by kind, each acting on a voice object or, for any kind outside
 * 0 to 9, on a message poster. Several kinds compare the stored value with a generation or epoch
 * counter and do nothing when it has moved on, so retries and timeouts queued for an earlier
 * microphone, playback or connection attempt are ignored. Other kinds set the target channel or
 * panel tab, or run the playback and capture loops for the given generation.
 */
package app.voice;

import com.obvotro.client.AndroidVoice;

public final class VoiceAction implements Runnable {
    public final int kind;
    public final Object target;
    public final int value;

    public VoiceAction(Object target, int value, int kind) {
        this.kind = kind;
        this.target = target;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                final AndroidVoice voice = (AndroidVoice) this.target;
                // Resets the capture retry count only if no newer capture generation started after
                // this was posted.
                if (this.value == voice.micGeneration.get()) {
                    voice.captureRetries = 0;
                }
                break;
            }

            case 1: {
                final AndroidVoice voice = (AndroidVoice) this.target;
                final VoiceSession connection = voice.connection;
                // Switching needs an authenticated session whose granted mask includes the
                // channel; value 2 with granted mask 1 gives 2 & 1 = 0, so the hint is shown
                // instead.
                if (connection != null && connection.authenticated && (connection.grantedMask & this.value) != 0) {
                    voice.targetChannel = this.value;
                    voice.updateTransmitState();
                    voice.ensureMicPermission(1);
                } else {
                    voice.hintText = "Conecte a voz e entre nesse grupo/guilda primeiro.";
                    voice.refreshViews();
                }
                break;
            }

            case 2: {
                final AndroidVoice voice = (AndroidVoice) this.target;
                // Unlike kind 1, the target is set without checking the grant, and capture is then
                // started or stopped to match canTransmit.
                voice.targetChannel = this.value;
                voice.updateTransmitState();
                if (!voice.canTransmit()) {
                    voice.stopCapture();
                } else {
                    voice.startCaptureThread();
                }
                voice.refreshViews();
                break;
            }

            case 3: {
                final AndroidVoice voice = (AndroidVoice) this.target;
                // Playback restarts only for the same playback generation and while still
                // connected; the playback error handler posts this with a delay.
                if (this.value == voice.playGeneration.get() && voice.isConnected()) {
                    voice.startPlayback();
                }
                break;
            }

            case 4: {
                final AndroidVoice voice = (AndroidVoice) this.target;
                // Delayed capture retry from the capture error handler, dropped if capture was
                // restarted since or transmitting is no longer allowed.
                if (this.value == voice.micGeneration.get() && voice.canTransmit()) {
                    voice.startCaptureThread();
                }
                break;
            }

            case 5: {
                final AndroidVoice voice = (AndroidVoice) this.target;
                // Authorization timeout: disconnects only while this same connection attempt is
                // still pending, so a finished attempt or a newer one is left alone.
                if (this.value == voice.connectionEpoch && voice.connecting) {
                    voice.disconnect("Tempo de autorização esgotado. Tente novamente.");
                }
                break;
            }

            case 6:
                // Kinds 6 and 7 run the playback and capture loops on the thread running this
                // task, passing the generation they were started for.
                AndroidVoice.runPlayback((AndroidVoice) this.target, this.value);
                break;

            case 7:
                AndroidVoice.runCapture((AndroidVoice) this.target, this.value);
                break;

            case 8: {
                final AndroidVoice voice = (AndroidVoice) this.target;
                if (this.value == voice.playGeneration.get()) {
                    voice.playbackRetries = 0;
                }
                break;
            }

            case 9: {
                final AndroidVoice voice = (AndroidVoice) this.target;
                // Tab index 0 to 3 comes from the panel's tab buttons.
                voice.tab = this.value;
                voice.rebuildPanel();
                break;
            }

            default: {
                final MessagePoster poster = (MessagePoster) this.target;
                // Authentication success, posted by the session with the poster's request id;
                // ignored if the voice object has begun another connection epoch since.
                if (this.value == poster.voice.connectionEpoch) {
                    poster.voice.connecting = false;
                    poster.voice.statusText = "VoiceServer conectado";
                    poster.voice.updateTransmitState();
                    poster.voice.startPlayback();
                    if (poster.voice.canTransmit()) {
                        poster.voice.startCaptureThread();
                    }
                    poster.voice.refreshViews();
                }
            }
        }
    }
}
