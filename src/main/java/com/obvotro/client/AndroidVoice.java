/*
 * Runs an in-game voice chat on Android: a dialog with several tabs, microphone capture, and mixed
 * playback of incoming voice. On the main thread, toggleConnectionNow raises joinRequested, and
 * tick hands that request out once while in game. acceptBootstrap posts config bytes back, and
 * connectWithConfig builds a VoiceSession from them only while a connect attempt is open. A
 * capture thread reads 20 ms frames at 48 kHz, applies gain and encodes them with the native
 * codec, then sends them to the session or, in local test, to packetQueue. A playback thread
 * drains packetQueue, decodes per stream id, mixes and writes to an AudioTrack. The counters
 * micGeneration, playGeneration and connectionEpoch are bumped to make running threads and delayed
 * tasks stale, so none has to be joined.
 */
package com.obvotro.client;

import app.voice.ByteChunk;
import app.voice.ChannelToggleListener;
import app.voice.DispatchRunnable;
import app.voice.MessagePoster;
import app.voice.NoOpTask;
import app.voice.ProgressLabelListener;
import app.voice.ProgressStepRunnable;
import app.voice.PttTouchListener;
import app.voice.QueueHolder;
import app.voice.RunOnClickListener;
import app.voice.VoiceAction;
import app.voice.VoiceConfig;
import app.voice.VoiceConnectTask;
import app.voice.VoiceErrorTask;
import app.voice.VoiceSession;
import app.voice.VoiceStateException;
import app.voice.VoiceSender;
import app.voice.VoiceUiTask;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Voice chat panel, microphone capture and playback.
 *
 * Audio capture and playback run in dedicated threads and communicate through
 * byte arrays with the Opus codec on the native side.
 */
public final class AndroidVoice {
    /**
     * Tab codes for rebuildPanel: 0 builds the connection controls and 1 the group tab. 2 builds
     * the guild tab, and any other value builds the channel selection tab.
     */
    private static final int TAB_CONNECTION = 0;
    private static final int TAB_PARTY = 1;

    /**
     * Mic action codes: 0 is ignored by beginCapture, 2 starts a local loopback test, and any
     * other nonzero value unmutes the microphone for transmission.
     */
    private static final int MIC_NONE = 0;
    private static final int MIC_TEST = 2;

    /**
     * Request code handed to requestPermissions, so the permission result for RECORD_AUDIO can be
     * matched to ensureMicPermission.
     */
    public static final int AUDIO_PERMISSION_REQUEST = 0x100C;
    /**
     * Action code posted with VoiceAction once playback has run for 30 seconds.
     */
    private static final int RESET_PLAYBACK_RETRIES = 8;

    /**
     * Static entry points read this once into a local and do nothing when it is null.
     */
    public static volatile AndroidVoice instance;

    public final Activity activity;
    /**
     * Worker threads post UI updates, errors and state changes through this handler so that views
     * and non-volatile fields are touched on the main thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set by toggleConnectionNow and consumed by tick with getAndSet, so one request is reported
     * at most once.
     */
    public final AtomicBoolean joinRequested = new AtomicBoolean();
    /**
     * Each stopCapture increments this. A capture thread remembers the value it started with and
     * stops as soon as the two differ.
     */
    public final AtomicInteger micGeneration = new AtomicInteger();
    public final AtomicInteger playGeneration = new AtomicInteger();
    /**
     * Held for the whole of runCapture, so a new capture thread waits until the previous one has
     * released its AudioRecord.
     */
    public final Object micLock = new Object();
    public final AtomicLong sentPackets = new AtomicLong();
    public final AtomicLong receivedPackets = new AtomicLong();

    /**
     * Bounded at 64 packets. The playback thread polls it, local test drops the oldest entry when
     * it is full, and deafen, test mode and stopPlayback clear it.
     */
    public final ArrayBlockingQueue<ByteChunk> packetQueue = new ArrayBlockingQueue<>(64);

    public volatile boolean inGame;
    /**
     * Null while disconnected. A non-null session counts as connected only once its authenticated
     * flag is set.
     */
    public volatile VoiceSession connection;

    /**
     * Published by the capture thread only after the microphone opened and the generation still
     * matched. The same thread clears it in its finally block if it still holds that recorder.
     */
    public volatile AudioRecord recorder;
    public volatile Thread playThread;

    /**
     * Panel views are recreated by rebuildPanel for the current tab. Views not used by that tab
     * stay null, and refreshViews checks each one.
     */
    public Dialog panel;
    public LinearLayout contentLayout;
    public TextView statusView;
    public TextView hintView;
    public TextView channelView;
    public TextView micHintView;
    public TextView channelHintView;
    public Button connectButton;
    public Button micButton;
    public Button deafenButton;
    public Button testButton;
    public Button modeButton;
    public Button pttButton;
    public ProgressBar levelBar;

