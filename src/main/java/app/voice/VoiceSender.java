/*
 * Kind 0 applies a raw config message to the voice object and then zeroes the array, even if
 * applying it throws. Other kinds run the session's send loop: frames are taken from the outbox
 * under the session lock, and each is written with a 4-byte length prefix.
 */
package app.voice;

import com.obvotro.client.AndroidVoice;

import java.io.DataOutputStream;
import java.util.Arrays;

public final class VoiceSender implements Runnable {
    public final int kind;
    public final Object target;
    public final Object data;

    public VoiceSender(Object target, Object data, int kind) {
        this.kind = kind;
        this.target = target;
        this.data = data;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                final AndroidVoice voice = (AndroidVoice) this.target;
                final byte[] config = (byte[]) this.data;
                try {
                    voice.connectWithConfig(config);
                } finally {
                    Arrays.fill(config, (byte) 0);
                }
                break;
            }
            default: {
                final VoiceSession session = (VoiceSession) this.target;
                final DataOutputStream output = (DataOutputStream) this.data;
                byte[] message;
                try {
                    while (!session.closed.get()) {
                        synchronized (session.lock) {
                            // Waits at most 1 s for configure, enqueueFrame or close to notify. An
                            // outbox still empty after that sends the one-byte frame 6, so a frame
                            // goes out roughly every second even when idle.
                            if (session.outbox.isEmpty()) {
                                session.lock.wait(1000L);
                            }
                            if (session.closed.get()) {
                                break;
                            }
                            if (session.outbox.isEmpty()) {
                                message = new byte[]{6};
                            } else {
                                message = session.outbox.removeFirst();
                            }
                        }
                        // The write happens outside the lock, so a slow socket does not hold up
                        // threads queueing frames.
                        output.writeInt(message.length);
                        output.write(message);
                        output.flush();
                    }
                } catch (Exception ignored) {
                    // A write failure on a session that is still open closes the socket, which
                    // makes the reader's blocked read fail and close the session.
                    if (!session.closed.get()) {
                        session.closeSocket();
                    }
                }
            }
        }
    }
}
