package app.voice;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obvotro.client.AndroidVoice;

/**
 * Click actions chosen by kind, created as view callbacks. Kind 7 builds the panel, and the
 * default closes it.
 */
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
                final AndroidVoice v = this.voice;
                // Kind 1: when micEnabled is set, permission is requested with code 1. Otherwise
                // it is set and capture stops.
                if (v.micEnabled) {
                    v.ensureMicPermission(1);
                } else {
                    v.micEnabled = true;
                    v.stopCapture();
                    v.updateTransmitState();
                    v.refreshViews();
                }
                break;
            }

            case 2: {
                final AndroidVoice v = this.voice;
                // Kind 2: deafening stops capture. Undeafening restarts it only if transmitting is
                // allowed.
                v.deafened = !v.deafened;
                v.updateTransmitState();
                if (v.deafened) {
                    v.stopCapture();
                } else if (v.canTransmit()) {
                    v.startCaptureThread();
                }
                v.refreshViews();
                break;
            }

            case 3: {
                final AndroidVoice v = this.voice;
                v.pushToTalk = !v.pushToTalk;
                // Kind 3: pttPressed is cleared so switching modes cannot leave transmission
                // latched. Capture restarts under the new mode, and the choice is saved.
                v.pttPressed = false;
                v.updateTransmitState();
                v.stopCapture();
                if (v.canTransmit()) {
                    v.startCaptureThread();
                }
                v.savePreferences();
                v.refreshViews();
                break;
            }

            case 4: {
                final AndroidVoice v = this.voice;
                // Kind 4: leaving local test stops playback unless connected. Entering it requests
                // permission with code 2.
                if (v.localTest) {
                    v.localTest = false;
                    v.stopCapture();
                    v.updateTransmitState();
                    if (v.canTransmit()) {
                        v.startCaptureThread();
                    }
                    if (!v.isConnected()) {
                        v.stopPlayback();
                    }
                } else {
                    v.ensureMicPermission(2);
                }
                v.refreshViews();
                break;
            }

            case 5: {
                final AndroidVoice v = this.voice;
                v.disconnect("Voz encerrada ao sair do personagem");
                if (v.panel != null) {
                    v.panel.dismiss();
                }
                break;
            }

            case 6: {
                final AndroidVoice v = this.voice;
                // Kind 6: both retry counters are reset, so recovery gets three fresh attempts.
                if (v.voiceEnabled) {
                    v.micPaused = false;
                    v.errorCount = 0;
                    v.pendingSpeakCount = 0;
                    v.hintText = "Use fones para evitar retorno.";
                    v.updateTransmitState();
                    if (v.isConnected() || v.localTest) {
                        v.startPlayback();
                    }
                    if (!v.micEnabled) {
                        v.ensureMicPermission(1);
                    }
                    v.refreshViews();
                }
                break;
            }

            case 7: {
                final AndroidVoice v = this.voice;
                // Kind 7 opens the panel only in game and never stacks a second dialog.
                if (!v.inGame) return;
                if (v.panel != null && v.panel.isShowing()) return;

                v.panel = new Dialog(v.activity);
                // 1 is Window.FEATURE_NO_TITLE. Later, setOrientation(1) means vertical, -2 is
                // WRAP_CONTENT and -1 is MATCH_PARENT.
                v.panel.requestWindowFeature(1);

                final LinearLayout root = new LinearLayout(v.activity);
                root.setOrientation(1);
                root.setPadding(v.dp(12f), v.dp(8f), v.dp(12f), v.dp(12f));
                root.setBackground(v.createButtonBackground(Color.rgb(26, 29, 34)));

                final LinearLayout bar = new LinearLayout(v.activity);
                final TextView title = v.createTextView("CHAT DE VOZ", 18);
                title.setTypeface(null, Typeface.BOLD);
                bar.addView(title, new LinearLayout.LayoutParams(0, -2, 1f));
                bar.addView(v.createButton("Fechar", new VoiceUiTask(v, 8)),
                        new LinearLayout.LayoutParams(v.dp(90f), -2));
                root.addView(bar);

                final LinearLayout tabs = new LinearLayout(v.activity);
                final String[] names = {"Geral", "Grupo", "Guilda", "Canais"};
                for (int i = 0; i < 4; i++) {
                    tabs.addView(v.createButton(names[i], new VoiceAction(v, i, 9)),
                            new LinearLayout.LayoutParams(0, -2, 1f));
                }
                root.addView(tabs);

                final ScrollView scroll = new ScrollView(v.activity);
                v.contentLayout = new LinearLayout(v.activity);
                v.contentLayout.setOrientation(1);
                scroll.setFillViewport(true);
                scroll.addView(v.contentLayout);
                root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1f));

                v.statusView = v.createTextView(v.statusText, 13);
                root.addView(v.statusView);
                v.panel.setContentView(root);
                v.panel.setOnDismissListener(new VoiceDismissListener(v));
                v.panel.show();

                // Window size is set after show, at 88% of the display, e.g. 1080 px wide gives
                // 950 px.
                final Window w = v.panel.getWindow();
                if (w != null) {
                    w.setBackgroundDrawableResource(android.R.color.transparent);
                    w.setLayout((int) (v.activity.getResources().getDisplayMetrics().widthPixels * 0.88f),
                            (int) (v.activity.getResources().getDisplayMetrics().heightPixels * 0.88f));
                    w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                }

                v.rebuildPanel();
                // Removing first keeps at most one pending listener callback.
                v.mainHandler.removeCallbacks(v.listener);
                v.mainHandler.post(v.listener);
                break;
            }

            default:
                // Used by the panel's Close button, so panel was set by kind 7.
                this.voice.panel.dismiss();
        }
    }
}