    public int tab = TAB_CONNECTION;
    /**
     * Mic action waiting for the RECORD_AUDIO permission result; 0 means none.
     */
    public int pendingMicAction;
    public String statusText = "Voz desconectada";
    public String hintText = "Use fones para evitar retorno.";
    public String partyStatus = "";
    public String guildStatus = "";
    public boolean connecting;
    /**
     * Incremented by every disconnect. Tasks that captured an older value can detect that their
     * connect attempt ended.
     */
    public volatile int connectionEpoch;
    public int resumeMicAction;
    public int captureRetries;
    public int playbackRetries;
    public boolean speaking;

    /**
     * These flags are volatile because the capture and playback threads poll them on every frame
     * while the main thread changes them.
     */
    public volatile boolean voiceEnabled = true;
    public volatile boolean micMuted = true;
    public volatile boolean micPaused;
    public volatile boolean deafened;
    public volatile boolean localTest;
    public volatile boolean pushToTalk;
    public volatile boolean pttPressed;

    /**
     * Percent multipliers from 0 to 100, applied as value * x / 100 to mixed output and to
     * captured samples.
     */
    public volatile int volume = 100;
    public volatile int micGain = 100;
    /**
     * Bit 1 listens to the group and bit 2 to the guild, matching the two checkboxes. The default
     * 3 listens to both.
     */
    public volatile int channelMask = 3;
    /**
     * 0 means listen only, 1 transmits to the group and 2 to the guild. updateTransmitState moves
     * it to a granted channel.
     */
    public volatile int targetChannel = 1;
    /**
     * channelMask plus 4 for local test and 8 for deafened. The playback thread drops all its
     * buffered streams whenever this value changes.
     */
    public volatile int stateFlags;

    /**
     * Peak absolute sample of the last captured frame, from 0 to 32768, which is why levelBar has
     * max 32768.
     */
    public volatile int micLevel;

    public final DispatchRunnable refreshLoop = new DispatchRunnable(0, this);

    /**
     * Stored preferences are clamped, so a saved volume of 150 loads as 100 and -5 loads as 0.
     */
    public AndroidVoice(final Activity owner) {
        activity = owner;
        final SharedPreferences prefs = owner.getSharedPreferences("voice", Context.MODE_PRIVATE);
        volume = Math.max(0, Math.min(100, prefs.getInt("volume", 100)));
        micGain = Math.max(0, Math.min(100, prefs.getInt("mic", 100)));
        pushToTalk = prefs.getBoolean("ptt", false);
    }

