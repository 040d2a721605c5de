/*
 * Kind 0 closes a resource and ignores any error. Any other kind runs one voice connection: it
 * opens a TLS 1.2 socket checked by the pinned trust manager, sends a login frame, starts the
 * sender thread on the same output stream and reads length-prefixed messages into the session
 * until it closes. However the loop ends, the session is closed and a final status text is posted
 * to its owner.
 */
package app.voice;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

public final class VoiceConnectTask implements Runnable {
    public final int kind;
    public final AutoCloseable target;

    public VoiceConnectTask(AutoCloseable target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                try {
                    this.target.close();
                } catch (Exception ignored) {
                }
                break;
            }

            default: {
                final VoiceSession session = (VoiceSession) this.target;
                String finalMessage = "Voz desconectada";
                try {
                    final PinnedTrustManager trustManager = new PinnedTrustManager(session);
                    final SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
                    sslContext.init(null, new TrustManager[]{trustManager}, null);
                    final SSLSocket ssl = (SSLSocket) sslContext.getSocketFactory().createSocket();
                    // Publishing the socket under the lock lets close on another thread find and
                    // close it. If close already ran, the new socket is closed here and the method
                    // returns, and the finally block still closes the session and posts its
                    // message.
                    synchronized (session.lock) {
                        if (session.closed.get()) {
                            ssl.close();
                            return;
                        }
                        session.socket = ssl;
                    }

                    ssl.setEnabledProtocols(new String[]{"TLSv1.2"});
                    ssl.setTcpNoDelay(true);
                    // Connect waits at most 5 s; after that each read blocks at most 12 s, so a
                    // silent server ends the loop with a timeout.
                    ssl.connect(new InetSocketAddress(session.config.host, session.config.port), 5000);
                    ssl.setSoTimeout(12000);
                    ssl.startHandshake();

                    final DataOutputStream output = new DataOutputStream(ssl.getOutputStream());
                    // Login is 36 bytes: type 3, byte 1, the 2-byte channel id and the 32-byte
                    // auth key, sent behind a 4-byte length like every frame.
                    final byte[] login = ByteBuffer.allocate(36)
                            .put((byte) 3)
                            .put((byte) 1)
                            .putShort((short) session.config.channelId)
                            .put(session.config.authKey)
                            .array();
                    try {
                        output.writeInt(login.length);
                        output.write(login);
                        output.flush();
                    } finally {
                        // Both copies of the key are wiped even if the write fails, so this config
                        // cannot log in a second time.
                        Arrays.fill(login, (byte) 0);
                        Arrays.fill(session.config.authKey, (byte) 0);
                    }

                    // The sender starts only after the login write, so login is always the first
                    // frame on the stream.
                    new Thread(new VoiceSender(session, output, 1), "MU-voice-send").start();
                    final DataInputStream input = new DataInputStream(ssl.getInputStream());
                    while (!session.closed.get()) {
                        final int length = input.readInt();
                        // Lengths outside 1..32768, such as 0 or a megabyte, end the connection
                        // before any buffer is allocated.
                        if (length < 1 || length > 32768) {
                            throw new IOException("Mensagem de voz inválida.");
                        }
                        final byte[] message = new byte[length];
                        input.readFully(message);
                        session.handleMessage(message);
                    }
                } catch (Exception e) {
                    // Errors after close come from the closed socket and keep the default text.
                    // Otherwise an IOException's own message is shown, which may be a server
                    // reason raised by handleMessage.
                    if (!session.closed.get()) {
                        finalMessage = e instanceof IOException ? e.getMessage() : "Falha na conexão segura de voz.";
                    }
                } finally {
                    session.close();
                    // An IOException without a message leaves null here, which becomes the generic
                    // closed text.
                    session.owner.postMessage(finalMessage == null ? "Conexão de voz encerrada." : finalMessage);
                }
            }
        }
    }
}
