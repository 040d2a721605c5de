/*
 * Robolectric tests that build MainActivity through open() and check what it passes to the game,
 * which the tests read back from log messages under the tag jogo, each formatted as a call name, a
 * colon and its arguments. They cover fullscreen flags with render scaling of touches, the text
 * input field and its open and close races, guild logo import as RGBA hex, and the session, start
 * and crash diagnostic files. Every test removes the start and crash files from the diagnostic
 * folders afterwards, so one test's files cannot satisfy another's assertions.
 */
package com.obvotro.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Kept on the instance so a test can drive later lifecycle steps (pause, stop, destroy) on the
     * same activity that open() created.
     */
    ActivityController<MainActivity> controller;

    MainActivity open() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /** O que o stand-in do jogo recebeu, em ordem. */
    static List<String> game() {
        List<String> calls = new ArrayList<>();
        // Log order is call order, so tests can compare whole lists or pick a call by index.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("jogo")) calls.add(item.msg);
        return calls;
    }

    /** Os arquivos de diagnóstico que writeToStorage gravou, nas pastas reais desta máquina também. */
    static File written(MainActivity activity, String name) {
        for (String dir : MainActivity.diagnosticDirs) {
            // Searches the fixed diagnostic folders first, then the external files dir; if neither
            // holds the file it still returns the path in the internal files dir, and the
            // following read fails there.
            if (new File(dir, name).isFile()) return new File(dir, name);
        }
        File external = new File(activity.getExternalFilesDir(null), name);
        return external.isFile() ? external : new File(activity.getFilesDir(), name);
    }

    @After
    public void removeWritten() {
        removeDiagnostics();
    }

    static void removeDiagnostics() {
        for (String dir : MainActivity.diagnosticDirs) {
            // Only the fixed diagnostic folders are cleaned; copies in the activity's own dirs
            // belong to the test's app sandbox.
            new File(dir, "java_start.txt").delete();
            new File(dir, "java_crash.txt").delete();
        }
    }

    @Test
    public void telaCheiaComRenderLimitadoEToquesConvertidos() {
        // Qualifiers must be set before open() so the activity is created with that screen: 800dp
        // x 360dp at xxxhdpi (4x) is 3200x1440 px.
        RuntimeEnvironment.setQualifiers("w800dp-h360dp-land-xxxhdpi");
        MainActivity activity = open();
        int flags = activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // The render size stays 2400x1080 rather than the 3200x1440 screen, so touches are scaled
        // by 2400/3200 = 0.75: 1600,720 arrives as 1200,540.
        assertEquals(2400, activity.renderWidth);
        assertEquals(1080, activity.renderHeight);
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1600, 720, 0));
        assertEquals(List.of("onNativeTouch: 0 1200 540"), game());

        // A faixa do campo de texto aberto não é convertida.
        MainActivity.showTextInput("", false, 0);
        // Runs whatever the main looper has pending before the field's position is read, so at
        // holds its laid-out place.
        shadowOf(Looper.getMainLooper()).idle();
        int[] at = new int[2];
        activity.inputField.getLocationInWindow(at);
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 3000, at[1] + 1, 0));
        // Index 1 is the second call, after the scaled touch above; x 3000 would be past the 2400
        // render width if it were scaled.
        assertEquals("onNativeTouch: 0 3000 " + (at[1] + 1), game().get(1));
    }

    @Test
    public void telaDe1080NaoEscala() {
        // At xxhdpi (3x) the same screen is 2400x1080 px, equal to the render size, so touch
        // coordinates pass through unchanged.
        RuntimeEnvironment.setQualifiers("w800dp-h360dp-land-xxhdpi");
        MainActivity activity = open();
        assertEquals(2400, activity.renderWidth);
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1600, 720, 0));
        assertEquals(List.of("onNativeTouch: 0 1600 720"), game());
    }

    @Test
    public void entradaDeTextoChegaAoJogo() {
        MainActivity activity = open();
        MainActivity.showTextInput("abc", false, 10);
        assertEquals(View.VISIBLE, activity.inputField.getVisibility());
        assertEquals("abc", activity.inputField.getText().toString());
        assertEquals("Digite sua mensagem...", activity.inputField.getHint().toString());
        // The third argument of showTextInput becomes a LengthFilter at index 0.
        assertEquals(10, ((InputFilter.LengthFilter) activity.inputField.getFilters()[0]).getMax());
        // Opening the field with prefilled text sends nothing to the game.
        assertTrue(game().isEmpty());

        activity.inputField.append("d");
        activity.inputField.onEditorAction(EditorInfo.IME_ACTION_DONE);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        MainActivity.hideTextInput();
        assertEquals(View.GONE, activity.inputField.getVisibility());
        // The append sends the text once; the editor DONE action and the Enter key-up each send
        // the current text followed by an enter, and hiding sends the closed call, six calls in
        // all.
        assertEquals(List.of("nativeInputText: abcd", "nativeInputText: abcd", "nativeInputEnter: ",
                "nativeInputText: abcd", "nativeInputEnter: ", "nativeInputClosed: "), game());

        MainActivity.showTextInput("", true, 0);
        assertEquals("Digite a senha...", activity.inputField.getHint().toString());
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, activity.inputField.getInputType());
        // This password call passes a length of 0 and expects no filters at all.
        assertEquals(0, activity.inputField.getFilters().length);
    }

    @Test
    public void pedidoDeAberturaAntigoEDescartado() throws Exception {
        MainActivity activity = open();
        // The open request comes from another thread and runs only when the main looper idles,
        // which here is after the hide below.
        Thread game = new Thread(() -> MainActivity.showTextInput("velho", false, 0));
        game.start();
        game.join();
        MainActivity.hideTextInput();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, activity.inputField.getVisibility());
        // The stale open must neither show the field nor send anything to the game.
        assertTrue(game().isEmpty());
    }

    @Test
    public void logoDeGuildaVaiAoJogoEmRgba() throws Exception {
        MainActivity activity = open();
        // 60x40: o quadrado central (x 10..50) tem vermelho em cima e azul embaixo; as bordas verdes
        // ficam de fora.
        BufferedImage image = new BufferedImage(60, 40, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.GREEN);
        g.fillRect(0, 0, 60, 40);
        g.setColor(Color.RED);
        g.fillRect(10, 0, 40, 20);
        g.setColor(Color.BLUE);
        g.fillRect(10, 20, 40, 20);
        File png = new File(activity.getCacheDir(), "logo.png");
        ImageIO.write(image, "png", png);

        // Request code 1149 with OK sends the pixels; CANCELED sends an empty result; code 7 is
        // ignored, which is why only two calls arrive.
        activity.onActivityResult(1149, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        activity.onActivityResult(1149, Activity.RESULT_CANCELED, null);
        activity.onActivityResult(7, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        List<String> calls = game();
        assertEquals(2, calls.size());
        String rgba = calls.get(0).substring("nativeGuildLogoResult: ".length());
        // 5 chars of "RGBA:" plus 8 hex digits for each of 64 pixels, that is an 8x8 image from
        // the 40x40 centre.
        assertEquals(rgba, 5 + 64 * 8, rgba.length());
        assertTrue(rgba, rgba.startsWith("RGBA:FF0000FF"));
        assertTrue(rgba.endsWith("0000FFFF"));
        // Steps through each 8-digit pixel after the prefix; no green border pixel may survive the
        // crop.
        for (int i = 5; i < rgba.length(); i += 8) assertNotEquals("00FF00FF", rgba.substring(i, i + 8));
        assertEquals("nativeGuildLogoResult: ", calls.get(1));
    }

    @Test
    public void diagnosticoDaSessaoEDosErros() throws Exception {
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> passedOn = new ArrayList<>();
        // Installed before open() so the activity's crash handler wraps this one and, as the
        // assertion below shows, passes the exception on.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.add(e));
        try {
            MainActivity activity = open();
            assertTrue(new String(Files.readAllBytes(written(activity, "java_start.txt").toPath()), StandardCharsets.UTF_8)
                    .contains("Activity aberta  Android"));
            File sessao = new File(activity.getFilesDir(), "sessao.txt");
            assertTrue(read(sessao).startsWith("aberto"));
            sessao.delete();
            // The session file, deleted above, is rewritten within 3 seconds of looper time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            assertTrue(read(sessao).startsWith("aberto"));

            // 15 is passed as a raw trim level; the session file must record it as " nivel 15".
            activity.onTrimMemory(15);
            controller.pause();
            assertTrue(read(sessao).startsWith("segundo plano"));
            assertTrue(read(sessao).contains("aviso de memoria do Android: "));
            assertTrue(read(sessao).contains(" nivel 15"));

            RuntimeException crash = new RuntimeException("falha de teste");
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            assertEquals(List.of(crash), passedOn);
            assertTrue(read(written(activity, "java_crash.txt")).contains("falha de teste"));

            activity.finish();
            // After finishing and destroying, the session file is removed.
            controller.stop().destroy();
            assertFalse(sessao.exists());
        } finally {
            // Restores the JVM-wide handler so the wrapper does not leak into later tests.
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
