/*
 * State of one voice session, shared by the reader thread, the sender thread and the UI. The
 * reader passes every incoming frame to handleMessage, which requires authentication first and
 * then handles pings, server reasons, member lists and audio. configure and enqueueFrame queue
 * outgoing frames in the outbox under the lock and wake the sender. close marks the session
 * closed, wipes the auth key and hands the socket to a separate thread to close.
 */
package app.voice;

import com.obvotro.client.AndroidVoice;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLSocket;

public final class VoiceSession implements AutoCloseable {
    public final VoiceConfig config;
    public final MessagePoster owner;
    public final AtomicBoolean closed = new AtomicBoolean();
    public final Object lock = new Object();
    public final ArrayDeque<byte[]> outbox = new ArrayDeque<>();

    public volatile SSLSocket socket;
    public volatile boolean authenticated;
    public volatile int grantedMask;
    /**
     * Defaults listen on both channel bits with target 1, and flags 1 means listen-only, so
     * enqueueFrame refuses audio until configure clears it.
     */
    public volatile int listenMask = 3;
    public volatile int target = 1;
    public volatile int flags = 1;
    /**
     * Last sent frame sequence, read and incremented only under the lock; the first frame carries
     * 1.
     */
    public long sequence;

    public VoiceSession(VoiceConfig config, MessagePoster owner) {
        this.config = config;
        this.owner = owner;
    }

    public final void closeSocket() {
        final SSLSocket ssl;
        synchronized (this.lock) {
            // Taking the socket out under the lock means each socket is handed to the close thread
            // at most once, and the caller never waits on the close.
            ssl = this.socket;
            this.socket = null;
        }
        if (ssl != null) {
            new Thread(new VoiceConnectTask(ssl, 0), "MU-voice-close").start();
        }
    }

    public final void configure(int listenMask, int target, boolean listenOnly, boolean muted) {
        synchronized (this.lock) {
            // listenMask keeps two bits, and any target other than 1 or 2 becomes 0.
            this.listenMask = listenMask & 3;
            this.target = (target == 1 || target == 2) ? target : 0;
            // Bit 0 is listen-only and bit 1 muted; listenOnly false with muted true gives 2.
            this.flags = (listenOnly ? 1 : 0) | (muted ? 2 : 0);
            // Queued audio is dropped so nothing from the old settings is sent. Before
            // authentication only the fields change, and the settings frame goes out when
            // authentication calls configure again.
            this.outbox.clear();
            if (this.authenticated) {
                // The type 4 frame carries values already masked by the grant; listenMask 3 with
                // grantedMask 1 sends 1.
                this.outbox.add(new byte[]{
                        4,
                        (byte) (this.listenMask & this.grantedMask),
                        (byte) (this.target & this.grantedMask),
                        (byte) this.flags
                });
            }
            this.lock.notifyAll();
        }
    }