    /**
     * Replaces every child of contentLayout with the controls for the current tab, then fills
     * their text through refreshViews.
     */
    public final void rebuildPanel() {
        // Before the dialog layout exists there is nothing to rebuild.
        if (contentLayout == null) {
            return;
        }
        contentLayout.removeAllViews();
        // Clearing old references keeps refreshViews from writing to views of a previously shown
        // tab.
        pttButton = null;
        modeButton = null;
        testButton = null;
        deafenButton = null;
        micButton = null;
        connectButton = null;
        channelHintView = null;
        micHintView = null;
        channelView = null;
        hintView = null;
        levelBar = null;

        if (tab == TAB_CONNECTION) {
            connectButton = createButton("Conectar VoiceServer",
                new VoiceUiTask(this, 0));
            addButtonRow(contentLayout, connectButton);

            final LinearLayout audioRow = new LinearLayout(activity);
            micButton = createButton("Ativar microfone",
                new VoiceUiTask(this, 1));
            deafenButton = createButton("Ensurdecer: desligado",
                new VoiceUiTask(this, 2));
            audioRow.addView(micButton, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            audioRow.addView(deafenButton, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            contentLayout.addView(audioRow);

            modeButton = createButton("Microfone aberto",
                new VoiceUiTask(this, 3));
            addButtonRow(contentLayout, modeButton);

            // Its click action does nothing. Press and release are handled by the touch listener,
            // and refreshViews hides the button unless push-to-talk is on.
            pttButton = createButton("SEGURE PARA FALAR", new NoOpTask());
            pttButton.setOnTouchListener(new PttTouchListener(this));
            addButtonRow(contentLayout, pttButton);

            addVolumeSlider("Volume principal", false);
            addVolumeSlider("Volume do microfone", true);

            testButton = createButton("Testar microfone",
                new VoiceUiTask(this, 4));
            addButtonRow(contentLayout, testButton);

            levelBar = new ProgressBar(activity, null,
                    android.R.attr.progressBarStyleHorizontal);
            // Same scale as micLevel: a full-scale peak of 32768 fills the bar.
            levelBar.setMax(32768);
            contentLayout.addView(levelBar, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(16)));

            final Button resume = createButton("Retomar microfone / áudio",
                new VoiceUiTask(this, 6));
            addButtonRow(contentLayout, resume);

            micHintView = createTextView(hintText, 13);
            contentLayout.addView(micHintView);
        } else if (tab == TAB_PARTY || tab == 2) {
            // Tab 1 maps to channel bit 1 (group) and tab 2 to bit 2 (guild). refreshViews uses
            // the same mapping for channelHintView.
            final int mask = tab == TAB_PARTY ? 1 : 2;
            final Button send = createButton(
                    mask == 1 ? "Falar no grupo" : "Falar na guilda",
                    new VoiceAction(this, mask, 1));
            addButtonRow(contentLayout, send);

            channelHintView = createTextView("", 15);
            contentLayout.addView(channelHintView);
        } else {
            contentLayout.addView(createTextView("Transmitir para", 16));
            final LinearLayout targets = new LinearLayout(activity);
            final String[] targetLabels = new String[] {
                "Somente ouvir", "Grupo", "Guilda"
            };
            // The loop index is the target channel value: index 0 is listen only, 1 is group and 2
            // is guild.
            for (int i = 0; i < targetLabels.length; ++i) {
                targets.addView(createButton(targetLabels[i],
                        new VoiceAction(this, i, 2)),
                        new LinearLayout.LayoutParams(0,
                                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            }
            contentLayout.addView(targets);

            // i doubles as the channel bit, so each checkbox starts checked when its bit is set in
            // channelMask.
            for (int i = 1; i <= 2; ++i) {
                final CheckBox listen = new CheckBox(activity);
                listen.setText(i == 1
                        ? "Ouvir grupo" : "Ouvir guilda");
                listen.setTextColor(Color.WHITE);
                listen.setMinHeight(dp(48));
                listen.setChecked((channelMask & i) != 0);
                listen.setOnCheckedChangeListener(new ChannelToggleListener(this, i));
                contentLayout.addView(listen);
            }

            final TextView scope = createTextView(
                    "Os personagens precisam compartilhar a mesma party ou guilda. " +
                            "Proximidade, mapa e global não estão disponíveis.", 14);
            contentLayout.addView(scope);
        }

        // Every tab ends with the shared hint and channel lines. refreshViews then sets the text
        // of all the views.
        hintView = createTextView("", 14);
        channelView = createTextView("", 13);
        contentLayout.addView(hintView);
        contentLayout.addView(channelView);
        refreshViews();
    }

    public final void addButtonRow(LinearLayout parent, Button button) {
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(dp(4), dp(4), dp(4), dp(4));
        parent.addView(button, params);
    }

    /**
     * The caption starts at the current micGain or volume. The minus and plus buttons step the
     * same SeekBar, whose range 0 to 100 matches the percent fields.
     */
    public final void addVolumeSlider(final String label, final boolean microphone) {
        final int value = microphone ? micGain : volume;
        final TextView caption = createTextView(label + ": " + value + "%", 14);
        contentLayout.addView(caption);

        final LinearLayout row = new LinearLayout(activity);
        final SeekBar seek = new SeekBar(activity);
        seek.setMax(100);
        seek.setProgress(value);
        seek.setOnSeekBarChangeListener(new ProgressLabelListener(this, microphone, caption, label));

        final Button minus = createButton("−", new ProgressStepRunnable(seek, 0));
        final Button plus = createButton("+", new ProgressStepRunnable(seek, 1));

        row.addView(minus, new LinearLayout.LayoutParams(dp(56), dp(48)));
        row.addView(seek, new LinearLayout.LayoutParams(0, dp(48), 1));
        row.addView(plus, new LinearLayout.LayoutParams(dp(56), dp(48)));
        contentLayout.addView(row);
    }

    /**
     * Every button gets the same 48 dp minimum height and rounded background. The action runs
     * through a RunOnClickListener.
     */
    public final Button createButton(final String text, Runnable action) {
        final Button button = new Button(activity);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextSize(14);
        button.setTextColor(Color.WHITE);
        button.setMinHeight(dp(48));
        button.setBackground(createButtonBackground(Color.rgb(48, 53, 60)));
        button.setOnClickListener(new RunOnClickListener(action));
        return button;
    }

    public final TextView createTextView(final String text, final int size) {
        final TextView view = new TextView(activity);
        view.setText(text);
        view.setTextColor(Color.rgb(230, 233, 237));
        view.setTextSize(size);
        view.setPadding(dp(8), dp(7), dp(8), dp(7));
        return view;
    }

    public final GradientDrawable createButtonBackground(int color) {
        final GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(6));
        drawable.setStroke(dp(1), Color.rgb(117, 124, 133));
        return drawable;
    }

    /**
     * Converts density-independent pixels to pixels with rounding, e.g. 16 dp at density 2.75
     * gives 44.
     */
    public final int dp(float value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Acts as a toggle: it cancels a live or pending connection, or starts a new attempt when the
     * character is in game.
     */
    public static void toggleConnectionNow(final AndroidVoice voice) {
        if (voice.isConnected() || voice.connecting) {
            voice.disconnect("Voz desconectada");
        } else {
            // Outside the game only the status text changes; no join is requested.
            if (!voice.inGame) {
                voice.statusText = "Entre no personagem para conectar a voz.";
            } else {
                // Calling disconnect first tears down any leftover session and bumps
                // connectionEpoch. It also clears connecting, so the flags below have to be set
                // after it.
                voice.disconnect("Aguardando autorização do GameServer…");
                voice.micPaused = false;
                resetCodec();
                voice.sentPackets.set(0);
                voice.receivedPackets.set(0);
                voice.connecting = true;
                // tick reports this flag to the caller once, on its next call while in game.
                voice.joinRequested.set(true);
                // The epoch read after disconnect's increment identifies this attempt. A later
                // disconnect changes connectionEpoch, so this value no longer matches.
                final int generation = voice.connectionEpoch;
                // Delayed task with code 5, posted 15 seconds later for this attempt's epoch.
                voice.mainHandler.postDelayed(new VoiceAction(voice, generation, 5), 15_000L);
            }
            // The disconnect branch needs no refresh call here, because disconnect refreshes the
            // views itself.
            voice.refreshViews();
        }
    }

    /**
     * Config bytes are accepted only during an open attempt that has no session yet and only while
     * in game. A duplicate or late delivery returns without effect.
     */
    public final void connectWithConfig(final byte[] configBytes) {
        if (!connecting || connection != null || !inGame) {
            return;
        }
        // The epoch at session creation goes to the MessagePoster, so posts from this session
        // carry the attempt they belong to.
        final int generation = connectionEpoch;
        try {
            final VoiceConfig config = new VoiceConfig(configBytes);
            connection = new VoiceSession(config, new MessagePoster(this, generation));
            statusText = "Conectando ao VoiceServer…";
            // Connecting runs on its own thread so the main thread is not blocked. connection is
            // set before the thread starts.
            new Thread(new VoiceConnectTask(connection, 1), "MU-voice-TLS").start();
            refreshViews();
        } catch (Exception e) {
            // Any failure parsing the config or creating the session ends the attempt, showing the
            // exception message or a default text when it has none.
            disconnect(e.getMessage() == null ? "Configuração de voz inválida" : e.getMessage());
        }
    }

    /**
     * Transmission requires micMuted to be false; beginCapture clears it for non-test actions.
     * targetChannel must be one of the granted bits, so target 0 ("Somente ouvir") never
     * transmits.
     */
    public final boolean canTransmit() {
        // Reading connection once keeps the null check and the field reads on the same session,
        // even if disconnect nulls the field meanwhile.
        final VoiceSession live = connection;
        return inGame && voiceEnabled && !micPaused && !localTest && !deafened &&
                !micMuted && (!pushToTalk || pttPressed) &&
                live != null && live.authenticated &&
                (live.grantedMask & targetChannel) != 0;
    }

    /**
     * Rebuilds stateFlags and pushes the listen mask, target and mute state to the session.
     * Example: channelMask 3 while deafened gives flags 3 | 8 = 11.
     */
    public final void updateTransmitState() {
        int flags = channelMask;
        if (localTest) {
            flags |= 4;
        }
        if (deafened) {
            flags |= 8;
        }
        stateFlags = flags;
        final VoiceSession session = connection;
        if (session != null) {
            // With no granted channels the target is left as it is; it is re-checked once grants
            // arrive.
            if (session.grantedMask != 0) {
                int target = targetChannel;
                // Target 0 is kept. Any other value that is not 1 or 2, or not granted, falls back
                // to group, then guild, then 0. Example: target 2 with grantedMask 1 becomes 1.
                if (target != 0 && (target != 1 && target != 2 || (target & session.grantedMask) == 0)) {
                    target = (session.grantedMask & 1) != 0 ? 1
                        : (session.grantedMask & 2) != 0 ? 2 : 0;
                }
                targetChannel = target;
            }
            // The third argument is true whenever canTransmit refuses, and the fourth mutes
            // incoming audio while deafened or testing.
            session.configure(channelMask, targetChannel, !canTransmit(),
                    deafened || localTest);
        }
        // Stop buffering voice that can no longer be heard immediately, without tearing
        // down the audio devices.
        if (deafened || localTest) {
            packetQueue.clear();
        }
    }

    /**
     * Starts capture for a mic action once permission is settled. Test mode loops the microphone
     * back through playback, while other actions unmute for transmission.
     */
    public final void beginCapture(final int action) {
        if (!voiceEnabled || !inGame || action == MIC_NONE) {
            return;
        }
        micPaused = false;
        captureRetries = 0;
        if (action == MIC_TEST) {
            localTest = true;
            // Playback must run for the test frames queued in packetQueue to be heard.
            startPlayback();
        } else {
            micMuted = false;
        }
        // updateTransmitState runs first so the target channel is corrected before canTransmit
        // decides whether capture starts at all.
        updateTransmitState();
        if (localTest || canTransmit()) {
            startCaptureThread();
        }
        refreshViews();
    }

    /**
     * Pushes the current state into every view of the shown tab. It returns at once when the panel
     * is missing or hidden, so callers may invoke it freely.
     */
    public final void refreshViews() {
        if (panel == null || !panel.isShowing()) {
            return;
        }
        final boolean ready = isConnected();
        final VoiceSession session = connection;
        // Without a session, no channel counts as granted.
        final int granted = session == null ? 0 : session.grantedMask;
        if (statusView != null) {
            statusView.setText(statusText);
        }
        if (connectButton != null) {
            connectButton.setText(ready ? "Desconectar voz" : connecting ? "Cancelar conexão" : "Conectar VoiceServer");
        }
        if (micButton != null) {
            // The label names the action: "Ativar microfone" appears while micMuted is true, the
            // state in which canTransmit refuses to send.
            micButton.setText(micMuted ? "Ativar microfone" : "Silenciar microfone");
        }
        if (deafenButton != null) {
            deafenButton.setText("Ensurdecer: " + (deafened ? "ligado" : "desligado"));
        }
        if (testButton != null) {
            testButton.setText(localTest ? "Parar teste local" : "Testar microfone");
        }
        if (modeButton != null) {
            modeButton.setText(pushToTalk ? "Modo: segurar para falar" : "Modo: microfone aberto");
        }
        if (pttButton != null) {
            pttButton.setVisibility(pushToTalk ? View.VISIBLE : View.GONE);
        }
        if (levelBar != null) {
            levelBar.setProgress(micLevel);
        }
        if (micHintView != null) {
            micHintView.setText(hintText);
        }
        if (channelHintView != null) {
            final int mask = tab == TAB_PARTY ? 1 : 2;
            final String members = tab == TAB_PARTY ? partyStatus : guildStatus;
            channelHintView.setText((mask & granted) == 0
                    ? "Canal não autorizado. Entre em uma party ou guilda."
                    : members.isEmpty() ? "Nenhum outro jogador conectado." : members);
        }
        if (hintView != null) {
            String text;
            // The first matching reason wins. Example: when both deafened and micMuted hold, only
            // the deafened text is shown.
            if (!ready) {
                text = "Conecte a voz para conversar.";
            } else if (deafened) {
                text = "Áudio de voz silenciado.";
            } else if (localTest) {
                text = "Teste local: sua voz não é enviada.";
            } else if (granted == 0) {
                text = "Sem canal autorizado. Entre na mesma party ou guilda do outro jogador.";
            } else if (micPaused) {
                text = "Microfone pausado; você continua ouvindo.";
            } else if (targetChannel == 0) {
                text = "Somente ouvindo.";
            } else if ((targetChannel & granted) == 0) {
                text = "Canal selecionado não autorizado. Confira a aba Canais.";
            } else if (micMuted) {
                text = "Microfone silenciado; você continua ouvindo.";
            } else if (pushToTalk && !pttPressed) {
                text = "Segure o botão para falar.";
            } else {
                text = "Transmitindo para " + (targetChannel == 1 ? "grupo" : "guilda") + ".";
            }
            hintView.setText(text);
        }
        if (channelView != null) {
            final String target = targetChannel == 1 ? "Grupo" :
                    targetChannel == 2 ? "Guilda" : "Somente ouvir";
            channelView.setText("Canal: " + target + " • Enviados: " + sentPackets.get() +
                    " • Recebidos: " + receivedPackets.get());
        }
    }

    /**
     * Starts capture at once when RECORD_AUDIO is already granted. Otherwise it asks for the
     * permission.
     */
    public final void ensureMicPermission(final int action) {
        if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            beginCapture(action);
        } else {
            // The requested action is kept for when the permission result arrives under
            // AUDIO_PERMISSION_REQUEST. disconnect clears it.
            pendingMicAction = action;
            activity.requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO }, AUDIO_PERMISSION_REQUEST);
        }
    }

