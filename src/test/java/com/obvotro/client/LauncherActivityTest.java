/*
 * Runs the launcher against a local UpdateServer stub and, in some tests, a MediaFire stub, and
 * checks which game files it downloads, keeps and deletes, the state it leaves in
 * launcher_state.json, and the messages and dialogs it shows. Tests build the site folder with
 * publish(), then serve() writes the manifest and points the launcher at it through update_dev.txt
 * in the app's files directory. APK tests first use hostReadsApk() so the Robolectric package
 * manager knows the archive and the installed app's signatures. Most checks poll Start.runUntil
 * for the background update and use idle() for the main looper.
 */
package com.obvotro.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import app.voice.ApkLinkResolver;
import app.voice.LauncherUpdater;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import stubs.MediaFire;
import stubs.Start;
import stubs.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    HttpServer server;
    /**
     * site is the folder the stub server publishes; files is the app's files directory that the
     * launcher updates.
     */
    File site, files;
    /**
     * Manifest entries that publish() collects and serve() writes out, so every file published
     * before serve() goes into the same manifest.
     */
    JSONArray arquivos = new JSONArray();
    ActivityController<LauncherActivity> controller;

    @Before
    public void device() throws Exception {
        files = RuntimeEnvironment.getApplication().getFilesDir();
        site = tmp.newFolder();
        // Registers storage for the device, so free-space checks see a known state unless a test
        // registers its own stats.
        Start.registerStorage();
    }

    MediaFire mediafire;

    @After
    public void stopServer() throws Exception {
        if (server != null) server.stop(0);
        if (mediafire != null) mediafire.close();
        // Restores Range support on the static server stub, because one test turns it off.
        UpdateServer.ranges = true;
    }

    /** Publica um arquivo no servidor; sha1 null usa o hash certo. */
    void publish(String path, String content, String sha1) throws Exception {
        // The manifest size is the UTF-8 byte count, so it matches what the server sends.
        byte[] data = content.getBytes(StandardCharsets.UTF_8);
        write(new File(site, path), content);
        arquivos.put(new JSONObject().put("caminho", path).put("tamanho", data.length)
                .put("sha1", sha1 != null ? sha1 : hex(MessageDigest.getInstance("SHA-1").digest(data))));
    }

    /** Sobe o servidor com o manifesto; update_dev.txt aponta o launcher para ele. */
    void serve(JSONObject manifest) throws Exception {
        // Also fixes versao to "2", which the launcher then records in its state file.
        write(new File(site, "manifest.json"), manifest.put("versao", "2").put("arquivos", arquivos).toString());
        // Port 0 lets the server bind any free port, and the port it got is read back when writing
        // update_dev.txt.
        server = UpdateServer.start(site, 0);
        write(new File(files, "update_dev.txt"), "http://localhost:" + server.getAddress().getPort() + "/manifest.json");
    }

    static void write(File file, String content) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        // Two lowercase hex digits per byte, so a byte of -1 becomes "ff" and a SHA-1 digest
        // becomes 40 characters.
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    static String sha256(File file) throws Exception {
        return hex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file.toPath())));
    }

    /**
     * O host lê o APK que o launcher vai baixar: pacote e versão pelo parser do Android; a assinatura
     * v1 pelo JDK, porque o Robolectric não lê assinaturas de APK. O app instalado tem a mesma chave.
     */
    File hostReadsApk(String name) throws Exception {
        // The APK fixtures are read from target/apk and copied into the site so the stub server
        // can serve them.
        File apk = new File("target/apk", name);
        Files.copy(apk.toPath(), new File(site, name).toPath());
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        PackageInfo info = pm.getPackageArchiveInfo(apk.getPath(), 0);
        try (JarFile jar = new JarFile(apk)) {
            JarEntry manifest = jar.getJarEntry("AndroidManifest.xml");
            // JarEntry.getCertificates returns certificates only after the entry has been read to
            // its end, so the manifest is read fully first.
            jar.getInputStream(manifest).readAllBytes();
            info.signatures = new Signature[]{new Signature(manifest.getCertificates()[0].getEncoded())};
        }
        // The installed app is given the same signature, so the update passes the same-key check
        // unless a test changes it.
        shadowOf(pm).getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).signatures = info.signatures;
        // Registers the parsed info under apk_update/app-<first 16 hex characters of the
        // SHA-256>.apk, the path where the test expects the launcher to store the download.
        shadowOf(pm).setPackageArchiveInfo(new File(files, "apk_update/app-" + sha256(apk).substring(0, 16) + ".apk").getPath(), info);
        return apk;
    }

    /**
     * Builds the manifest "apk" entry with the real size and SHA-256, so an unchanged download
     * checks out.
     */
    static JSONObject apkEntry(File apk, int versionCode) throws Exception {
        return new JSONObject().put("versionCode", versionCode).put("tamanho", apk.length())
                .put("sha256", sha256(apk)).put("caminho", apk.getName());
    }

    /**
     * Counts requests for exactly this path; a request with a Range is logged as "path bytes=N-"
     * and does not match.
     */
    static int requested(String path) {
        int count = 0;
        for (String request : UpdateServer.requests) if (request.equals(path)) count++;
        return count;
    }

    LauncherActivity open() {
        controller = Robolectric.buildActivity(LauncherActivity.class).setup();
        return controller.get();
    }

    static boolean shows(LauncherActivity launcher, View view, String text) throws Exception {
        // Polls for up to 40 s until the view is visible and the message starts with the given
        // text.
        return Start.runUntil(() -> view.getVisibility() == View.VISIBLE
                && launcher.messageText.getText().toString().startsWith(text), 40000);
    }

    static void idle(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static View gear(LauncherActivity launcher) {
        // The settings gear is the second child of the root layout's first child.
        return ((ViewGroup) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void abreAtualizaEChegaAoJogo() throws Exception {
        // Serves the stubs/update fixture on port 8765 and does not use update_dev.txt.
        server = UpdateServer.start(new File("stubs/update"), 8765);
        LauncherActivity launcher = open();
        assertTrue(Start.runUntil(launcher::isFinishing, 30000));
        assertEquals("Atualização completa.", launcher.leftLabel.getText().toString());
        assertEquals(View.VISIBLE, launcher.loadingText.getVisibility());
        assertTrue(new File(launcher.getFilesDir(), "Data/jogo.mpk").isFile());
        assertEquals(MainActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void baixaSoOQueFaltaEApagaOQueSaiu() throws Exception {
        publish("Data/a.mpk", "AAA", null);
        publish("Data/b.mpk", "BBB", null);
        serve(new JSONObject());
        // a.mpk already matches the manifest, and its old timestamp shows afterwards whether it
        // was rewritten.
        write(new File(files, "Data/a.mpk"), "AAA");
        new File(files, "Data/a.mpk").setLastModified(1_000_000_000_000L);
        write(new File(files, "Data/velho.mpk"), "V");
        // velho.mpk is in the previous state but not in the new manifest, so it has to be deleted.
        write(new File(files, "launcher_state.json"), "{\"arquivos\":{\"Data/velho.mpk\":{\"tamanho\":1}}}");

        LauncherActivity launcher = open();
        assertTrue(Start.runUntil(() -> launcher.readyToProceed, 30000));
        assertEquals("Atualização completa.", launcher.leftLabel.getText().toString());
        assertEquals(1.0f, launcher.progressBar.progress, 0f);
        assertEquals("BBB", read(new File(files, "Data/b.mpk")));
        assertEquals(1_000_000_000_000L, new File(files, "Data/a.mpk").lastModified());
        assertFalse(new File(files, "Data/velho.mpk").exists());
        JSONObject state = new JSONObject(read(new File(files, "launcher_state.json")));
        // The new state holds only the two manifest files, is marked complete, and records the
        // manifest version.
        assertEquals(2, state.getJSONObject("arquivos").length());
        assertTrue(state.getBoolean("completo"));
        assertEquals("2", state.getString("versao"));
    }

    @Test
    public void arquivoCorrompidoTerminaNoPainelDeErro() throws Exception {
        // A wrong SHA-1 fails the download; the file is not kept, and since no install is complete
        // "play anyway" stays hidden.
        publish("Data/b.mpk", "BBB", "0000000000000000000000000000000000000000");
        serve(new JSONObject());
        LauncherActivity launcher = open();
        assertTrue(shows(launcher, launcher.errorPanel, "Falha na atualização: arquivo corrompido: Data/b.mpk"));
        assertEquals(View.GONE, launcher.playAnywayButton.getVisibility());
        assertFalse(new File(files, "Data/b.mpk").exists());
    }

    @Test
    public void dadosMoveisPerguntaAntesDeBaixarMuito() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        // 21L << 20 is 22,020,096 bytes (21 MiB); on mobile data this asks before downloading, so
        // the placeholder hash never gets checked.
        arquivos.put(new JSONObject().put("caminho", "Data/grande.mpk").put("tamanho", 21L << 20).put("sha1", "00"));
        serve(new JSONObject());
        LauncherActivity launcher = open();
        assertTrue(Start.runUntil(() -> dialog() != null && dialog().isShowing(), 30000));
        assertEquals("Baixar usando dados móveis?", shadowOf(dialog()).getTitle().toString());
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(shows(launcher, launcher.errorPanel, "Atualização cancelada"));
    }

    @Test
    public void semEspacoNaoBaixa() throws Exception {
        // Reports very little free space for the files directory, so the check fails before any
        // download.
        ShadowStatFs.registerStats(files, 100, 10, 10);
        publish("Data/b.mpk", "BBB", null);
        serve(new JSONObject());
        LauncherActivity launcher = open();
        assertTrue(shows(launcher, launcher.errorPanel, "Espaço insuficiente: faltam "));
        assertFalse(new File(files, "Data/b.mpk").exists());
    }

    @Test
    public void lancaSoSemDialogoEEmPrimeiroPlano() throws Exception {
        publish("Data/b.mpk", "BBB", null);
        serve(new JSONObject());
        LauncherActivity launcher = open();
        // While paused the launcher becomes ready but does not start the game.
        controller.pause();
        assertTrue(Start.runUntil(() -> launcher.readyToProceed, 30000));
        idle(2000);
        assertFalse(launcher.isFinishing());
        // An open dialog also holds back the launch after resume.
        launcher.presentDialog(launcher.createDialogBuilder().setTitle("aberto"));
        controller.resume();
        idle(2000);
        assertFalse(launcher.isFinishing());
        dialog().dismiss();
        idle(0);
        // Once the dialog is dismissed the loading text shows, and the game starts within the next
        // 400 ms.
        assertEquals(View.VISIBLE, launcher.loadingText.getVisibility());
        idle(400);
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void semServidorJogaComAInstalacaoCompleta() throws Exception {
        // Port 1 on localhost refuses connections, which gives the "cannot connect" path.
        write(new File(files, "update_dev.txt"), "http://localhost:1/manifest.json");
        LauncherActivity launcher = open();
        // With no complete install there is nothing to fall back to, so only retry is offered.
        assertTrue(shows(launcher, launcher.errorPanel, "Não foi possível conectar ao servidor de atualização"));
        assertEquals(View.GONE, launcher.playAnywayButton.getVisibility());
        assertEquals(View.VISIBLE, launcher.retryButton.getVisibility());

        write(new File(files, "Data/jogo.mpk"), "M");
        // A game file plus a state marked complete lets the launcher start the game offline with
        // an explaining label.
        write(new File(files, "launcher_state.json"), "{\"completo\":true}");
        LauncherActivity second = open();
        assertTrue(Start.runUntil(second::isFinishing, 30000));
        assertEquals("Sem conexão com o servidor de atualização — usando o cliente instalado", second.leftLabel.getText().toString());

        // Sem nenhum manifesto configurado, um .mpk no aparelho basta.
        new File(files, "launcher_state.json").delete();
        new File(files, "update_dev.txt").delete();
        LauncherActivity third = open();
        assertTrue(shows(third, third.errorPanel, "Não foi possível conectar"));
        // Removing "manifestos" from the config leaves no source at all, and a retry then accepts
        // the .mpk already on the device.
        third.config.remove("manifestos");
        third.retryButton.performClick();
        assertTrue(Start.runUntil(third::isFinishing, 30000));
        assertEquals("Pronto para jogar", third.leftLabel.getText().toString());
    }

    @Test
    public void tentarDeNovoEJogarAssimMesmo() throws Exception {
        write(new File(files, "update_dev.txt"), "http://localhost:1/manifest.json");
        LauncherActivity launcher = open();
        assertTrue(shows(launcher, launcher.errorPanel, "Não foi possível conectar"));
        publish("Data/b.mpk", "BBB", null);
        serve(new JSONObject());
        // Retry re-reads update_dev.txt, which now points at the running server.
        launcher.retryButton.performClick();
        assertTrue(Start.runUntil(launcher::isFinishing, 30000));
        assertEquals("BBB", read(new File(files, "Data/b.mpk")));

        // Cancelada com a instalação completa: "Jogar assim mesmo" segue para o jogo.
        arquivos.put(new JSONObject().put("caminho", "Data/grande.mpk").put("tamanho", 21L << 20).put("sha1", "00"));
        // The manifest is rewritten without versao, and the 21 MiB file makes the next start ask
        // about mobile data.
        write(new File(site, "manifest.json"), new JSONObject().put("arquivos", arquivos).toString());
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        LauncherActivity second = open();
        assertTrue(Start.runUntil(() -> dialog() != null && dialog().isShowing(), 30000));
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(shows(second, second.errorPanel, "Atualização cancelada"));
        // After cancelling with a complete install, "play anyway" is offered and starts the game.
        assertEquals(View.VISIBLE, second.playAnywayButton.getVisibility());
        second.playAnywayButton.performClick();
        idle(400);
        assertTrue(second.isFinishing());
    }

    @Test
    public void menuRepararDadosMoveisELinks() throws Exception {
        publish("Data/b.mpk", "BBB", null);
        serve(new JSONObject());
        LauncherActivity launcher = open();
        // O menu aberto segura o lançamento enquanto a primeira verificação termina.
        gear(launcher).performClick();
        AlertDialog menu = dialog();
        // Menu item 1 shows the mobile-data setting; item 0 is the repair action.
        assertEquals("Baixar com dados móveis sem perguntar: NÃO", shadowOf(menu).getItems()[1].toString());
        assertTrue(Start.runUntil(() -> launcher.readyToProceed, 30000));

        // Dano com o mesmo tamanho e a mesma data: só o "Reparar" confere o conteúdo.
        File b = new File(files, "Data/b.mpk");
        long date = b.lastModified();
        // Same size and same timestamp hide the damage from the quick check, so only repair, which
        // reads the content, brings back "BBB".
        write(b, "XXX");
        b.setLastModified(date);
        shadowOf(menu).clickOnItem(0);
        assertTrue(Start.runUntil(launcher::isFinishing, 30000));
        assertEquals("BBB", read(b));

        LauncherActivity second = open();
        gear(second).performClick();
        shadowOf(dialog()).clickOnItem(1);
        assertTrue(second.getPrefs().getBoolean("dados_moveis", false));
        gear(second).performClick();
        assertEquals("Baixar com dados móveis sem perguntar: SIM", shadowOf(dialog()).getItems()[1].toString());
        assertEquals("Site", shadowOf(dialog()).getItems()[2].toString());
        // Item 6 of the menu opens a fixed link in the browser through ACTION_VIEW.
        shadowOf(dialog()).clickOnItem(6);
        Intent view = shadowOf(second).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://www.youtube.com/", view.getDataString());
    }

    @Test
    public void relatorioDeFechamentoNaProximaAbertura() throws Exception {
        StringBuilder log = new StringBuilder("[GLES] ruido\n[FrameProfile] primeiro\n[FrameProfile] ultimo\n\n");
        for (int i = 10; i < 70; i++) log.append("linha-").append(i).append(" ").append("x".repeat(150)).append('\n');
        // The crash marker at the end of mu_diag.txt makes the next start report that the game
        // closed.
        write(new File(files, "mu_diag.txt"), log + "==================== CRASH\nSIGSEGV\n");
        publish("Data/b.mpk", "BBB", null);
        serve(new JSONObject());
        LauncherActivity launcher = open();
        assertEquals("O jogo fechou sozinho", shadowOf(dialog()).getTitle().toString());
        assertTrue(Start.runUntil(() -> launcher.readyToProceed, 30000));
        idle(2000);
        // The report dialog holds back the launch even after the update is ready.
        assertFalse(launcher.isFinishing());
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle(0);
        String report = ((ClipboardManager) launcher.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(report.contains("Motivo: falha no jogo (crash)\n"));
        assertFalse(report.contains("[GLES]") || report.contains("primeiro") || report.contains("linha-24 "));
        assertTrue(report.contains("linha-25 ") && report.contains("linha-69 x"));
        // The last FrameProfile line is moved to just before the crash section.
        assertTrue(report.contains("x\n[FrameProfile] ultimo\n==================== CRASH\nSIGSEGV"));
        idle(400);
        assertTrue(launcher.isFinishing());

        // O mesmo mu_diag.txt não é mostrado de novo; uma sessão que ficou "aberto" é, e o corte é de 9000.
        ShadowAlertDialog.reset();
        open();
        // The same mu_diag.txt is not reported twice.
        assertNull(dialog());
        write(new File(files, "mu_diag.txt"), log.toString());
        // A session file still marked "aberto" and a Java crash file each give a report on their
        // own, with no crash marker in the log.
        write(new File(files, "sessao.txt"), "aberto  2026-01-01\n");
        write(new File(files, "java_crash.txt"), "y".repeat(20000));
        LauncherActivity third = open();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        Intent chooser = shadowOf(third).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String sent = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // The shared report is cut to exactly 9000 characters, though the Java error alone is
        // 20000.
        assertEquals(9000, sent.length());
        assertTrue(sent.contains("Motivo: erro na parte Java\n"));
        assertTrue(sent.contains("Última sessão: aberto  2026-01-01\n--- erro Java ---\nyyyy"));
        // Both files are deleted once reported, so they are not shown again.
        assertFalse(new File(files, "sessao.txt").exists() || new File(files, "java_crash.txt").exists());
    }

    @Test
    public void erroJavaDaTelaDoJogoNoRelatorio() throws Exception {
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Swallows the thread's uncaught exception so that only the handling set up by
        // MainActivity records it.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> { });
        try {
            Robolectric.buildActivity(MainActivity.class).setup().pause();
            Thread thread = new Thread(() -> { throw new IllegalStateException("falha na tela do jogo"); });
            thread.start();
            thread.join();
            serve(new JSONObject());
            LauncherActivity launcher = open();
            assertEquals("O jogo fechou sozinho", shadowOf(dialog()).getTitle().toString());
            dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
            idle(0);
            String report = ((ClipboardManager) launcher.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
            assertTrue(report.contains("Motivo: erro na parte Java\n"));
            assertTrue(report.contains("IllegalStateException: falha na tela do jogo"));
            ShadowAlertDialog.reset();
            open();
            assertNull(dialog());
        } finally {
            // Puts back the previous handler and removes the diagnostics files, so later tests
            // start clean.
            Thread.setDefaultUncaughtExceptionHandler(previous);
            MainActivityTest.removeDiagnostics();
        }
    }

    @Test
    public void reabreDepoisDaTrocaDoAplicativo() {
        Context app = RuntimeEnvironment.getApplication();
        Intent replaced = new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName());
        // A reopen marker 660,000 ms (11 minutes) old makes the package-replaced broadcast start
        // nothing.
        app.getSharedPreferences("launcher", 0).edit().putLong("apk_reabrir", System.currentTimeMillis() - 660_000L).apply();
        app.sendBroadcast(replaced);
        idle(0);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        app.getSharedPreferences("launcher", 0).edit().putLong("apk_reabrir", System.currentTimeMillis()).apply();
        app.sendBroadcast(replaced);
        idle(0);
        // A fresh marker reopens the launcher after the replacement and is then removed.
        assertEquals(LauncherActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        assertFalse(app.getSharedPreferences("launcher", 0).contains("apk_reabrir"));
    }

    @Test
    public void atualizaOAplicativoPeloManifesto() throws Exception {
        File apk = hostReadsApk("novo.apk");
        publish("Data/b.mpk", "BBB", null);
        serve(new JSONObject().put("apk", apkEntry(apk, 2)));
        UpdateServer.requests.clear();
        LauncherActivity launcher = open();
        // installSessionId becomes zero or more once the install session is created.
        assertTrue(Start.runUntil(() -> launcher.installSessionId >= 0, 30000));
        // Waits for the install thread to finish before checking its results.
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("mu-apk-install")) t.join();
        assertTrue(launcher.installing);
        assertTrue(launcher.getPrefs().contains("apk_reabrir"));
        // The app update is handled before the game files, so b.mpk has not been downloaded yet.
        assertFalse(new File(files, "Data/b.mpk").exists());

        // O Android devolve o resultado da sessão ao launcher (singleTop): primeiro pede confirmação.
        Intent pending = new Intent(launcher, LauncherActivity.class).setAction("com.obvotro.client.APK_INSTALL_RESULT")
                .putExtra(PackageInstaller.EXTRA_SESSION_ID, launcher.installSessionId)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, new Intent("android.content.pm.action.CONFIRM_INSTALL"));
        // The session result comes back as a new intent to the running launcher; pending user
        // action starts the system's confirmation screen.
        controller.newIntent(pending);
        assertEquals("Confirme a atualização na tela do Android", launcher.rightLabel.getText().toString());
        assertEquals("android.content.pm.action.CONFIRM_INSTALL", shadowOf(launcher).getNextStartedActivity().getAction());
        controller.pause().resume();

        // Depois a recusa na tela do Android.
        controller.newIntent(new Intent(pending).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_ABORTED));
        assertEquals("A nova versão do aplicativo não foi instalada: cancelada.", launcher.messageText.getText().toString());
        assertEquals(View.VISIBLE, launcher.playAnywayButton.getVisibility());

        // "Jogar assim mesmo" verifica de novo, sem a atualização do app.
        launcher.playAnywayButton.performClick();
        assertTrue(Start.runUntil(launcher::isFinishing, 30000));
        assertEquals("BBB", read(new File(files, "Data/b.mpk")));
        assertEquals(1, requested("/novo.apk"));
    }

    @Test
    public void apkRecusadoFicaLembradoAteReparar() throws Exception {
        File apk = hostReadsApk("outro.apk");
        write(new File(site, "apk.json"), apkEntry(apk, 3).toString());
        serve(new JSONObject());
        // apk_dev.txt points at a separate APK description, not at an entry in the game manifest.
        write(new File(files, "apk_dev.txt"), "http://localhost:" + server.getAddress().getPort() + "/apk.json");
        UpdateServer.requests.clear();
        LauncherActivity launcher = open();
        assertTrue(Start.runUntil(launcher::isFinishing, 30000));
        JSONObject refused = new JSONObject(read(new File(files, "launcher_state.json"))).getJSONObject("apk_recusados");
        // The refusal is stored under the APK's SHA-256 with the package name the parser reported.
        assertEquals("o APK publicado é de outro aplicativo (com.outro.app)", refused.getString(sha256(apk)));
        assertEquals(1, requested("/outro.apk"));

        LauncherActivity second = open();
        gear(second).performClick();
        assertTrue(Start.runUntil(() -> second.readyToProceed, 30000));
        // A refused APK is not downloaded again on the next start; only repair clears it, which
        // brings a second request.
        assertEquals(1, requested("/outro.apk"));
        shadowOf(dialog()).clickOnItem(0);
        assertTrue(Start.runUntil(second::isFinishing, 30000));
        assertEquals(2, requested("/outro.apk"));
    }

    @Test
    public void erroNoDownloadDoApkPerguntaSeTentaDeNovo() throws Exception {
        File apk = hostReadsApk("novo.apk");
        // Low free space is registered for the APK download folder only.
        ShadowStatFs.registerStats(new File(files, "apk_update"), 100, 10, 10);
        serve(new JSONObject().put("apk", apkEntry(apk, 2)));
        LauncherActivity launcher = open();
        assertTrue(Start.runUntil(() -> dialog() != null && dialog().isShowing(), 30000));
        assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("Não foi possível atualizar o aplicativo: espaço insuficiente: faltam "));
        AlertDialog first = dialog();
        // The positive button retries and produces a new dialog; the negative one skips the app
        // update and finishes the game update.
        first.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Start.runUntil(() -> dialog() != first && dialog().isShowing(), 30000));
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(Start.runUntil(launcher::isFinishing, 30000));
        assertEquals("Atualização completa.", launcher.leftLabel.getText().toString());
    }

    @Test
    public void soOLinkDoApkMostraOAviso() throws Exception {
        // An entry with only a URL, and no size or hash, only offers to open the link in the
        // browser.
        serve(new JSONObject().put("apk", new JSONObject().put("versionCode", 2).put("url", "https://www.example.com/app.apk")));
        LauncherActivity launcher = open();
        assertTrue(Start.runUntil(() -> dialog() != null && dialog().isShowing(), 30000));
        assertEquals("Nova versão do aplicativo", shadowOf(dialog()).getTitle().toString());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        Intent view = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://www.example.com/app.apk", view.getDataString());
    }

    @Test
    public void pastaDoMediaFireComoFonteOuComoBase() throws Exception {
        mediafire = new MediaFire();
        publish("Data/Jogo.mpk", "MMM", null);
        write(new File(site, "manifest.json"), new JSONObject().put("arquivos", arquivos).toString());
        // A shared MediaFire folder can itself be the manifest source.
        write(new File(files, "update_dev.txt"), mediafire.share(site));
        LauncherActivity launcher = open();
        assertTrue(Start.runUntil(launcher::isFinishing, 30000));
        assertEquals("MMM", read(new File(files, "Data/Jogo.mpk")));

        // Manifesto por HTTP com "base" numa pasta pública: os arquivos vêm do MediaFire.
        publish("Data/b.mpk", "BBB", null);
        // The "base" of an HTTP manifest can point at a MediaFire folder; the file then comes
        // through the stub's download host.
        serve(new JSONObject().put("base", mediafire.share(site)));
        UpdateServer.requests.clear();
        assertTrue(Start.runUntil(open()::isFinishing, 30000));
        assertEquals("BBB", read(new File(files, "Data/b.mpk")));
        assertTrue(UpdateServer.requests.toString(), UpdateServer.requests.stream().anyMatch(r -> r.startsWith("download1.mediafire.com/") && r.endsWith("/b.mpk")));
    }

    @Test
    public void apkPeloLinkDoArquivoEPelaPastaNoMediaFire() throws Exception {
        mediafire = new MediaFire();
        File apk = hostReadsApk("novo.apk");
        // An empty caminho leaves url, a MediaFire file link, as the only source for the APK.
        serve(new JSONObject().put("apk", apkEntry(apk, 2).put("caminho", "").put("url", mediafire.fileLink(new File(site, "novo.apk")))));
        LauncherActivity launcher = open();
        assertTrue(Start.runUntil(() -> launcher.installSessionId >= 0, 30000));
        assertTrue(UpdateServer.requests.stream().anyMatch(r -> r.startsWith("download1.mediafire.com/") && r.endsWith("/novo.apk")));

        // Pasta de APKs: o de maior versão no nome acima da instalada.
        File apks = tmp.newFolder("apks");
        Files.copy(apk.toPath(), new File(apks, "cliente-2.apk").toPath());
        write(new File(apks, "cliente-1.apk"), "velho");
        // Of the APKs in the folder, only cliente-2.apk is taken: cliente-1 is not above the
        // installed version and cliente3 has no version after a dash.
        write(new File(apks, "cliente3.apk"), "sem versão");
        write(new File(files, "apk_dev.txt"), mediafire.share(apks));
        // Clears earlier downloads so the second install has to fetch the APK again.
        for (File old : new File(files, "apk_update").listFiles()) old.delete();
        UpdateServer.requests.clear();
        LauncherActivity second = open();
        assertTrue(Start.runUntil(() -> second.installSessionId >= 0, 30000));
        assertTrue(UpdateServer.requests.stream().anyMatch(r -> r.endsWith("/cliente-2.apk")));
        assertFalse(UpdateServer.requests.stream().anyMatch(r -> r.endsWith("/cliente-1.apk") || r.endsWith("/cliente3.apk")));
    }

    @Test
    public void pastaPrivadaELinkDePastaNoApk() throws Exception {
        mediafire = new MediaFire();
        write(new File(files, "update_dev.txt"), "https://www.mediafire.com/folder/naopublica1/jogo");
        LauncherActivity launcher = open();
        assertTrue(shows(launcher, launcher.errorPanel, "Não foi possível conectar ao servidor de atualização"));
        launcher.config.remove("manifestos");
        launcher.retryButton.performClick();
        // After the configured sources are removed, the retry reports that the MediaFire folder is
        // not public or does not exist.
        assertTrue(shows(launcher, launcher.errorPanel,
                "Não foi possível conectar ao servidor de atualização (MediaFire: a pasta não é pública ou não existe)"));

        File apk = new File("target/apk/novo.apk");
        // A MediaFire view link for the APK is refused with a message asking for the file link.
        serve(new JSONObject().put("apk", apkEntry(apk, 2).put("caminho", "").put("url", "https://www.mediafire.com/view/abc123/novo.apk")));
        open();
        assertTrue(Start.runUntil(() -> dialog() != null && dialog().isShowing(), 40000));
        assertEquals("Não foi possível atualizar o aplicativo: Informe o link do arquivo APK no MediaFire, não o link da pasta.",
                shadowOf(dialog()).getMessage().toString());
    }

    @Test
    public void caminhosInsegurosSaoRecusados() {
        // Backslashes become slashes and leading slashes are dropped; "..", empty segments and a
        // path with nothing left are refused with null.
        assertEquals("Data/a.mpk", LauncherUpdater.sanitizePath("\\Data\\a.mpk"));
        assertEquals("Data/a.mpk", LauncherUpdater.sanitizePath("//Data/a.mpk"));
        assertNull(LauncherUpdater.sanitizePath("Data/../x"));
        assertNull(LauncherUpdater.sanitizePath("Data//x"));
        assertNull(LauncherUpdater.sanitizePath("/"));
    }

    @Test
    public void retomadaReinicioSemRangeEConferenciaRapida() throws Exception {
        publish("Data/b.mpk", "BBBBBBBB", null);
        serve(new JSONObject());
        File b = new File(files, "Data/b.mpk");
        // A 4-byte .part file makes the download resume with Range bytes=4-.
        write(new File(files, "Data/b.mpk.part"), "BBBB");
        UpdateServer.requests.clear();
        LauncherActivity launcher = open();
        assertTrue(Start.runUntil(() -> launcher.readyToProceed, 30000));
        assertEquals("BBBBBBBB", read(b));
        assertEquals(List.of("/manifest.json", "/Data/b.mpk bytes=4-"), UpdateServer.requests);

        // Mesmo tamanho e mesma data do estado: o arquivo é aceito sem reler o conteúdo.
        long date = b.lastModified();
        // Same size and same timestamp as recorded in the state: the quick check keeps the damaged
        // file.
        write(b, "XXXXXXXX");
        b.setLastModified(date);
        LauncherActivity second = open();
        assertTrue(Start.runUntil(() -> second.readyToProceed, 30000));
        assertEquals("XXXXXXXX", read(b));

        // Outra data: confere pelo SHA-1 e baixa de novo; o servidor ignora o Range e o .part recomeça.
        b.setLastModified(date - 5000);
        write(new File(files, "Data/b.mpk.part"), "ZZZZ");
        // With ranges off the server sends the whole file, so the client restarts the .part file
        // and still ends with the right content, though it sent the same Range request.
        UpdateServer.ranges = false;
        UpdateServer.requests.clear();
        LauncherActivity third = open();
        assertTrue(Start.runUntil(() -> third.readyToProceed, 30000));
        assertEquals("BBBBBBBB", read(b));
        assertEquals(List.of("/manifest.json", "/Data/b.mpk bytes=4-"), UpdateServer.requests);
    }

    @Test
    public void apkNaoMaisNovoOuDeOutraChave() throws Exception {
        File apk = hostReadsApk("novo.apk");
        PackageInfo installed = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
        // The installed version code is set to 2, so an APK with code 2 is refused as not newer.
        installed.setLongVersionCode(2);
        serve(new JSONObject().put("apk", apkEntry(apk, 3)));
        assertTrue(Start.runUntil(open()::isFinishing, 30000));
        assertEquals("o APK publicado não é mais novo que o instalado (código 2)", new JSONObject(read(new File(files, "launcher_state.json")))
                .getJSONObject("apk_recusados").getString(sha256(apk)));

        installed.setLongVersionCode(1);
        // With a different installed signature the update cannot install on top, so the dialog
        // hides its retry button.
        installed.signatures = new Signature[]{new Signature(new byte[]{1, 2, 3})};
        new File(files, "launcher_state.json").delete();
        LauncherActivity launcher = open();
        assertTrue(Start.runUntil(() -> dialog() != null && dialog().isShowing(), 30000));
        assertEquals("Não foi possível atualizar o aplicativo: a versão nova (código 2) foi assinada com outra chave e não instala por cima desta.",
                shadowOf(dialog()).getMessage().toString());
        assertEquals(View.GONE, dialog().getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(Start.runUntil(launcher::isFinishing, 30000));
    }

    @Test
    public void regrasDosLinksDoMediaFireEDoApk() throws Exception {
        // The folder key is read from a mediafire.com folder link, ignoring spaces around it and
        // upper or lower case; file links and other hosts give null.
        assertEquals("abc123", LauncherUpdater.extractFolderKey(" https://www.mediafire.com/folder/abc123/Jogo "));
        assertEquals("abc123", LauncherUpdater.extractFolderKey("http://MEDIAFIRE.com/folder/abc123"));
        assertNull(LauncherUpdater.extractFolderKey("https://www.mediafire.com/file/abc123/x"));
        assertNull(LauncherUpdater.extractFolderKey("https://example.com/folder/abc123"));

        // The updater is built with no manifests only to supply a baseUrl for the resolver.
        LauncherUpdater updater = new LauncherUpdater(RuntimeEnvironment.getApplication(), List.of(), false, 1, null);
        updater.baseUrl = "http://localhost:1/jogo/";
        ApkLinkResolver both = new ApkLinkResolver(updater, "app novo.apk", null, "https://cdn.example.com/app.apk");
        // Attempts alternate between the path resolved against the base, with spaces encoded as
        // %20, and the url.
        assertEquals("http://localhost:1/jogo/app%20novo.apk", both.resolve(0));
        assertEquals("https://cdn.example.com/app.apk", both.resolve(1));
        assertEquals("http://localhost:1/jogo/app%20novo.apk", both.resolve(2));
        // Given an APK description URL, the path is resolved against that URL's folder.
        assertEquals("http://localhost:1/apk/app.apk", new ApkLinkResolver(updater, "app.apk", "http://localhost:1/apk/apk.json", "").resolve(1));
        try {
            // A plain http url is refused when there is no path to fall back on.
            new ApkLinkResolver(updater, null, null, "http://cdn.example.com/app.apk").resolve(0);
            fail();
        } catch (Exception e) {
            assertEquals("O APK precisa de um link HTTPS", e.getMessage());
        }
    }
}