    public final void handleMessage(byte[] message) throws IOException {
        final int type = message[0] & 255;
        final ByteBuffer b = ByteBuffer.wrap(message);
        if (type == 131) {
            // The auth reply must come once, be 7 bytes and have byte 1 equal to 1; bits 0 and 1
            // of byte 6 become the granted channels.
            if (this.authenticated || message.length != 7 || message[1] != 1) {
                throw new IOException("Autenticação de voz inválida.");
            }
            this.grantedMask = message[6] & 3;
            this.authenticated = true;
            // Settings are re-sent now that they will be queued, with listen-only forced on.
            this.configure(this.listenMask, this.target, true, (this.flags & 2) != 0);
            // Carries the poster's request id so the main thread can ignore this success if a
            // newer connection has started.
            owner.voice.mainHandler.post(new VoiceAction(owner, owner.requestId, 10));
            return;
        }
        if (!this.authenticated) {
            throw new IOException("Resposta de voz fora de ordem.");
        }
        if (type == 134) {
            // A valid ping needs no reply here and is simply consumed.
            if (message.length != 1) throw new IOException("Ping inválido.");
            return;
        }
        if (type == 135) {
            if (message.length < 2 || message.length > 121) throw new IOException("Motivo inválido.");
            // A server reason ends the connection by being thrown. Control characters become '?',
            // and the reader shows the text as the final status.
            throw new IOException(new String(message, 1, message.length - 1, StandardCharsets.UTF_8)
                    .replaceAll("[\\p{Cntrl}]", "?"));
        }
        if (type == 132) {
            if (message.length < 4) throw new IOException("Lista de voz inválida.");
            final int count = b.getShort(2) & 0xffff;
            // Each of count entries takes 15 bytes after a 4-byte header, so count 2 needs exactly
            // 34 bytes.
            if (count > 512 || message.length != 4 + count * 15) {
                throw new IOException("Lista de voz excedida.");
            }
            this.grantedMask = message[1] & 3;
            final StringBuilder partyNames = new StringBuilder();
            final StringBuilder guildNames = new StringBuilder();
            // Each 15-byte entry: 4-byte id, 10-byte zero-padded name, 1 flag byte.
            for (int i = 0; i < count; i++) {
                final int base = i * 15;
                int end = base + 8;
                while (end < base + 18 && message[end] != 0) {
                    end++;
                }
                final String name = new String(message, base + 8, end - (base + 8), StandardCharsets.UTF_8)
                        .replaceAll("[\\p{Cntrl}]", "?");
                // Flag bit 0 adds the name to the party list and bit 1 to the guild list, so one
                // name can appear in both.
                if ((message[base + 18] & 1) != 0) partyNames.append(name).append('\n');
                if ((message[base + 18] & 2) != 0) guildNames.append(name).append('\n');
            }
            owner.voice.mainHandler.post(new ApplySettingsRunnable(owner, owner.requestId, partyNames.toString(), guildNames.toString()));
            return;
        }
        if (type != 133) throw new IOException("Mensagem de voz desconhecida.");
        // An audio frame has a 10-byte header (type, 4-byte user id, channel bits in byte 5)
        // followed by 1 to 1275 audio bytes.
        if (message.length < 11 || message.length > 1285 || (message[5] & 3) == 0) {
            throw new IOException("Quadro de voz inválido.");
        }
        // With the muted flag set, or no overlap between the frame's channels and both masks, the
        // frame is dropped without error.
        if ((this.flags & 2) != 0 || (message[5] & this.listenMask & this.grantedMask) == 0) return;

        final int userId = b.getInt(1);
        final int audioMask = message[5] & 3;
        final byte[] audio = Arrays.copyOfRange(message, 10, message.length);
        
        // Audio is queued only for the current connection epoch, when not deafened or in local
        // test, and for a channel enabled in the UI mask.
        if (owner.requestId == owner.voice.connectionEpoch
            && !owner.voice.deafened
            && !owner.voice.localTest
            && (audioMask & owner.voice.channelMask) != 0) {
            
            final AndroidVoice voice = owner.voice;
            voice.receivedPackets.incrementAndGet();
            
            final ByteChunk chunk = new ByteChunk(userId, audio);
            // A full queue drops its oldest packet to make room, keeping the newest audio.
            if (!voice.packetQueue.offer(chunk)) {
                voice.packetQueue.poll();
                voice.packetQueue.offer(chunk);
            }
        }
    }

    @Override
    public final void close() {
        this.closed.set(true);
        this.authenticated = false;
        // The key is wiped here as well as after login.
        Arrays.fill(this.config.authKey, (byte) 0);
        synchronized (this.lock) {
            this.outbox.clear();
            this.lock.notifyAll();
        }
        this.closeSocket();
    }

    public final boolean enqueueFrame(byte[] opus) {
        synchronized (this.lock) {
            // Any nonzero flags (listen-only or muted) block sending. A target outside the grant,
            // a frame outside 1..1275 bytes or ten frames already waiting also block it.
            if (!this.authenticated || this.closed.get() || this.flags != 0
                    || (this.target & this.grantedMask) == 0
                    || opus.length < 1 || opus.length > 1275
                    || this.outbox.size() >= 10) return false;
            // Reaching the largest 32-bit sequence ends the session instead of wrapping.
            if (this.sequence == 0xffffffffL) {
                this.close();
                return false;
            }
            // Frame layout: type 5, a 4-byte sequence, then the encoded audio; the cast keeps the
            // low 32 bits.
            this.outbox.add(ByteBuffer.allocate(opus.length + 5).put((byte) 5).putInt((int) ++this.sequence).put(opus).array());
            this.lock.notifyAll();
            return true;
        }
    }
}
