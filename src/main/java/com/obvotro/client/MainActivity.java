package com.obvotro.client;

import app.voice.CrashHandler;
import app.voice.DisplayCutoutHelper;
import app.voice.InputEditorActionListener;
import app.voice.InputTextWatcher;
import app.voice.LayoutChangeListener;
import app.voice.MainPollRunnable;
import app.voice.ShowInputRunnable;
import app.voice.WindowCompat;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.libsdl.app.SDLActivity;

// Activity principal: herda o SDLActivity e acrescenta o campo de
// entrada de texto nativo, a voz e o diagnóstico de memória.
public class MainActivity extends SDLActivity {

    // Referência estática usada pelas chamadas vindas do nativo.
    public static MainActivity instance;

    // Token de geração da entrada de texto: hideTextInput() o incrementa,
    // e um pedido de abertura enfileirado com o token antigo é descartado.
    // Inteiro atômico porque é usado fora da thread de UI.
    public static final AtomicInteger inputRequestId = new AtomicInteger();

    public EditText inputField;
    // Enquanto true, as trocas de texto programáticas (limpeza ao fechar)
    // não devem virar "digitação" para o jogo.
    public boolean suppressInputEvents;

    public int renderWidth, renderHeight;

    // Primeiro plano, conforme onPause/onResume; gravado na sessao.txt.
    public boolean activityVisible;

    // Último aviso de memória recebido por onTrimMemory, gravado na
    // sessao.txt. Vazio se o Android não avisou.
    public String memoryWarning = "";

    // Diagnóstico de memória periódico, disparado pelo handler.
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final MainPollRunnable logMemoryRunnable = new MainPollRunnable(this, 0);
    // O PSS é caro de ler: só é recalculado a cada 5 chamadas.
    public int memoryCheckCounter;
    public String memoryReport = "";

    // Pastas para os arquivos de diagnóstico, em ordem de preferência.
    public static final String[] diagnosticDirs = {
        "/mnt/shared/Pictures/MU",
        "/storage/emulated/0/Documents/MU",
        "/storage/emulated/0/Download/MU",
        "/sdcard/Pictures/MU",
        "/storage/emulated/0/Pictures/MU",
    };

    public final String memoryReport() {
        // The counter goes up on every call, but PSS is only read on calls 0, 5, 10 and so on. The
        // other calls return the cached text. The first call always reads it.
        if (memoryCheckCounter++ % 5 == 0) {
            try {
                Debug.MemoryInfo info = new Debug.MemoryInfo();
                Debug.getMemoryInfo(info);
                String graphics = info.getMemoryStat("summary.graphics");
                // getTotalPss and the graphics stat are in KB, so >> 10 gives MB. If parseLong or
                // the stat read throws, the previous cached report is kept.
                memoryReport = "memoria total do processo (PSS): "
                        + (info.getTotalPss() >> 10) + " MB"
                        + (graphics != null ? " (graficos "
                        + (Long.parseLong(graphics) >> 10) + " MB)" : "") + "\n";
            } catch (Exception ignored) {
            }
        }
        return memoryReport;
    }

    // Data e hora atuais no formato usado nos arquivos de diagnóstico.
    public static String timestamp() {
        // A new formatter is built on each call because SimpleDateFormat is not thread-safe.
        // Locale.US keeps the digits ASCII in the files.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                .format(new Date());
    }