    /**
     * stopCapture first bumps micGeneration so any running capture thread ends. The new thread
     * then reads the updated generation.
     */
    public final void startCaptureThread() {
        stopCapture();
        // A thread is started only if there is something to capture for: a local test or a
        // transmittable state.
        if (!localTest && !canTransmit()) {
            return;
        }
        if (!voiceEnabled) {
            return;
        }
        final int generation = micGeneration.get();
        final Thread thread = new Thread(new VoiceAction(this, generation, 7),
                "MU-voice-mic");
        thread.start();
    }

    /**
     * Capture loop body for the thread started by startCaptureThread. It opens the microphone,
     * then reads, scales, encodes and routes 960-sample frames until its generation goes stale or
     * transmitting stops.
     */
    public static void runCapture(final AndroidVoice voice, final int generation) {
        // Serialize capture sessions so an old capture cannot overlap a fresh start.
        synchronized (voice.micLock) {
            // A thread that waited on the lock behind a newer start finds its generation stale and
            // exits without opening the device.
            if (generation != voice.micGeneration.get() || !voice.voiceEnabled) {
                return;
            }
            // Audio priority lowers the chance of missing reads under load.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
            AudioRecord microphone = null;
            AcousticEchoCanceler echo = null;
            NoiseSuppressor noise = null;
            try {
                final int capacity = AudioRecord.getMinBufferSize(48000,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                if (capacity <= 0) {
                    throw new IllegalStateException("Entrada de 48 kHz indisponível.");
                }
                microphone = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                        48000, AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, Math.max(capacity, 3840));
                if (microphone.getState() != AudioRecord.STATE_INITIALIZED) {
                    throw new IllegalStateException("Não foi possível abrir o microfone.");
                }
                // The session may have been invalidated while the microphone was
                // being opened; do not publish it or start reading then.
                if (generation != voice.micGeneration.get() || !voice.voiceEnabled) {
                    return;
                }
                voice.recorder = microphone;
                // Hardware echo cancelling and noise suppression are optional;
                // capture continues without them.
                try {
                    if (AcousticEchoCanceler.isAvailable()) {
                        echo = AcousticEchoCanceler.create(
                                microphone.getAudioSessionId());
                        if (echo != null) {
                            try {
                                echo.setEnabled(true);
                            } catch (RuntimeException ignored) {
                            }
                        }
                    }
                } catch (RuntimeException ignored) {
                    echo = null;
                }
                try {
                    if (NoiseSuppressor.isAvailable()) {
                        noise = NoiseSuppressor.create(
                                microphone.getAudioSessionId());
                        if (noise != null) {
                            try {
                                noise.setEnabled(true);
                            } catch (RuntimeException ignored) {
                            }
                        }
                    }
                } catch (RuntimeException ignored) {
                    noise = null;
                }
                // Last check before recording starts, after the effect setup.
                if (generation != voice.micGeneration.get() || !voice.voiceEnabled) {
                    return;
                }
                microphone.startRecording();
                // 960 samples at 48000 Hz is one 20 ms frame, the unit passed to encode.
                final short[] pcm = new short[960];
                int filled = 0;
                long lastData = SystemClock.elapsedRealtime();
                int frames = 0;
                // The loop also ends on its own when the mic is muted, paused, deafened or loses
                // its grant, because canTransmit then fails. Local test keeps it running
                // regardless.
                while (generation == voice.micGeneration.get() && voice.voiceEnabled &&
                        (voice.localTest || voice.canTransmit())) {
                    // Non-blocking reads fill the rest of the frame, so a partial read is
                    // completed by later iterations.
                    final int read = microphone.read(pcm, filled,
                            pcm.length - filled, AudioRecord.READ_NON_BLOCKING);
                    if (read == 0) {
                        // An idle device is polled every 4 ms. After 3 seconds without data, the
                        // thread throws so the error path can report it.
                        if (SystemClock.elapsedRealtime() - lastData > 3000L) {
                            throw new VoiceStateException("Microfone sem dados; reiniciando captura.");
                        }
                        SystemClock.sleep(4);
                        continue;
                    }
                    if (read == AudioRecord.ERROR_INVALID_OPERATION ||
                            read == AudioRecord.ERROR_DEAD_OBJECT) {
                        throw new VoiceStateException("Dispositivo de microfone interrompido (" + read + ").");
                    }
                    // Any other negative code is a generic read failure.
                    if (read < 0) {
                        throw new IllegalStateException("A captura do microfone foi interrompida (" + read + ").");
                    }
                    lastData = SystemClock.elapsedRealtime();
                    filled += read;
                    // Only a full 960-sample frame goes on to scaling and encoding.
                    if (filled != pcm.length) {
                        continue;
                    }
                    // frames only increases, so this posts once, after 250 frames, which is about
                    // 5 seconds of capture.
                    if (++frames == 250) {
                        voice.mainHandler.post(new VoiceAction(voice, generation, 0));
                    }
                    int peak = 0;
                    for (int i = 0; i < pcm.length; ++i) {
                        // Gain is applied in place before the peak is measured. Example: a sample
                        // of 20000 at gain 50 becomes 10000.
                        pcm[i] = (short) (pcm[i] * voice.micGain / 100);
                        peak = Math.max(peak, Math.abs(pcm[i]));
                    }
                    voice.micLevel = peak;
                    final byte[] compressed = encode(pcm);
                    if (compressed == null) {
                        throw new IllegalStateException("Falha ao codificar áudio Opus.");
                    }
                    // A newer session may have replaced this one while encoding.
                    // Never deliver an old frame to the active microphone path.
                    if (generation != voice.micGeneration.get() || !voice.voiceEnabled) {
                        return;
                    }
                    if (voice.localTest) {
                        // Test frames use stream id 0. When the queue is full the oldest packet is
                        // dropped so the newest one fits.
                        final ByteChunk packet = new ByteChunk(0, compressed);
                        if (!voice.packetQueue.offer(packet)) {
                            voice.packetQueue.poll();
                            voice.packetQueue.offer(packet);
                        }
                    } else if (voice.canTransmit()) {
                        final VoiceSession session = voice.connection;
                        // sentPackets counts only frames the session accepted.
                        if (session != null && session.enqueueFrame(compressed)) {
                            voice.sentPackets.incrementAndGet();
                        }
                    }
                    // Start the next frame from an empty buffer.
                    filled = 0;
                }
            } catch (Exception e) {
                // Failures from a stale generation are dropped. Only the current capture session
                // reports one to the main thread, with code 0.
                if (generation == voice.micGeneration.get()) {
                    voice.mainHandler.post(new VoiceErrorTask(voice, generation, e, 0));
                }
            } finally {
                // Effects are released before the microphone, and each release failure is ignored
                // so the remaining cleanup still runs.
                if (echo != null) {
                    try {
                        echo.release();
                    } catch (RuntimeException ignored) {
                    }
                }
                if (noise != null) {
                    try {
                        noise.release();
                    } catch (RuntimeException ignored) {
                    }
                }
                if (microphone != null) {
                    try {
                        microphone.stop();
                    } catch (RuntimeException ignored) {
                    }
                    try {
                        microphone.release();
                    } catch (RuntimeException ignored) {
                    }
                    // A newer capture may already have published its own recorder, so the field is
                    // cleared only if it still points at this one.
                    if (voice.recorder == microphone) {
                        voice.recorder = null;
                    }
                }
            }
        }
    }

