/*
 * Drives the in-game voice chat end to end under Robolectric: a fake microphone feeds a 440 Hz
 * tone, a local VoiceServer stub grants channel 7, and each test works the voice panel, the static
 * tick and bootstrap entry points, and the packet counters. Every AndroidVoice a test makes is
 * added to voices so that close() can disconnect it. Waits are either main-looper idling for UI
 * work or polling through Start.runUntil for work on other threads. The last three tests call
 * VoiceConfig and VoiceSession directly, with hand-built byte messages.
 */
package com.obvotro.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioRecord;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import app.voice.MessagePoster;
import app.voice.VoiceConfig;
import app.voice.VoiceSession;
import app.voice.VoiceUiTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;

import stubs.AudioOutput;
import stubs.Start;
import stubs.VoiceServer;

@RunWith(RobolectricTestRunner.class)
public class AndroidVoiceTest {
    ActivityController<MainActivity> controller;
    MainActivity activity;
    AndroidVoice voice;
    VoiceServer server;
    final List<AndroidVoice> voices = new ArrayList<>();
    /** O microfone do aparelho: um tom de 440 Hz no ritmo de 48 kHz, ou um dispositivo que morreu. */
    volatile boolean micDead;

    @Before
    public void open() throws Exception {
        // Installed before the activity is built, so every AudioRecord the voice code opens reads
        // from this source.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // Sample counter kept across calls, so the tone stays continuous from one read to the
            // next.
            int t;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // A read that returns this error code is how the tests simulate a microphone that
                // dies in the middle of capture.
                if (micDead) return AudioRecord.ERROR_DEAD_OBJECT;
                // Fills only the requested slice with a sine of amplitude 8000 that stays well
                // inside the 16-bit range; the phase is t·2π·440/48000 per sample.
                for (int i = offset; i < offset + size; i++) data[i] = (short) (8000 * Math.sin(t++ * 2 * Math.PI * 440 / 48000));
                try {
                    // Paces reads to real time at 48 kHz: a read of 960 samples sleeps 960/48 = 20
                    // ms.
                    Thread.sleep(size / 48);
                } catch (InterruptedException ignored) {
                }
                return size;
            }
        });
        // The playback peak is shared static state, so it is cleared before each test.
        AudioOutput.peak.set(0);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The activity's setup leaves its AndroidVoice in the static instance, and that is the
        // object most tests inspect.
        voice = AndroidVoice.instance;
        voices.add(voice);
        server = new VoiceServer();
    }

    @After
    public void close() throws Exception {
        // Disconnects every voice, including the extra players made by other(), so no session
        // outlives its test.
        for (AndroidVoice v : voices) v.disconnect("fim");
        server.close();
        MainActivityTest.removeDiagnostics();
    }

    /**
     * Advances the main looper's clock, running posted UI work and any timeouts that fall within
     * the given time.
     */
    static void idle(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** O jogo entra no personagem, pede a voz e o GameServer autoriza o canal 7. */
    void connect(AndroidVoice v, String name, int granted) throws Exception {
        // The static tick and acceptBootstrap act on AndroidVoice.instance, so the target voice is
        // swapped in here and the main voice is restored at the end; otherwise later panel() and
        // tick() calls would act on the wrong player.
        AndroidVoice.instance = v;
        // The player is marked in game before the UI task asks for voice; a second tick then hands
        // the request over before the bootstrap bytes arrive.
        AndroidVoice.tick(true);
        new VoiceUiTask(v, 0).run();
        AndroidVoice.tick(true);
        AndroidVoice.acceptBootstrap(server.authorize(7, granted, name));
        // Connection happens off the main thread, so this polls for up to 10 s and does not idle
        // the looper.
        assertTrue(Start.runUntil(v::isConnected, 10000));
        AndroidVoice.instance = voice;
    }

    /**
     * Adds a second player in the same activity, here named Bia, who is granted the given channel
     * mask.
     */
    AndroidVoice other(int granted) throws Exception {
        AndroidVoice other = new AndroidVoice(activity);
        voices.add(other);
        connect(other, "Bia", granted);
        return other;
    }

    /**
     * Opens the panel while in game; showPanel on its own does nothing outside the game.
     */
    void panel() {
        AndroidVoice.tick(true);
        AndroidVoice.showPanel();
        idle(0);
    }

    /**
     * Breadth-first walk of the panel window's view tree that returns the first TextView whose
     * text matches exactly, or null, in which case click() fails with a NullPointerException.
     */
    View find(String text) {
        List<View> views = new ArrayList<>();
        views.add(voice.panel.getWindow().getDecorView());
        while (!views.isEmpty()) {
            View v = views.remove(0);
            if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
            if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views.add(((ViewGroup) v).getChildAt(i));
        }
        return null;
    }

    void click(String text) {
        find(text).performClick();
        idle(0);
    }

    /** O Android responde ao pedido de permissão do microfone. */
    void answerMic(boolean granted) {
        // A grant also has to be applied to the application shadow, because the code under test
        // may check the permission again rather than trust only the result intent.
        if (granted) shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Hands back the permission request the activity last started, with names and results in
        // the same extras that the system request-permissions result uses.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{Manifest.permission.RECORD_AUDIO})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                        new int[]{granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED}));
    }

    /**
     * Polls for up to 10 s until the counter has gone more than 5 past its value at the call, so a
     * single leftover packet does not count as flow.
     */
    static boolean grows(AtomicLong counter) throws Exception {
        long before = counter.get();
        return Start.runUntil(() -> counter.get() > before + 5, 10000);
    }

    static boolean still(AtomicLong counter) throws Exception {
        // The condition never becomes true, so runUntil only waits: the first 300 ms lets packets
        // already in flight land, and the counter then has to stay unchanged for a further 500 ms.
        Start.runUntil(() -> false, 300);
        long before = counter.get();
        Start.runUntil(() -> false, 500);
        return counter.get() == before;
    }

    @Test
    public void painelAbreSoNoJogo() {
        // Before any tick(true) the player is not in game, so showPanel creates no dialog at all.
        AndroidVoice.showPanel();
        idle(0);
        assertNull(voice.panel);
        panel();
        assertTrue(voice.panel.isShowing());
        for (String text : new String[]{"CHAT DE VOZ", "Geral", "Grupo", "Guilda", "Canais", "Conectar VoiceServer"}) assertTrue(text, find(text) != null);
        click("Fechar");
        assertFalse(voice.panel.isShowing());
        AndroidVoice.showPanel();
        idle(0);
        assertTrue(voice.panel.isShowing());
        // Leaving the game closes a panel that is already open.
        AndroidVoice.tick(false);
        idle(0);
        assertFalse(voice.panel.isShowing());
    }

    @Test
    public void conectaEODesconectaNoVoiceServer() throws Exception {
        panel();
        click("Conectar VoiceServer");
        assertEquals("Aguardando autorização do GameServer…", voice.statusView.getText().toString());
        assertEquals("Cancelar conexão", voice.connectButton.getText().toString());
        // The first tick after the click returns 1 and the next one 0, so the pending request is
        // handed over just once.
        assertEquals(1, AndroidVoice.tick(true));
        assertEquals(0, AndroidVoice.tick(true));
        AndroidVoice.acceptBootstrap(server.authorize(7, 3, "Ana"));
        idle(0);
        assertEquals("Conectando ao VoiceServer…", voice.statusView.getText().toString());
        assertTrue(Start.runUntil(() -> voice.statusView.getText().toString().equals("VoiceServer conectado"), 10000));
        assertEquals("Desconectar voz", voice.connectButton.getText().toString());
        // A removal pushed by the server ends the session, and its reason becomes the status text.
        server.end("Ana", "Removido do canal de voz.");
        assertTrue(Start.runUntil(() -> voice.statusText.equals("Removido do canal de voz."), 10000));
        assertFalse(voice.isConnected());
    }

    @Test
    public void autorizacaoPendenteChaveErradaTempoEsgotadoESaida() throws Exception {
        AndroidVoice.tick(true);
        new VoiceUiTask(voice, 0).run();
        byte[] pending = server.authorize(7, 3, "Ana");
        // A single byte of the authorization is changed, and the client has to report the
        // authorization as pending.
        pending[4] = 2;
        AndroidVoice.acceptBootstrap(pending);
        idle(0);
        assertEquals("Autorização pendente. Tente conectar novamente.", voice.statusText);

        new VoiceUiTask(voice, 0).run();
        byte[] wrongKey = server.authorize(7, 3, "Ana");
        // A single bit at offset 120 is flipped: the config still parses, but the session ends
        // once it talks to the server.
        wrongKey[120] ^= 1;
        AndroidVoice.acceptBootstrap(wrongKey);
        assertTrue(Start.runUntil(() -> voice.statusText.equals("Conexão de voz encerrada."), 10000));

        new VoiceUiTask(voice, 0).run();
        // A second run of the UI task right after the first cancels the request, so the following
        // tick has nothing to hand over.
        new VoiceUiTask(voice, 0).run();
        assertEquals("Voz desconectada", voice.statusText);
        assertEquals(0, AndroidVoice.tick(true));
        new VoiceUiTask(voice, 0).run();
        // The request from the third run gets no bootstrap, so 15 s of looper time lets its
        // timeout fire.
        idle(15000);
        assertEquals("Tempo de autorização esgotado. Tente novamente.", voice.statusText);

        connect(voice, "Ana", 3);
        // Leaving the character also tears down a live connection.
        AndroidVoice.tick(false);
        idle(0);
        assertEquals("Voz encerrada ao sair do personagem", voice.statusText);
        assertFalse(voice.isConnected());
    }

    /** Ana e Bia no canal 7; Ana abre o painel e liga o microfone, que o Android libera. */
    AndroidVoice anaTalksToBia() throws Exception {
        connect(voice, "Ana", 3);
        AndroidVoice other = other(3);
        panel();
        click("Ativar microfone");
        // The microphone permission is requested with request code 4108.
        assertEquals(4108, shadowOf(activity).getLastRequestedPermission().requestCode);
        answerMic(true);
        return other;
    }

    @Test
    public void falaChegaAoOutroJogadorSoQuandoDeve() throws Exception {
        AndroidVoice other = anaTalksToBia();
        assertTrue(grows(other.receivedPackets));
        assertTrue(voice.sentPackets.get() > 5);
        idle(300);
        // The channel line is refreshed on a timer, so the looper is idled 300 ms before its sent
        // count is read.
        assertTrue(voice.channelView.getText().toString().startsWith("Canal: Grupo • Enviados: "));
        assertFalse(voice.channelView.getText().toString().contains("Enviados: 0 "));

        // Switching to push-to-talk stops sending until the button is held; ACTION_DOWN and
        // ACTION_UP on pttButton open and close the gate.
        click("Modo: microfone aberto");
        assertTrue(still(voice.sentPackets));
        voice.pttButton.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertTrue(grows(voice.sentPackets));
        voice.pttButton.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        assertTrue(still(voice.sentPackets));
        click("Modo: segurar para falar");
        assertTrue(grows(voice.sentPackets));

        click("Silenciar microfone");
        assertTrue(still(voice.sentPackets));
        click("Ativar microfone");
        assertTrue(grows(voice.sentPackets));
        click("Canais");
        // Listen-only mode stops sending while the connection stays up.
        click("Somente ouvir");
        assertTrue(still(voice.sentPackets));
        click("Guilda");
        click("Falar na guilda");
        assertTrue(grows(other.receivedPackets));
        // Choosing to speak in the guild sets the target to channel 2, and Bia, granted mask 3,
        // still receives.
        assertEquals(2, voice.targetChannel);
    }

    @Test
    public void microfoneRecusadoSoOuve() throws Exception {
        connect(voice, "Ana", 3);
        panel();
        click("Ativar microfone");
        answerMic(false);
        // A denied permission leaves the player connected but muted, with a hint that they can
        // keep listening.
        assertEquals("Microfone não liberado. Você pode continuar somente ouvindo.", voice.hintText);
        assertTrue(voice.micMuted);
        assertTrue(still(voice.sentPackets));
    }

    @Test
    public void ouveOOutroComVolumeSurdezECanais() throws Exception {
        connect(voice, "Ana", 3);
        AndroidVoice other = other(3);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Bia captures and sends after the permission is granted directly, without going through
        // the panel.
        other.beginCapture(1);
        assertTrue(grows(voice.receivedPackets));
        assertTrue(Start.runUntil(() -> AudioOutput.peak.get() > 1000, 10000));

        panel();
        click("Grupo");
        // The member list is shown for both the group and the guild channel.
        assertEquals("Bia\n", voice.channelHintView.getText().toString());
        click("Guilda");
        assertEquals("Bia\n", voice.channelHintView.getText().toString());

        // At volume 0 packets still arrive, but nothing louder than 0 reaches the audio output.
        voice.volume = 0;
        Start.runUntil(() -> false, 300);
        AudioOutput.peak.set(0);
        assertTrue(grows(voice.receivedPackets));
        assertEquals(0, AudioOutput.peak.get());

        click("Canais");
        ((CheckBox) find("Ouvir grupo")).setChecked(false);
        assertTrue(still(voice.receivedPackets));
        ((CheckBox) find("Ouvir grupo")).setChecked(true);
        assertTrue(grows(voice.receivedPackets));
        click("Geral");
        // Deafening also stops reception.
        click("Ensurdecer: desligado");
        assertTrue(still(voice.receivedPackets));
    }

    @Test
    public void testeLocalERecuperacaoDoMicrofone() throws Exception {
        panel();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        click("Testar microfone");
        assertTrue(Start.runUntil(() -> AudioOutput.peak.get() > 1000, 10000));
        // The local test plays the microphone back to this device only, so the sent count stays at
        // 0.
        assertEquals(0, voice.sentPackets.get());
        click("Parar teste local");
        assertFalse(voice.localTest);

        // O microfone morre: três retomadas sozinhas, depois desiste; "Retomar" volta a captar.
        connect(voice, "Ana", 3);
        other(3);
        click("Ativar microfone");
        assertTrue(grows(voice.sentPackets));
        micDead = true;
        // The dead microphone is restarted on its own three times; then the player is muted, with
        // a hint that carries the error code -6.
        assertTrue(Start.runUntil(() -> voice.micMuted, 20000));
        assertEquals("Dispositivo de microfone interrompido (-6).", voice.hintText);
        assertEquals(3, voice.captureRetries);
        micDead = false;
        click("Ativar microfone");
        assertTrue(grows(voice.sentPackets));
        voice.stopCapture();
        assertTrue(still(voice.sentPackets));
        // After stopCapture, the resume button starts capture again without any new permission
        // request.
        click("Retomar microfone / áudio");
        assertTrue(grows(voice.sentPackets));
    }

    @Test
    public void fecharOPainelNoTesteLocalDevolveAVoz() throws Exception {
        AndroidVoice other = anaTalksToBia();
        click("Testar microfone");
        assertTrue(voice.localTest);
        // Closing the panel ends the local test and sending to Bia starts again.
        click("Fechar");
        assertFalse(voice.localTest);
        assertTrue(grows(other.receivedPackets));
        other.beginCapture(1);
        assertTrue(grows(voice.receivedPackets));
    }

    @Test
    public void volumesEModoFicamSalvos() {
        panel();
        // One click on the minus button lowers the master volume to 95.
        click("−");
        assertEquals(95, voice.volume);
        assertTrue(find("Volume principal: 95%") != null);
        List<ViewGroup> rows = new ArrayList<>();
        for (int i = 0; i < voice.contentLayout.getChildCount(); i++) {
            View row = voice.contentLayout.getChildAt(i);
            // Keeps only rows whose second child is a SeekBar; the first such row holds the volume
            // and the second the microphone gain.
            if (row instanceof ViewGroup && ((ViewGroup) row).getChildAt(1) instanceof SeekBar) rows.add((ViewGroup) row);
        }
        ((SeekBar) rows.get(0).getChildAt(1)).setProgress(90);
        ((SeekBar) rows.get(1).getChildAt(1)).setProgress(40);
        // Clicking the third child of the gain row moves it from 40 to 45.
        rows.get(1).getChildAt(2).performClick();
        assertEquals(45, voice.micGain);
        click("Modo: microfone aberto");
        // A new AndroidVoice reads back the saved volume, gain and push-to-talk mode.
        AndroidVoice next = new AndroidVoice(activity);
        assertEquals(90, next.volume);
        assertEquals(45, next.micGain);
        assertTrue(next.pushToTalk);
    }

    @Test
    public void segundoPlanoPausaOMicrofoneEMantemARecepcao() throws Exception {
        AndroidVoice other = anaTalksToBia();
        assertTrue(grows(voice.sentPackets));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        other.beginCapture(1);

        // Pausing the activity stops the microphone but not playback.
        controller.pause();
        assertEquals("Microfone pausado; recepção mantida. Use Retomar microfone.", voice.hintText);
        assertTrue(still(voice.sentPackets));
        assertTrue(grows(voice.receivedPackets));
        controller.resume();
        assertTrue(grows(voice.sentPackets));

        // A permissão respondida em segundo plano espera a volta.
        click("Silenciar microfone");
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        click("Ativar microfone");
        controller.pause();
        // A permission answer that comes while paused is held and takes effect only after resume.
        answerMic(true);
        assertTrue(still(voice.sentPackets));
        controller.resume();
        assertTrue(grows(voice.sentPackets));

        activity.finish();
        // Finishing and destroying the activity ends the voice session with its own status.
        controller.pause().stop().destroy();
        assertEquals("Voz encerrada", voice.statusText);
        assertFalse(voice.isConnected());
    }

    /**
     * Returns the exception message when VoiceConfig refuses the bytes, or null when it accepts
     * them.
     */
    static String refused(byte[] config) {
        try {
            new VoiceConfig(config);
            return null;
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    @Test
    public void configuracaoDoGameServerConferida() {
        byte[] config = server.authorize(7, 3, "Ana");
        assertNull(refused(config.clone()));
        // A config resized to 136 bytes, or one with byte 2 zeroed, is refused as not authorized
        // by the game, not as invalid.
        assertEquals("Voz não autorizada pelo jogo.", refused(java.util.Arrays.copyOf(config, 136)));
        byte[] header = config.clone();
        header[2] = 0;
        assertEquals("Voz não autorizada pelo jogo.", refused(header));
        byte[] noEnd = config.clone();
        // Bytes 9 through 72 filled with 'a', a '_' at byte 9, a zero 16-bit value at bytes 7 and
        // 8, or bytes 73 through 104 zeroed each make the config invalid.
        java.util.Arrays.fill(noEnd, 9, 73, (byte) 'a');
        assertEquals("Configuração de voz inválida.", refused(noEnd));
        byte[] badHost = config.clone();
        badHost[9] = '_';
        assertEquals("Configuração de voz inválida.", refused(badHost));
        byte[] noPort = config.clone();
        noPort[7] = noPort[8] = 0;
        assertEquals("Configuração de voz inválida.", refused(noPort));
        byte[] noPin = config.clone();
        java.util.Arrays.fill(noPin, 73, 105, (byte) 0);
        assertEquals("Configuração de voz inválida.", refused(noPin));
    }

    /**
     * Turns each int into a byte by truncation, so values above 127 such as 131 become negative
     * bytes, and returns the message of any exception from handleMessage, or null.
     */
    static String fails(VoiceSession session, int... message) {
        byte[] bytes = new byte[message.length];
        for (int i = 0; i < message.length; i++) bytes[i] = (byte) message[i];
        try {
            session.handleMessage(bytes);
            return null;
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    @Test
    public void mensagensEQuadrosDaSessao() {
        VoiceSession session = new VoiceSession(new VoiceConfig(server.authorize(7, 3, "Ana")), new MessagePoster(voice, voice.connectionEpoch));
        // Before authentication, a type-134 message is refused as out of order; a type-131 message
        // of only three bytes is refused.
        assertEquals("Resposta de voz fora de ordem.", fails(session, 134));
        assertEquals("Autenticação de voz inválida.", fails(session, 131, 1, 0));
        // The seven-byte 131 message is accepted, sets grantedMask to 1 from its last byte, and
        // queues a four-byte reply; a second one is refused.
        assertNull(fails(session, 131, 1, 0, 0, 0, 0, 1));
        assertEquals(1, session.grantedMask);
        assertArrayEquals(new byte[]{4, 1, 1, 1}, (byte[]) session.outbox.peekLast());
        assertEquals("Autenticação de voz inválida.", fails(session, 131, 1, 0, 0, 0, 0, 1));
        assertNull(fails(session, 134));
        assertEquals("Ping inválido.", fails(session, 134, 0));
        // A 132 list whose counts go past its length is refused; the 135 text is returned as the
        // error message, with byte 7 shown as '?'.
        assertEquals("Lista de voz excedida.", fails(session, 132, 3, 0, 1));
        assertEquals("sa?da", fails(session, 135, 's', 'a', 7, 'd', 'a'));
        assertEquals("Quadro de voz inválido.", fails(session, 133, 0, 0, 0, 1, 0, 0, 0, 0, 1, 9));
        assertEquals("Mensagem de voz desconhecida.", fails(session, 99));

        // Frames are refused until configure has been called; once it has, a two-byte frame is
        // queued behind a five-byte header, and a 1276-byte frame is too big.
        assertFalse(session.enqueueFrame(new byte[]{9, 9}));
        session.configure(3, 1, false, false);
        assertTrue(session.enqueueFrame(new byte[]{9, 9}));
        assertArrayEquals(new byte[]{5, 0, 0, 0, 1, 9, 9}, (byte[]) session.outbox.peekLast());
        assertFalse(session.enqueueFrame(new byte[1276]));
    }

    @Test
    public void alvoNaoAutorizadoCaiNoCanalDadoEQuandoTransmite() throws Exception {
        connect(voice, "Ana", 2);
        // With only mask 2 granted, a target of channel 1 falls back to channel 2, while target 0
        // is kept and allows no transmitting.
        voice.targetChannel = 1;
        voice.updateTransmitState();
        assertEquals(2, voice.targetChannel);
        voice.targetChannel = 0;
        voice.updateTransmitState();
        assertEquals(0, voice.targetChannel);
        assertFalse(voice.canTransmit());

        voice.targetChannel = 2;
        // Transmission needs an allowed target, an unmuted microphone, the push-to-talk button
        // held when that mode is on, no deafening, no paused microphone, and the player in game;
        // the steps below switch these on and off one at a time.
        voice.micMuted = false;
        assertTrue(voice.canTransmit());
        voice.pushToTalk = true;
        assertFalse(voice.canTransmit());
        voice.pttPressed = true;
        assertTrue(voice.canTransmit());
        voice.deafened = true;
        assertFalse(voice.canTransmit());
        voice.deafened = false;
        voice.micPaused = true;
        assertFalse(voice.canTransmit());
        voice.micPaused = false;
        voice.inGame = false;
        assertFalse(voice.canTransmit());
    }
}
