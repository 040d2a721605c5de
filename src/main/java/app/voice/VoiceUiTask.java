/*
 * Handlers for the voice panel's buttons, chosen by kind and run against one voice object. Kinds 0
 * to 6 toggle the connection, microphone, deafen, push-to-talk and local test, end voice when
 * leaving the character, and resume audio. Each of these updates transmit state and starts or
 * stops capture to match. Kind 7 builds and shows the panel dialog and starts its refresh loop,
 * and any other kind dismisses it.
 */
package app.voice;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obvotro.client.AndroidVoice;

public final class VoiceUiTask implements Runnable {
    public final int kind;
    public final AndroidVoice voice;

    public VoiceUiTask(AndroidVoice voice, int kind) {
        this.kind = kind;
        this.voice = voice;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                AndroidVoice.toggleConnectionNow(this.voice);
                break;

            case 1: {
                // Kind 1: when micMuted is set, permission is requested with code 1. Otherwise
                // it is set and capture stops.
                if (voice.micMuted) {
                    voice.ensureMicPermission(1);
                } else {
                    voice.micMuted = true;
                    voice.stopCapture();
                    voice.updateTransmitState();
                    voice.refreshViews();
                }
                break;
            }

            case 2: {
                // Deafening also stops capture; undeafening restarts capture only if transmitting
                // is allowed.
                voice.deafened = !voice.deafened;
                voice.updateTransmitState();
                if (voice.deafened) {
                    voice.stopCapture();
                } else if (voice.canTransmit()) {
                    voice.startCaptureThread();
                }
                voice.refreshViews();
                break;
            }

            case 3: {
                // Switching mode clears any held push-to-talk press and restarts capture so it
                // runs under the new mode, and the choice is saved.
                voice.pushToTalk = !voice.pushToTalk;
                voice.pttPressed = false;
                voice.updateTransmitState();
                voice.stopCapture();
                if (voice.canTransmit()) {
                    voice.startCaptureThread();
                }
                voice.savePreferences();
                voice.refreshViews();
                break;
            }

            case 4: {
                // Leaving local test restores normal capture and stops playback when no connection
                // needs it; entering local test goes through the permission request with code 2.
                if (voice.localTest) {
                    voice.localTest = false;
                    voice.stopCapture();
                    voice.updateTransmitState();
                    if (voice.canTransmit()) {
                        voice.startCaptureThread();
                    }
                    if (!voice.isConnected()) {
                        voice.stopPlayback();
                    }
                } else {
                    voice.ensureMicPermission(2);
                }
                voice.refreshViews();
                break;
            }

            case 5: {
                // Disconnect first, then close the panel if one was built.
                voice.disconnect("Voz encerrada ao sair do personagem");
                if (voice.panel != null) {
                    voice.panel.dismiss();
                }
                break;
            }

            case 6: {
                // Resume clears the pause and both retry counters, which may have hit the
                // three-retry limit, then restarts playback and, unless muted, capture through
                // permission code 1.
                if (voice.voiceEnabled) {
                    voice.micPaused = false;
                    voice.playbackRetries = 0;
                    voice.captureRetries = 0;
                    voice.hintText = "Use fones para evitar retorno.";
                    voice.updateTransmitState();
                    if (voice.isConnected() || voice.localTest) {
                        voice.startPlayback();
                    }
                    if (!voice.micMuted) {
                        voice.ensureMicPermission(1);
                    }
                    voice.refreshViews();
                }
                break;
            }

            case 7: {
                // The panel is built only while in game and never twice; an open dialog is left as
                // it is.
                if (!voice.inGame) return;
                if (voice.panel != null && voice.panel.isShowing()) return;

                voice.panel = new Dialog(voice.activity);
                voice.panel.requestWindowFeature(Window.FEATURE_NO_TITLE);

                final LinearLayout root = new LinearLayout(voice.activity);
                root.setOrientation(LinearLayout.VERTICAL);
                root.setPadding(voice.dp(12f), voice.dp(8f), voice.dp(12f), voice.dp(12f));
                root.setBackground(voice.createButtonBackground(Color.rgb(26, 29, 34)));

                final LinearLayout bar = new LinearLayout(voice.activity);
                final TextView title = voice.createTextView("CHAT DE VOZ", 18);
                title.setTypeface(null, Typeface.BOLD);
                bar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                // Fechar dismisses the dialog through this class's default kind, here 8.
                bar.addView(voice.createButton("Fechar", new VoiceUiTask(voice, 8)),
                        new LinearLayout.LayoutParams(voice.dp(90f), ViewGroup.LayoutParams.WRAP_CONTENT));
                root.addView(bar);

                final LinearLayout tabs = new LinearLayout(voice.activity);
                final String[] names = {"Geral", "Grupo", "Guilda", "Canais"};
                for (int i = 0; i < 4; i++) {
                    // Each tab posts VoiceAction kind 9 with its index 0 to 3, which sets the tab
                    // and rebuilds the content.
                    tabs.addView(voice.createButton(names[i], new VoiceAction(voice, i, 9)),
                            new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                }
                root.addView(tabs);

                final ScrollView scroll = new ScrollView(voice.activity);
                // contentLayout and statusView are replaced on each build, so rebuildPanel and the
                // refresh loop write into the newest dialog.
                voice.contentLayout = new LinearLayout(voice.activity);
                voice.contentLayout.setOrientation(LinearLayout.VERTICAL);
                scroll.setFillViewport(true);
                scroll.addView(voice.contentLayout);
                root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

                voice.statusView = voice.createTextView(voice.statusText, 13);
                root.addView(voice.statusView);
                voice.panel.setContentView(root);
                voice.panel.setOnDismissListener(new VoiceDismissListener(voice));
                voice.panel.show();

                final Window w = voice.panel.getWindow();
                if (w != null) {
                    w.setBackgroundDrawableResource(android.R.color.transparent);
                    // The window takes 88% of each display dimension; 1080 x 2400 px gives 950 x
                    // 2112.
                    w.setLayout((int) (voice.activity.getResources().getDisplayMetrics().widthPixels * 0.88f),
                            (int) (voice.activity.getResources().getDisplayMetrics().heightPixels * 0.88f));
                    w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                }

                voice.rebuildPanel();
                // Removing first keeps at most one pending refresh.
                voice.mainHandler.removeCallbacks(voice.refreshLoop);
                voice.mainHandler.post(voice.refreshLoop);
                break;
            }

            default:
                // Reached from the panel's Fechar button, which exists only after kind 7 has built
                // the panel.
                this.voice.panel.dismiss();
        }
    }
}