    /**
     * Does not wait for the capture thread, which notices the change at its next generation check
     * and then releases the device itself.
     */
    public final void stopCapture() {
        // Invalidate the running capture session.
        micGeneration.incrementAndGet();
        micLevel = 0;
    }

    /**
     * Only one playback thread runs at a time. A live thread is reused rather than replaced.
     */
    public final void startPlayback() {
        if (playThread != null && playThread.isAlive()) {
            return;
        }
        final int generation = playGeneration.get();
        final Thread thread = new Thread(new VoiceAction(this, generation, 6),
                "MU-voice-play");
        playThread = thread;
        thread.start();
    }

    /**
     * Playback loop: it drains packetQueue, keeps a short queue of decoded frames per stream id,
     * mixes one frame per stream per pass with volume and clamping, and writes 20 ms blocks to the
     * AudioTrack.
     */
    public static void runPlayback(final AndroidVoice voice, final int generation) {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
        AudioTrack output = null;
        try {
            final int minimum = AudioTrack.getMinBufferSize(48000,
                    AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
            if (minimum <= 0) {
                throw new IllegalStateException("Saída de 48 kHz indisponível.");
            }
            output = new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_GAME)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build())
                    .setAudioFormat(new AudioFormat.Builder()
                            .setSampleRate(48000)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .build())
                    .setBufferSizeInBytes(Math.max(minimum, 3840))
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .build();
            if (output.getState() != AudioTrack.STATE_INITIALIZED) {
                throw new IllegalStateException("Não foi possível abrir a saída de voz.");
            }
            output.play();

            // Keyed by stream id and capped at 32 streams. Each holder queues decoded frames and
            // records when it last received one.
            final HashMap<Integer, QueueHolder> streams = new HashMap<>();
            final short[] frame = new short[960];
            int lastFlags = voice.stateFlags;
            long playbackStartedAt = SystemClock.elapsedRealtime();
            boolean retriesReset = false;
            // The loop ends when stopPlayback bumps the generation, or when neither a connection
            // nor a local test remains.
            while (generation == voice.playGeneration.get() && (voice.isConnected() || voice.localTest)) {
                // Any change in listen mask, test or deafen state discards buffered audio, so
                // sound from the old state is not played.
                if (lastFlags != voice.stateFlags) {
                    streams.clear();
                    lastFlags = voice.stateFlags;
                }

                ByteChunk packet;
                while ((packet = voice.packetQueue.poll()) != null) {
                    // A muted stream is not decoded into the mixer, so remote voice cannot
                    // reappear when deafen is disabled only after the packet was buffered.
                    if (voice.deafened || (voice.localTest && packet.id != 0)) {
                        continue;
                    }
                    final short[] decoded = decode(packet.id, packet.data);
                    if (decoded == null) {
                        continue;
                    }
                    QueueHolder holder = streams.get(packet.id);
                    if (holder == null) {
                        // New streams beyond 32 are ignored until an existing one expires.
                        if (streams.size() >= 32) {
                            continue;
                        }
                        holder = new QueueHolder();
                        streams.put(packet.id, holder);
                    }
                    // A backlog of 10 frames (200 ms) is dropped entirely, so latency stays
                    // bounded at the cost of a short gap.
                    if (holder.queue.size() >= 10) {
                        holder.queue.clear();
                    }
                    holder.queue.add(decoded);
                    holder.timestamp = SystemClock.elapsedRealtime();
                }

                java.util.Arrays.fill(frame, (short) 0);
                // Samples are summed in int so the mix can exceed the short range before clamping.
                final int[] mixed = new int[960];
                for (final Iterator<QueueHolder> iterator = streams.values().iterator(); iterator.hasNext();) {
                    final QueueHolder holder = iterator.next();
                    // A stream silent for more than 3 seconds is removed, which frees a slot under
                    // the 32-stream cap.
                    if (SystemClock.elapsedRealtime() - holder.timestamp > 3000L) {
                        iterator.remove();
                        continue;
                    }
                    final short[] samples = holder.queue.pollFirst();
                    if (samples != null && !voice.deafened) {
                        for (int i = 0; i < frame.length; ++i) {
                            mixed[i] += samples[i];
                        }
                    }
                }
                for (int i = 0; i < frame.length; ++i) {
                    // Volume scales the sum, then the result is clamped. Example: 20000 + 20000 at
                    // volume 100 gives 40000, which clamps to 32767.
                    frame[i] = (short) Math.max(Short.MIN_VALUE,
                            Math.min(Short.MAX_VALUE, mixed[i] * voice.volume / 100));
                }

                // Fires once per playback thread, after 30 seconds of running, with the
                // RESET_PLAYBACK_RETRIES code.
                if (!retriesReset && SystemClock.elapsedRealtime() - playbackStartedAt > 30000L) {
                    retriesReset = true;
                    voice.mainHandler.post(new VoiceAction(voice, generation, RESET_PLAYBACK_RETRIES));
                }

                int offset = 0;
                long lastWrite = SystemClock.elapsedRealtime();
                // Non-blocking writes continue until the whole frame is consumed or playback is
                // stopped.
                while (offset < frame.length && generation == voice.playGeneration.get()) {
                    final int written = output.write(frame, offset, frame.length - offset,
                            AudioTrack.WRITE_NON_BLOCKING);
                    if (written == 0) {
                        // If the output accepts nothing for 3 seconds the thread throws, mirroring
                        // the capture side's no-data check.
                        if (SystemClock.elapsedRealtime() - lastWrite > 3000L) {
                            throw new VoiceStateException("Saída sem consumir áudio.");
                        }
                        SystemClock.sleep(4);
                    } else if (written == AudioTrack.ERROR_INVALID_OPERATION ||
                            written == AudioTrack.ERROR_DEAD_OBJECT) {
                        throw new VoiceStateException("Dispositivo de saída interrompido (" + written + ").");
                    } else if (written < 0) {
                        throw new IllegalStateException("Saída de áudio interrompida (" + written + ").");
                    } else {
                        offset += written;
                        lastWrite = SystemClock.elapsedRealtime();
                    }
                }
            }
        } catch (Exception e) {
            // Playback errors are posted with code 1 and the thread's generation.
            voice.mainHandler.post(new VoiceErrorTask(voice, generation, e, 1));
        } finally {
            if (output != null) {
                try {
                    output.stop();
                } catch (Exception ignored) {
                }
                output.release();
            }
            // stopPlayback may already have cleared this field, and a newer thread may have
            // replaced it. Only this thread's own reference is cleared.
            if (voice.playThread == Thread.currentThread()) {
                voice.playThread = null;
            }
        }
    }

    /**
     * Bumping the generation stops the running thread at its next check. Clearing playThread at
     * once lets startPlayback launch a new thread without waiting for the old one.
     */
    public final void stopPlayback() {
        playGeneration.incrementAndGet();
        packetQueue.clear();
        playThread = null;
    }

    /**
     * Writes the same keys the constructor reads. apply() commits asynchronously.
     */
    public final void savePreferences() {
        activity.getSharedPreferences("voice", Context.MODE_PRIVATE)
                .edit()
                .putInt("volume", volume)
                .putInt("mic", micGain)
                .putBoolean("ptt", pushToTalk)
                .apply();
    }

    /**
     * Ends any connection or attempt and resets the voice state. The epoch is bumped first so
     * pending tasks from the old attempt see the change.
     */
    public final void disconnect(final String reason) {
        connectionEpoch++;
        connecting = false;
        resumeMicAction = 0;
        pendingMicAction = 0;
        joinRequested.set(false);
        final VoiceSession previous = connection;
        // The field is nulled before close(), so other threads reading connection stop using the
        // old session.
        connection = null;
        if (previous != null) {
            previous.close();
        }
        // Both audio threads are stopped through their generation counters; neither is joined
        // here.
        localTest = false;
        pttPressed = false;
        stopCapture();
        stopPlayback();
        guildStatus = "";
        partyStatus = "";
        statusText = reason;
        refreshViews();
        // These counters are reset after refreshViews, which does not read them.
        playbackRetries = 0;
        captureRetries = 0;
        speaking = false;
    }

    public final boolean isConnected() {
        final VoiceSession session = connection;
        return session != null && session.authenticated;
    }

    /**
     * Copies the bytes before posting, so the caller may reuse its array once this returns.
     */
    public static void acceptBootstrap(byte[] config) {
        final AndroidVoice voice = instance;
        if (voice != null) {
            final byte[] copy = config.clone();
            voice.mainHandler.post(new VoiceSender(voice, copy, 0));
        }
    }

    /**
     * Native codec hooks: decode keeps per-stream state by id, encode turns one 960-sample frame
     * into bytes or returns null, and resetCodec runs before each new connect attempt.
     */
    private static native short[] decode(int streamId, byte[] encoded);
    private static native byte[] encode(short[] pcm);
    private static native void resetCodec();

    /**
     * May be called from any thread; the panel work itself is posted to the main thread.
     */
    public static void showPanel() {
        final AndroidVoice voice = instance;
        if (voice != null) {
            voice.mainHandler.post(new VoiceUiTask(voice, 7));
        }
    }

    /** Updates the in-game state and returns 1 once when a voice join was requested. */
    public static int tick(boolean inGame) {
        final AndroidVoice voice = instance;
        if (voice == null) {
            return 0;
        }
        // Leaving the game posts code 5 to the main thread; entering only updates the flag.
        if (voice.inGame != inGame) {
            voice.inGame = inGame;
            if (!inGame) {
                voice.mainHandler.post(new VoiceUiTask(voice, 5));
            }
        }
        // While not in game the && short-circuits, so a pending join request is kept until the
        // next in-game tick.
        return inGame && voice.joinRequested.getAndSet(false) ? 1 : 0;
    }
}