    // Grava em sessao.txt o estado atual (primeiro plano/segundo plano),
    // a memória e o último aviso. A escrita vai primeiro para um arquivo
    // temporário, que depois substitui o anterior.
    public final void saveSessionRecord() {
        try {
            ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            if (am != null) am.getMemoryInfo(mi);
            // The >> 20 shifts turn bytes into MB. If the ActivityManager is null, mi stays at its
            // defaults, so free and total memory show as 0 MB.
            String report = (activityVisible ? "aberto" : "segundo plano")
                    + "  " + timestamp() + "\n"
                    + "memoria do jogo: " + (Debug.getNativeHeapAllocatedSize() >> 20) + " MB\n"
                    + memoryReport()
                    + "memoria livre no aparelho: " + (mi.availMem >> 20) + " MB de "
                    + (mi.totalMem >> 20) + " MB"
                    + (mi.lowMemory ? "  (APARELHO COM POUCA MEMORIA)" : "") + "\n"
                    + (memoryWarning.isEmpty()
                    ? "" : "aviso de memoria do Android: " + memoryWarning + "\n");
            File tmp = new File(getFilesDir(), "sessao.txt.tmp");
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                out.write(report.getBytes("UTF-8"));
            }
            // renameTo pode falhar se o destino já existe: apaga e tenta de novo.
            File dest = new File(getFilesDir(), "sessao.txt");
            // The temp file is written completely before it replaces sessao.txt. A crash mid-write
            // therefore never leaves a truncated record.
            if (!tmp.renameTo(dest)) {
                dest.delete();
                tmp.renameTo(dest);
            }
        } catch (Exception ignored) {
            // o diagnóstico não pode atrapalhar o jogo
        }
    }

    @Override
    public final void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Only the most recent warning is kept. Each call overwrites the previous one.
        memoryWarning = timestamp() + " nivel " + level;
        saveSessionRecord();
    }

    @Override
    public final String[] getLibraries() {
        // libSDL3.so e libmain.so
        return new String[]{"SDL3", "main"};
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // The crash handler is installed before super.onCreate, so exceptions thrown during SDL
        // setup already reach it.
        instance = this;

        // Diagnóstico: captura crashes Java não tratados; o handler
        // anterior é entregue ao CrashHandler.
        final Thread.UncaughtExceptionHandler priorHandler =
                Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(
                new CrashHandler(this, priorHandler));

        super.onCreate(savedInstanceState);

        // Voice is created after super.onCreate. Code that reads AndroidVoice.instance earlier
        // sees null.
        AndroidVoice.instance = new AndroidVoice(this);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Android 9+: ajusta o modo de recorte da tela (notch).
        if (Build.VERSION.SDK_INT >= 28) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            DisplayCutoutHelper.setCutoutNever(lp);
            getWindow().setAttributes(lp);
        }

        // Esconder as barras (navegação e status).
        hideSystemBars();

        // Debug: permissão de escrita para gravar logs nas pastas externas.
        if (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
            // Only debuggable builds on API 28 or lower ask for this permission. If it is denied,
            // writeToStorage falls back to the app's own folders. Request code 1 is not handled in
            // onRequestPermissionsResult, which only acts on
            // AndroidVoice.AUDIO_PERMISSION_REQUEST.
            if (Build.VERSION.SDK_INT <= 28 &&
                    checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            }
        }

        // mLayout é o RelativeLayout criado pela SDLActivity onde mora
        // o SDLSurface.
        if (mLayout != null) {
            inputField = new EditText(this);
            inputField.setSingleLine(true);
            inputField.setHint("Digite sua mensagem...");
            inputField.setHintTextColor(Color.rgb(150, 150, 150));
            inputField.setTextColor(Color.rgb(20, 20, 20));
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(Color.argb(225, 244, 244, 246));
            bg.setCornerRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
                    getResources().getDisplayMetrics()));
            inputField.setBackground(bg);
            inputField.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            inputField.setGravity(Gravity.CENTER_VERTICAL);
            int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14,
                    getResources().getDisplayMetrics());
            inputField.setPadding(pad, pad / 2, pad, pad / 2);
            // Botão "concluído" no teclado, sem a tela cheia de edição.
            inputField.setImeOptions(EditorInfo.IME_ACTION_DONE
                    | EditorInfo.IME_FLAG_NO_EXTRACT_UI
                    | EditorInfo.IME_FLAG_NO_FULLSCREEN);
            // The field starts hidden. closeTextInput and the touch and key dispatchers only act
            // on it while it is VISIBLE.
            inputField.setVisibility(View.GONE);

            inputField.addTextChangedListener(new InputTextWatcher(this));

            inputField.setOnEditorActionListener(new InputEditorActionListener(this));

            RelativeLayout.LayoutParams lp =
                    new RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
            // The field is anchored top-left. layoutInputField then places it with width and
            // margins.
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            // It is added after the surface, so it is drawn above it in the RelativeLayout.
            mLayout.addView(inputField, lp);

            // Layout is recomputed on every global layout pass, for example when the keyboard
            // opens or closes.
            mLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                    new LayoutChangeListener(this));

            // Render limitado a 1080 no lado menor, mantendo a proporção
            // da tela. O toque chega em coords da surface e é convertido
            // no dispatchTouchEvent abaixo.
            if (mSurface != null) {
                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
                int longSide = Math.max(metrics.widthPixels, metrics.heightPixels);
                int shortSide = Math.min(metrics.widthPixels, metrics.heightPixels);
                // If the metrics are zero, renderWidth stays 0 and dispatchTouchEvent skips
                // coordinate conversion.
                if (longSide > 0 && shortSide > 0) {
                    int shortRender = 1080;
                    int longRender;
                    if (shortSide > 1080) {
                        // For example, a 3200x1440 screen gives round(1080 / 1440 * 3200) = 2400,
                        // so it renders at 2400x1080. Screens with a short side of 1080 or less
                        // render at native size.
                        longRender = Math.round(1080.0F / shortSide * longSide);
                    } else {
                        shortRender = shortSide;
                        longRender = longSide;
                    }
                    // renderWidth is always the long side and renderHeight the short side, so the
                    // surface is assumed to be landscape.
                    renderWidth = longRender;
                    renderHeight = shortRender;
                    mSurface.getHolder().setFixedSize(longRender, shortRender);
                    Log.i("MuFx", "render " + longRender + "x"
                            + shortRender + " (tela " + longSide + "x" + shortSide + ")");
                }
            }
        }

        // Remove o listener de área de transferência do SDL.
        try {
            ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            // The instanceof test guards the cast. Nothing is removed if SDL's handler is of
            // another type.
            if (cm != null && SDLActivity.mClipboardHandler instanceof ClipboardManager.OnPrimaryClipChangedListener) {
                cm.removePrimaryClipChangedListener(
                        (ClipboardManager.OnPrimaryClipChangedListener) SDLActivity.mClipboardHandler);
            }
        } catch (Exception ignored) {
        }

        // Cada execução fica marcada no java_start.txt.
        writeToStorage(this, "java_start.txt", timestamp()
                + "  Activity aberta  Android " + Build.VERSION.RELEASE
                + " (API " + Build.VERSION.SDK_INT + ")"
                + "  ABIs=" + TextUtils.join(",", Build.SUPPORTED_ABIS)
                + "  " + Build.MANUFACTURER + " " + Build.MODEL + "\n", false);
    }

    // Grava o texto na primeira pasta de diagnosticDirs que funcionar; por
    // fim tenta as pastas do próprio app.
    public static void writeToStorage(MainActivity activity, String fileName,
                                      String text, boolean append) {
        // The fixed folders are tried first, then the external app folder, then internal storage.
        // Writing stops at the first folder that succeeds. If every folder fails, the text is
        // dropped silently.
        ArrayList<File> dirs = new ArrayList<File>();
        for (String path : diagnosticDirs) dirs.add(new File(path));
        File external = activity.getExternalFilesDir(null);
        if (external != null) dirs.add(external);
        dirs.add(activity.getFilesDir());
        for (File dir : dirs) {
            try {
                if (!dir.exists() && !dir.mkdirs()) continue;
                // With append false, the file is truncated. java_start.txt then holds only the
                // latest launch line.
                try (FileOutputStream out = new FileOutputStream(new File(dir, fileName), append)) {
                    out.write(text.getBytes("UTF-8"));
                }
                return;
            } catch (Exception ignored) {
                // esta pasta falhou: tenta a próxima
            }
        }
    }

    public final void hideSystemBars() {
        // Tela cheia com modo imersivo "sticky": as barras reaparecem
        // temporariamente ao deslizar a partir da borda.
        Window w = getWindow();
        w.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN |
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);

        View decor = w.getDecorView();
        decor.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        // Android 11+: esconde as barras também pelo WindowInsetsController.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                WindowCompat.disableDecorFit(w);
                WindowInsetsController wic = w.getInsetsController();
                if (wic != null) {
                    wic.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                    WindowCompat.setSystemBarsSwipeBehavior(wic);
                }
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        AndroidVoice voice = AndroidVoice.instance;
        if (voice != null) {
            voice.voiceEnabled = true;
            // resumeMicAction is consumed once. It is cleared before use, so a later resume does
            // not start capture again.
            int action = voice.resumeMicAction;
            voice.resumeMicAction = 0;
            if (action != 0 && voice.inGame) voice.beginCapture(action);
            else if (voice.speaking && voice.inGame && voice.isConnected()) {
                // voltando ao jogo com o mic ligado antes da pausa, a
                // captura retoma sozinha.
                voice.micPaused = false;
                voice.updateTransmitState();
                if (voice.canTransmit()) voice.startCaptureThread();
                voice.hintText = "Microfone retomado ao voltar ao jogo.";
            }
            // speaking is set in onPause and cleared here on every resume, whichever branch ran.
            voice.speaking = false;
            if (voice.isConnected()) voice.startPlayback();
            voice.refreshViews();
        }
        hideSystemBars();
        this.activityVisible = true;
        saveSessionRecord();
        // Removing first keeps a single pending poll if onResume runs twice. The first poll comes
        // 3 s after resume.
        this.handler.removeCallbacks(this.logMemoryRunnable);
        this.handler.postDelayed(this.logMemoryRunnable, 3000);
    }

    @Override
    public final void onDestroy() {
        AndroidVoice voice = AndroidVoice.instance;
        // The static reference is cleared before teardown, so later native or static calls see
        // null instead of a dying voice object.
        AndroidVoice.instance = null;
        if (voice != null) {
            voice.disconnect("Voz encerrada");
            voice.mainHandler.removeCallbacks(voice.refreshLoop);
            Dialog dialog = voice.panel;
            if (dialog != null) {
                dialog.dismiss();
            }
        }
        this.handler.removeCallbacks(this.logMemoryRunnable);
        // Saída normal: a sessão não fica registrada como aberta.
        if (isFinishing()) {
            new File(getFilesDir(), "sessao.txt").delete();
        }
        super.onDestroy();
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        // Com o diálogo da voz aberto, a perda de foco não é repassada ao SDL.
        if (!hasFocus) {
            AndroidVoice voice = AndroidVoice.instance;
            if (voice != null) {
                Dialog dialog = voice.panel;
                // Returning early also skips hideSystemBars. The bars are hidden again once focus
                // comes back.
                if (dialog != null && dialog.isShowing()) {
                    return;
                }
            }
        }
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) hideSystemBars();
    }

    @Override
    public final void onPause() {
        // Em segundo plano o microfone pausa e a recepção continua; a
        // captura só retoma no onResume se estava ativa.
        AndroidVoice voice = AndroidVoice.instance;
        if (voice != null) {
            // This records whether the mic was free to send before the pause: not listen-only, not
            // already paused, not push-to-talk, and connected. onResume uses it to restart
            // capture.
            voice.speaking = !voice.micMuted && !voice.micPaused
                    && !voice.pttPressed && voice.isConnected();
            voice.voiceEnabled = false;
            voice.micPaused = true;
            voice.pttPressed = false;
            voice.localTest = false;
            voice.stopCapture();
            voice.updateTransmitState();
            // Audio is only released when disconnected. A live connection keeps reception running
            // in the background.
            if (!voice.isConnected()) voice.stopPlayback();
            voice.hintText = "Microfone pausado; recepção mantida. Use Retomar microfone.";
            voice.refreshViews();
        }
        this.activityVisible = false;
        this.handler.removeCallbacks(this.logMemoryRunnable);
        saveSessionRecord();
        super.onPause();
    }

    @Override
    public final boolean dispatchTouchEvent(MotionEvent event) {
        // When renderWidth is 0, no fixed size was set and touches pass through untouched.
        if (renderWidth > 0 && mSurface != null) {
            int surfaceWidth = mSurface.getWidth();
            int surfaceHeight = mSurface.getHeight();
            if (surfaceWidth > 0 && surfaceHeight > 0
                    && (surfaceWidth != renderWidth || surfaceHeight != renderHeight)) {
                // toque na faixa do campo de texto segue o caminho normal,
                // sem conversão de coordenadas.
                int[] inFieldLoc = new int[2];
                if (inputField != null && inputField.getVisibility() == View.VISIBLE) {
                    inputField.getLocationInWindow(inFieldLoc);
                    // Only Y is compared, so the whole horizontal strip of the field counts as a
                    // field touch.
                    if (event.getY() >= inFieldLoc[1]
                            && event.getY() <= inFieldLoc[1] + inputField.getHeight()) {
                        return super.dispatchTouchEvent(event);
                    }
                }
                // render reduzido: converte as coords da janela para as
                // do framebuffer (translada até a surface e escala).
                int[] loc = new int[2];
                mSurface.getLocationInWindow(loc);
                Matrix m = new Matrix();
                // The event is translated to surface coordinates first, then scaled. For example,
                // a 3200x1440 surface with a 2400x1080 render gives a scale of 0.75, so a touch at
                // (1600, 720) becomes (1200, 540).
                m.setTranslate(-loc[0], -loc[1]);
                m.postScale((float) renderWidth / surfaceWidth,
                        (float) renderHeight / surfaceHeight);
                // The copy is transformed so the original event is left as it was. The copy is
                // recycled once SDL has handled it.
                MotionEvent scaled = MotionEvent.obtain(event);
                scaled.transform(m);
                mSurface.onTouch(mSurface, scaled);
                scaled.recycle();
                // The event is consumed here, so other views never see scaled touches.
                return true;
            }
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode,
                                                 String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Resposta ao pedido de permissão do microfone.
        if (requestCode == AndroidVoice.AUDIO_PERMISSION_REQUEST) {
            AndroidVoice voice = AndroidVoice.instance;
            if (voice != null) {
                // The pending action is consumed once, whether permission was granted or not.
                int action = voice.pendingMicAction;
                voice.pendingMicAction = 0;
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && voice.inGame) {
                    // fora do primeiro plano, a ação fica para o onResume.
                    if (voice.voiceEnabled) voice.beginCapture(action);
                    else voice.resumeMicAction = action;
                } else {
                    voice.micMuted = true;
                    voice.pttPressed = false;
                    voice.stopCapture();
                    voice.updateTransmitState();
                    voice.hintText = "Microfone não liberado. Você pode continuar somente ouvindo.";
                    voice.refreshViews();
                }
            }
        }
    }

    // ---- Entrada de texto nativa ----

    // Chamado pelo nativo; o campo é aberto na thread de UI.
    public static void showTextInput(String prefill, boolean password, int maxLen) {
        // The token is read on the calling thread before posting. A hideTextInput call after this
        // point makes this request stale.
        final int requestId = inputRequestId.get();
        final MainActivity activity = instance;
        if (activity == null) return;
        activity.runOnUiThread(new ShowInputRunnable(requestId, activity, prefill, password, maxLen));
    }

    public static void hideTextInput() {
        // invalida todo pedido de abertura anterior mesmo antes da
        // runnable de ocultação ter rodado na thread de UI
        inputRequestId.incrementAndGet();
        final MainActivity activity = instance;
        if (activity == null) return;
        activity.runOnUiThread(new MainPollRunnable(activity, 1));
    }

    // Fecha o campo aberto: esconde o teclado, limpa o texto sem avisar
    // o jogo, devolve o foco à surface e informa o fechamento ao nativo.
    public static void closeTextInput(final MainActivity activity) {
        if (activity.inputField == null
                || activity.inputField.getVisibility() != View.VISIBLE) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(activity.inputField.getWindowToken(), 0);
        }
        // The flag is true only around setText, so clearing the field is not reported as typing.
        activity.suppressInputEvents = true;
        activity.inputField.setText("");
        activity.suppressInputEvents = false;
        activity.inputField.setVisibility(View.GONE);
        if (mSurface != null) {
            mSurface.requestFocus();
        }
        activity.hideSystemBars();
        // The native side is told last, after the field is hidden and the surface has focus.
        nativeInputClosed();
    }

    public final void layoutInputField() {
        if (inputField == null || mLayout == null) return;
        int dx = mLayout.getWidth();
        int dy = mLayout.getHeight();
        if (dx <= 0 || dy <= 0) return;
        float density = getResources().getDisplayMetrics().density;
        Rect usable = new Rect();
        mLayout.getWindowVisibleDisplayFrame(usable);
        int[] rootLoc = new int[2];
        mLayout.getLocationInWindow(rootLoc);
        // base da área visível (acima do teclado) relativa ao mLayout
        int kbBottom = usable.bottom - rootLoc[1];
        int fieldH = inputField.getHeight() > 0
                ? inputField.getHeight() : (int) (48 * density); // wrap_content
        int top;
        // A visible bottom at 85% of the height or more is taken to mean the keyboard is hidden.
        // For example, with dy = 1000 and kbBottom 900, top = 220. With kbBottom 500 at density 3,
        // top = 500 - 144 - 30 = 326.
        if (kbBottom >= dy * 0.85f) {
            // teclado escondido: posição fixa proporcional à altura
            top = (int) (dy * 0.22f);
        } else {
            // teclado aberto: o campo fica logo acima dele
            top = kbBottom - fieldH - (int) (10 * density);
        }
        // The field is never placed closer than 8 dp to the top edge.
        top = Math.max((int) (8 * density), top);
        int w = (int) (dx * 0.8f);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) inputField.getLayoutParams();
        // Nothing changes when the values already match. Calling setLayoutParams would trigger
        // another global layout and call this method again.
        if (lp.width == w && lp.leftMargin == (dx - w) / 2 && lp.topMargin == top) return;
        lp.width = w;
        lp.leftMargin = (dx - w) / 2;
        lp.topMargin = top;
        inputField.setLayoutParams(lp);
    }

    public static native void nativeGuildLogoResult(String pixels);
    public static native void nativeInputClosed();
    public static native void nativeInputEnter();
    public static native void nativeInputText(String text);

    // Enter (ou Enter do teclado numérico) com o campo aberto envia o
    // texto ao jogo.
    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        if (inputField != null && inputField.getVisibility() == View.VISIBLE) {
            if (event.getAction() == KeyEvent.ACTION_UP
                    && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                    || event.getKeyCode() == KeyEvent.KEYCODE_NUMPAD_ENTER)) {
                nativeInputText(inputField.getText().toString());
                nativeInputEnter();
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    // ---- leitura do logo de guilda ----

    private static final int REQUEST_GUILD_LOGO = 1149;

    // Formato "RGBA:" seguido de 8x8 pixels em hex (RRGGBBAA).
    public static String bitmapToRgba(Bitmap bitmap) {
        // The capacity of 517 is the 5 characters of "RGBA:" plus 64 pixels times 8 hex
        // characters.
        StringBuilder sb = new StringBuilder(517).append("RGBA:");
        for (int y = 0; y < 8; y++) for (int x = 0; x < 8; x++) {
            int c = bitmap.getPixel(x, y);
            // getPixel returns ARGB. Alpha is moved to the end to give RRGGBBAA.
            sb.append(String.format(Locale.US, "%02X%02X%02X%02X",
                    (c >>> 16) & 0xFF, (c >>> 8) & 0xFF, c & 0xFF, (c >>> 24) & 0xFF));
        }
        return sb.toString();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other request codes are ignored and no native call is made.
        if (requestCode != REQUEST_GUILD_LOGO) return;
        String result = "";
        if (resultCode == RESULT_OK && data != null && data.getData() != null) {
            try {
                Uri uri = data.getData();
                // primeiro só as dimensões, para escolher a amostragem
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inJustDecodeBounds = true;
                try (InputStream in = getContentResolver().openInputStream(uri)) {
                    BitmapFactory.decodeStream(in, null, opts);
                }
                int sample = 1;
                while (Math.max(opts.outWidth, opts.outHeight) / sample > 1024) sample *= 2;
                BitmapFactory.Options decodeOpts = new BitmapFactory.Options();
                decodeOpts.inSampleSize = sample;
                Bitmap bitmap;
                try (InputStream in = getContentResolver().openInputStream(uri)) {
                    bitmap = BitmapFactory.decodeStream(in, null, decodeOpts);
                }
                // A null or empty decode leaves result empty.
                if (bitmap != null && bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
                    // recorte central quadrado + reduções pela metade até
                    // 16 px e, por fim, 8x8
                    int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
                    // The offsets center the square crop on the longer axis.
                    Bitmap square = Bitmap.createBitmap(bitmap,
                            (bitmap.getWidth() - side) / 2,
                            (bitmap.getHeight() - side) / 2, side, side);
                    Bitmap current = square;
                    // Halving with filtering averages pixels step by step instead of skipping
                    // them. For example, 1000 px becomes 500, 250, 125, 62, 31 and then 16,
                    // because the Math.max floors 31 / 2 = 15 to 16.
                    while (current.getWidth() > 16) {
                        Bitmap half = Bitmap.createScaledBitmap(current,
                                Math.max(16, current.getWidth() / 2),
                                Math.max(16, current.getHeight() / 2), true);
                        // Intermediate copies are recycled, but square is kept because it is still
                        // referenced below.
                        if (current != square) current.recycle();
                        current = half;
                    }
                    Bitmap eight = Bitmap.createScaledBitmap(current, 8, 8, true);
                    if (current != square) current.recycle();
                    String pixels = bitmapToRgba(eight);
                    if (eight != square) eight.recycle();
                    // createBitmap can return the source object itself, so square is only recycled
                    // when it is a separate bitmap.
                    if (square != bitmap) square.recycle();
                    bitmap.recycle();
                    result = pixels;
                }
            } catch (Exception ignored) {
                // result fica vazio
            }
        }
        // The native side is always called for this request code. It gets an empty string on
        // cancel, missing data or any failure.
        nativeGuildLogoResult(result);
    }

}
