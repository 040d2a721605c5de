/*
 * Checks for and downloads the game files listed in a JSON manifest, and updates of the app's own
 * APK, from plain HTTP URLs or public MediaFire folders, keeping progress in launcher_state.json
 * in the app's files directory. run() calls performUpdate(), which loads the state, may check the
 * APK channel first, fetches the manifest from the first source that answers, then sorts each
 * listed file into skip, verify or download. Downloads resume from .part files and are checked by
 * SHA-1; after that, obsolete files are deleted and the version is marked complete. APK updates
 * flow through tryApkUpdate or checkApkUpdate into downloadAndInstall and downloadApk, which check
 * SHA-256, package name, versionCode and signing certificate before posting the installer to the
 * UI thread. The instance fields filesDir, stateJson, filesJson, baseUrl and mediaFireFiles are
 * filled by performUpdate and read by the helpers, and cancellation is a volatile flag polled by
 * checkCancelled, which throws ApkLinkException.
 */
package app.voice;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.StatFs;

import com.obvotro.client.LauncherActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Verifica e baixa a atualização do jogo e do próprio APK, a partir de um
 * servidor HTTP ou de uma pasta pública do MediaFire. O estado fica em
 * launcher_state.json, na pasta de arquivos do app.
 */
public final class LauncherUpdater implements Runnable {

    /**
     * Application context taken in the constructor; it is used for the files directory, the
     * assets, the package manager and the installed APK path.
     */
    public final Context context;
    /**
     * Candidate manifest URLs, tried in order until one yields a parsable manifest. An empty list
     * means there is no update server, and the player is offered whatever is already on disk.
     */
    public final List<String> sources;
    /**
     * When true, this clears "apk_recusados", forces a SHA-1 re-check of local files even when
     * their state record matches, and in run() turns the first flag passed to showUpdateMessage to
     * false after any failure.
     */
    public final boolean resetRejected;
    /**
     * Compared against the manifest's "versionCode", against version numbers parsed from APK file
     * names and against the downloaded archive's versionCode; only strictly greater values count
     * as an update.
     */
    public final int installedVersionCode;
    /**
     * Every use casts this to LauncherActivity, so a host of any other type fails with a
     * ClassCastException at the first UI call.
     */
    public final UpdateHost ui;
    /**
     * Written from another thread and read by checkCancelled inside every download and hashing
     * loop; volatile makes the write visible to the worker thread.
     */
    public volatile boolean cancelled;
    public boolean skipApkUpdate;
    /**
     * Assigned at the start of performUpdate; saveState, recordFile and the APK methods build
     * paths from it, so they must not run before it is set.
     */
    public File filesDir;
    /**
     * HTTP prefix that always ends in "/" when files come from a web server; left empty when files
     * are resolved through mediaFireFiles.
     */
    public String baseUrl = "";
    /**
     * When non-empty, it is checked before the game manifest: either a MediaFire folder URL
     * holding .apk files, or the URL of a JSON APK descriptor. tryApkUpdate can also assign it
     * when a manifest points to a folder.
     */
    public String apkUrl = "";
    /**
     * filesJson is the "arquivos" object stored inside stateJson (the same instance), so
     * recordFile changes are written whenever saveState serialises stateJson.
     */
    public JSONObject stateJson, filesJson;
    /**
     * Lower-cased relative path → MediaFire quick key. Null switches resolveFileUrl to plain HTTP
     * URLs built from baseUrl.
     */
    public HashMap<String, String> mediaFireFiles;

    public static final Pattern folderUrlPattern =
        Pattern.compile("^https?://(?:www\\.)?mediafire\\.com/folder/([A-Za-z0-9]+)", Pattern.CASE_INSENSITIVE);
    /**
     * Matches only the opening anchor tag whose id is downloadButton, with either quote style; the
     * href is then searched inside that tag alone, not in the whole page.
     */
    public static final Pattern downloadButtonPattern =
        Pattern.compile("<a\\b[^>]*\\bid\\s*=\\s*[\"']downloadButton[\"'][^>]*>", Pattern.CASE_INSENSITIVE);
    public static final Pattern hrefPattern =
        Pattern.compile("\\bhref\\s*=\\s*[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE);

    /**
     * @param resetRejected apaga a lista de APKs recusados e força reconferir os
     *        arquivos já registrados no estado.
     */
    public LauncherUpdater(Context context, List<String> sources, boolean resetRejected,
                           int installedVersionCode, UpdateHost ui) {
        // Only the application context is stored, not the one passed in; the other arguments are
        // kept as given.
        this.context = context.getApplicationContext();
        this.sources = sources;
        this.resetRejected = resetRejected;
        this.installedVersionCode = installedVersionCode;
        this.ui = ui;
    }

    /** SHA-256 do certificado de assinatura do pacote, ou null. */
    public static String signatureSha256(PackageInfo pi) {
        // On API 28+ the current signers from signingInfo are tried first, with a fallback to the
        // older signatures array. Only the first certificate is hashed, and any exception gives
        // null, which downloadApk treats as a signature mismatch.
        try {
            Signature[] sigs = null;
            if (Build.VERSION.SDK_INT >= 28 && pi.signingInfo != null)
                sigs = pi.signingInfo.getApkContentsSigners();
            if (sigs == null || sigs.length == 0) sigs = pi.signatures;
            if (sigs == null || sigs.length == 0) return null;
            return toHex(MessageDigest.getInstance("SHA-256").digest(sigs[0].toByteArray()));
        } catch (Exception ignored) {
            return null;
        }
    }

    /** Lê o PackageInfo de um APK do disco, incluindo as assinaturas. */
    public static PackageInfo getArchivePackageInfo(PackageManager pm, String archiveFilePath) {
        // API 28+ asks for the signing certificates. If the parse fails or comes back without
        // signingInfo, a second parse with GET_SIGNATURES replaces it, but only when that second
        // parse succeeds; a null result means the file is not a readable APK.
        int flags = Build.VERSION.SDK_INT >= 28
            ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo info = pm.getPackageArchiveInfo(archiveFilePath, flags);
        if (Build.VERSION.SDK_INT >= 28 && (info == null || info.signingInfo == null)) {
            PackageInfo fallback = pm.getPackageArchiveInfo(archiveFilePath, PackageManager.GET_SIGNATURES);
            if (fallback != null) info = fallback;
        }
        return info;
    }

    /** Rejeita caminhos ".." — o manifesto não pode escrever fora da pasta do jogo. */
    public static String sanitizePath(String relPath) {
        // Backslashes become slashes and leading slashes are dropped, so "\\Data\\a.mpk" becomes
        // "Data/a.mpk". Any ".." segment or empty middle segment rejects the path: "a/../b" and
        // "Data//a" both give null, as does "" or "/". A trailing slash is tolerated, because
        // split drops trailing empty strings.
        String p = relPath.replace('\\', '/');
        while (p.startsWith("/")) p = p.substring(1);
        if (p.isEmpty()) return null;
        for (String seg : p.split("/"))
            if (seg.equals("..") || seg.isEmpty()) return null;
        return p;
    }

    /** Apaga os arquivos da pasta (um nível) e a própria pasta. */
    public static void deleteRecursively(File dir) {
        // Deletes only the direct children of the folder, then the folder itself. Each caller
        // passes the apk_update folder, which downloadApk fills with plain files only.
        File[] entries = dir.listFiles();
        if (entries != null)
            for (File child : entries) child.delete();
        dir.delete();
    }

    /** Baixa bytes acrescentando um parâmetro de tempo à URL, para não vir de cache. */
    public static byte[] downloadBytesNoCache(String requestUrl) throws Exception {
        String noCacheUrl = requestUrl + (requestUrl.contains("?") ? "&" : "?") + "t=" + System.currentTimeMillis();
        HttpURLConnection conn = openConnection(noCacheUrl, 0);
        try {
            int code = conn.getResponseCode();
            if (code != 200) throw new Exception("HTTP " + code);
            return readAll(conn.getInputStream());
        } finally {
            conn.disconnect();
        }
    }

    /** Baixa bytes pela rede, com timeouts e sem compressão. */
    public static byte[] downloadBytes(String requestUrl) throws Exception {
        // Redirects are followed, and any final status other than 200 (206 included) becomes an
        // exception carrying the code; the connection is always released in the finally block.
        HttpURLConnection conn = openConnection(requestUrl, 0);
        try {
            int code = conn.getResponseCode();
            if (code != 200) throw new Exception("HTTP " + code);
            return readAll(conn.getInputStream());
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Arquivos já embutidos no APK (assets/mu_embedded.json): caminho → tamanho
     * e sha1. Vazio se o asset não existir ou não puder ser lido.
     */
    public static JSONObject loadEmbeddedConfig(Context context) {
        // Each entry is expected to be path → object with "tamanho" and "sha1", as read by
        // performUpdate. Any error, including a missing asset, gives an empty object, which also
        // makes hasOfflineInstall rely only on the "completo" flag.
        try {
            byte[] data = readAll(context.getAssets().open("mu_embedded.json"));
            return new JSONObject(new String(data, StandardCharsets.UTF_8));
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }

    /** Codifica cada segmento do caminho para URL (espaço como %20). */
    public static String encodePath(String relPath) throws UnsupportedEncodingException {
        // Each segment is form-encoded, then "+" is replaced by "%20". For example, "Data/My
        // File+1.mpk" becomes "Data/My%20File%2B1.mpk", because a literal plus has already become
        // %2B before the replace.
        StringBuilder out = new StringBuilder();
        for (String segment : relPath.split("/")) {
            if (out.length() > 0) out.append('/');
            out.append(URLEncoder.encode(segment, "UTF-8").replace("+", "%20"));
        }
        return out.toString();
    }

    /** Existe ao menos um pacote ".mpk" na pasta do jogo ou entre os embutidos? */
    public static boolean hasPackageFile(Context context) {
        // Looks only at files directly inside files/Data (no subfolders) and at the keys of the
        // embedded config, matching the suffix without regard to case.
        File[] entries = new File(context.getFilesDir(), "Data").listFiles();
        if (entries != null)
            for (File entry : entries)
                if (entry.getName().toLowerCase(Locale.ROOT).endsWith(".mpk")) return true;
        for (Iterator<String> keys = loadEmbeddedConfig(context).keys(); keys.hasNext(); )
            if (keys.next().toLowerCase(Locale.ROOT).endsWith(".mpk")) return true;
        return false;
    }

    /**
     * Lower-case hex, two digits per byte; Formatter turns a negative byte such as -1 into "ff".
     */
    public static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    /** Tamanho legível, no formato pt-BR. */
    public static String formatSize(long bytes) {
        // Uses binary units and Brazilian decimal commas. For example, 1572864 gives "1,5 MB",
        // 2684354560 gives "2,50 GB", and anything under 1 MiB is shown in whole KB with a floor
        // of 1, so 0 and 500 both give "1 KB".
        if (bytes >= 1024L * 1024 * 1024)
            return String.format(Locale.forLanguageTag("pt-BR"), "%.2f GB", bytes / (1024.0 * 1024 * 1024));
        if (bytes >= 1024L * 1024)
            return String.format(Locale.forLanguageTag("pt-BR"), "%.1f MB", bytes / (1024.0 * 1024));
        return String.format(Locale.forLanguageTag("pt-BR"), "%d KB", Math.max(1L, bytes >> 10));
    }

    /** Versão já baixada (lida do estado). */
    public static String getSavedVersion(Context context) {
        // "versao" is written only when an update completes, so this is "" until the first full
        // update has finished.
        return loadState(context).optString("versao", "");
    }

    /** Chave da pasta do MediaFire na URL, ou null se não for uma URL de pasta. */
    public static String extractFolderKey(String url) {
        // The input is trimmed before matching; the result is null for anything that is not a
        // MediaFire folder URL, and callers use that null to choose plain HTTP.
        Matcher matcher = folderUrlPattern.matcher(url.trim());
        return matcher.find() ? matcher.group(1) : null;
    }

    /**
     * Sets a 15 s connect timeout, a 30 s read timeout and a desktop browser User-Agent. Identity
     * encoding asks for the raw bytes, so byte counts and Range offsets refer to the file itself.
     * A rangeFrom of 0 sends no Range header.
     */
    public static HttpURLConnection openConnection(String requestUrl, long rangeFrom) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(requestUrl).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        conn.setInstanceFollowRedirects(true);
        conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Safari/537.36");
        conn.setRequestProperty("Accept-Encoding", "identity");
        if (rangeFrom > 0) conn.setRequestProperty("Range", "bytes=" + rangeFrom + "-");
        return conn;
    }

    /** Lê um stream até o fim e fecha. */
    public static byte[] readAll(InputStream in) throws IOException {
        // Try-with-resources closes the caller's stream even on error; the loop ends when read
        // returns -1 at end of stream.
        try (InputStream is = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[32768];
            for (int n; (n = is.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toByteArray();
        }
    }

    /** Estado persistido (nunca lança; lê launcher_state.json). */
    public static JSONObject loadState(Context context) {
        // A missing or unparsable file gives an empty object. All file records are then absent, so
        // every existing file goes through a SHA-1 check again on the next update.
        try {
            File file = new File(context.getFilesDir(), "launcher_state.json");
            if (!file.exists()) return new JSONObject();
            return new JSONObject(new String(readAll(new FileInputStream(file)), StandardCharsets.UTF_8));
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }

    /**
     * Converte a página de um arquivo do MediaFire (pela chave rápida) no link
     * de download direto (download*.mediafire.com).
     */
    public static String resolveMediaFireLink(String quickKey) throws Exception {
        // The file page is fetched, the download anchor and its href are extracted, HTML-escaped
        // ampersands are restored, http is upgraded to https, and the host is checked. Each call
        // costs one page fetch.
        String init = "https://www.mediafire.com/file/" + quickKey + "/file";
        String page = new String(downloadBytes(init), StandardCharsets.UTF_8);
        Matcher button = downloadButtonPattern.matcher(page);
        if (!button.find())
            throw new Exception("MediaFire: download indisponível (arquivo privado ou a página mudou)");
        Matcher href = hrefPattern.matcher(button.group());
        if (!href.find()) throw new Exception("MediaFire: link de download não encontrado");
        // The href comes from HTML, so "&amp;" is unescaped, and plain http links are upgraded to
        // https.
        String link = href.group(1).replace("&amp;", "&");
        if (link.startsWith("http://")) link = "https://" + link.substring("http://".length());
        // Só aceita links de download do próprio MediaFire.
        String host = new URL(link).getHost().toLowerCase(Locale.ROOT);
        if (!host.startsWith("download") || !host.endsWith(".mediafire.com"))
            throw new Exception("MediaFire: link de download inesperado");
        return link;
    }

    /**
     * A normal return always follows a showUpdateMessage call or the start of the APK installer;
     * ApkLinkException means the user cancelled and any other exception is a failure, and run()
     * maps each to a message.
     */
    public void performUpdate() throws Exception {
        // Preparação: carrega o estado; os apks recusados voltam a ser testados
        // se foi pedido.
        filesDir = context.getFilesDir();
        stateJson = loadState(context);
        // The files map is created and attached to the state when absent, so recordFile can always
        // write into it.
        filesJson = stateJson.optJSONObject("arquivos");
        if (filesJson == null) {
            filesJson = new JSONObject();
            stateJson.put("arquivos", filesJson);
        }
        // Removing the rejection list lets APKs that were refused before be downloaded and checked
        // again.
        if (resetRejected) stateJson.remove("apk_recusados");
        LauncherActivity activity = (LauncherActivity) ui;

        // The separate APK channel is checked first; a true result means the installer was
        // launched, so the game update is not attempted in this run.
        if (!apkUrl.isEmpty() && !skipApkUpdate) {
            activity.showMessage("Verificando atualizações");
            activity.postStatus("", "");
            activity.updateProgress(0, 0);
            if (checkApkUpdate()) return;
        }

        if (sources.isEmpty()) {
            // Nenhum link de atualização configurado: joga com o que houver no celular.
            boolean ready = hasPackageFile(context);
            activity.showUpdateMessage(ready, ready, ready ? "Pronto para jogar" : "Servidor de atualização não configurado (launcher.json)");
            return;
        }

        activity.showMessage("Verificando atualizações");
        activity.postStatus("", "");
        activity.updateProgress(0, 0);

        // Tenta cada fonte até uma responder; baixa o manifesto.
        JSONObject manifest = null;
        String fromUrl = null;
        Throwable lastError = null;
        // fromUrl keeps the source that produced the manifest, because break leaves the loop with
        // it set. A failing source resets it to null and records the error, and the loop moves on
        // to the next source.
        for (String source : sources) {
            fromUrl = source;
            try {
                String folderKey = extractFolderKey(source);
                if (folderKey != null) {
                    // Pasta do MediaFire: coleta as chaves de todos os arquivos e
                    // baixa o manifest.json dela.
                    HashMap<String, String> map = new HashMap<>();
                    HashSet<String> seen = new HashSet<>();
                    // The seen set is shared across the recursion, so a folder reached twice, or a
                    // cycle, aborts the listing instead of looping.
                    collectFolder(folderKey, "", map, seen, 0);
                    // Keys are lower-cased paths relative to the folder, so a root file named
                    // "Manifest.JSON" is found here too.
                    String manifestKey = map.get("manifest.json");
                    if (manifestKey == null)
                        throw new Exception("manifest.json não está na pasta do MediaFire");
                    activity.showMessage("Baixando informações de atualização");
                    manifest = new JSONObject(new String(
                        downloadBytes(resolveMediaFireLink(manifestKey)), StandardCharsets.UTF_8));
                    // The map is kept only after the manifest itself downloaded, so a failed
                    // folder never leaves a stale map behind.
                    mediaFireFiles = map;
                } else {
                    manifest = new JSONObject(new String(downloadBytesNoCache(source), StandardCharsets.UTF_8));
                    mediaFireFiles = null;
                }
                break;
            } catch (ApkLinkException caughtCancelled) {
                throw caughtCancelled;
            } catch (Exception e) {
                lastError = e;
                fromUrl = null;
            }
        }
        // Cancellation is checked again after the source loop, before any result is acted on.
        checkCancelled();
        if (manifest == null) {
            // Sem conexão com instalação válida: joga com o que já está no celular.
            boolean canPlay = hasOfflineInstall();
            // The last source's error message is appended only when no offline install exists, so
            // the user sees why the connection failed.
            String detail = lastError != null && lastError.getMessage() != null ? " (" + lastError.getMessage() + ")" : "";
            activity.showUpdateMessage(canPlay, canPlay, canPlay
                ? "Sem conexão com o servidor de atualização — usando o cliente instalado"
                : "Não foi possível conectar ao servidor de atualização" + detail);
            return;
        }

        // Base dos arquivos: campo "base", ou a pasta do próprio manifesto.
        String base = manifest.optString("base", "");
        if (base.isEmpty() && mediaFireFiles == null)
            base = fromUrl.substring(0, fromUrl.lastIndexOf('/') + 1);
        // The base may itself be a MediaFire folder. Its listing then replaces any earlier map and
        // base is cleared, so resolveFileUrl uses quick keys.
        String baseKey = extractFolderKey(base);
        if (baseKey != null) {
            activity.showMessage("Baixando informações de atualização");
            HashMap<String, String> map = new HashMap<>();
            collectFolder(baseKey, "", map, new HashSet<>(), 0);
            mediaFireFiles = map;
            base = "";
        } else if (!base.isEmpty()) {
            if (!base.endsWith("/")) base += "/";
            mediaFireFiles = null;
        }
        baseUrl = base;
        // The target version is held back and written to the state only at the very end, after
        // every file is in place.
        String targetVersion = manifest.optString("versao", "");

        // Atualização do próprio APK: se o manifesto traz versão mais nova, tenta
        // baixá-la e instalá-la; senão apaga o que sobrou em "apk_update".
        if (apkUrl.isEmpty()) {
            JSONObject apkUpdate = manifest.optJSONObject("apk");
            // If the APK update is not started (failed, rejected or refused), the progress UI is
            // reset and the game file update continues.
            if (apkUpdate != null && apkUpdate.optInt("versionCode", 0) > installedVersionCode) {
                if (!skipApkUpdate) {
                    if (tryApkUpdate(apkUpdate, null)) return;
                    activity.showMessage("Verificando atualizações");
                    activity.postStatus("", "");
                    activity.updateProgress(0, 0);
                }
            } else {
                deleteRecursively(new File(filesDir, "apk_update"));
            }
        }

        // getJSONArray throws when "arquivos" is missing, and run() then reports the failure.
        JSONArray filesArray = manifest.getJSONArray("arquivos");

        // 1) Separa o que falta baixar do que só precisa ser conferido.
        ArrayList<JSONObject> toDownload = new ArrayList<>();
        HashSet<String> valid = new HashSet<>();
        ArrayList<JSONObject> toVerify = new ArrayList<>(); // precisa recalcular o hash
        JSONObject embedded = loadEmbeddedConfig(context);
        long verifyBytes = 0;
        for (int i = 0; i < filesArray.length(); i++) {
            JSONObject fileEntry = filesArray.getJSONObject(i);
            // Entries with rejected paths are dropped and not added to valid, so nothing is ever
            // written for them.
            String relPath = sanitizePath(fileEntry.getString("caminho"));
            if (relPath == null) continue;
            // The sanitised path is written back into the entry, so the verify and download steps
            // use the same normalised form.
            fileEntry.put("caminho", relPath);
            valid.add(relPath);

            // valid is filled before the embedded check, so an embedded file that is skipped still
            // counts as part of this version when obsolete files are removed.
            File localFile = new File(filesDir, relPath);
            long expectedSize = fileEntry.getLong("tamanho");
            // Arquivo embutido no APK com o mesmo tamanho e hash: nada a fazer.
            JSONObject bundledEntry = embedded.optJSONObject(relPath);
            // The embedded copy is used only when no local file exists, and its size and SHA-1
            // (compared without regard to case) must match the manifest.
            if (!localFile.exists() && bundledEntry != null
                    && bundledEntry.optLong("tamanho", -1) == expectedSize
                    && bundledEntry.optString("sha1").equalsIgnoreCase(fileEntry.getString("sha1"))) continue;
            // Arquivo existe com o tamanho certo → não precisa baixar, no máximo conferir.
            if (localFile.isFile() && localFile.length() == expectedSize) {
                // no estado existe o registro e bate tamanho, hash e data → está ok
                JSONObject stateEntry = filesJson.optJSONObject(relPath);
                if (stateEntry != null
                        && stateEntry.optLong("tamanho", -1) == expectedSize
                        && stateEntry.optString("sha1", "").equalsIgnoreCase(fileEntry.getString("sha1"))
                        && stateEntry.optLong("data", -1) == localFile.lastModified()
                        && !resetRejected) continue;
                // novo para o estado / alterado → confirma pelo conteúdo
                toVerify.add(fileEntry);
                verifyBytes += expectedSize;
            } else {
                // Missing files, files of the wrong size and non-file entries are downloaded in
                // full, resuming any .part.
                toDownload.add(fileEntry);
            }
        }

        // 1b) Confere pelo SHA-1 os arquivos candidatos.
        if (!toVerify.isEmpty()) {
            // verifyBytes is the total to hash; the progress bar moves from verifyDone plus the
            // bytes read so far in the current file.
            activity.showMessage("Verificando arquivos");
            long verifyDone = 0;
            int verifiedCount = 0;
            for (JSONObject fileEntry : toVerify) {
                checkCancelled();
                String relPath = fileEntry.getString("caminho");
                File localFile = new File(filesDir, relPath);
                verifiedCount++;
                activity.postStatus("Conferindo: " + formatSize(verifyBytes), "Arquivo " + verifiedCount + "/" + toVerify.size());
                MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
                try (FileInputStream in = new FileInputStream(localFile)) {
                    byte[] buf = new byte[65536];
                    long readThisFile = 0;
                    // lastUi starts at 0, so the first chunk always updates the bar; after that,
                    // updates are at most one per 120 ms.
                    for (long lastUi = 0, n; (n = in.read(buf)) > 0; ) {
                        checkCancelled();
                        sha1.update(buf, 0, (int) n);
                        readThisFile += n;
                        long now = System.currentTimeMillis();
                        if (now - lastUi > 120) { activity.updateProgress(verifyDone + readThisFile, verifyBytes); lastUi = now; }
                    }
                }
                String localHash = toHex(sha1.digest());
                // The actual file length is added whether or not the hash matches, so the bar
                // still reaches its total.
                verifyDone += localFile.length(); // mesmo corrompido, conta como verificado
                if (localHash.equalsIgnoreCase(fileEntry.getString("sha1"))) {
                    // Recording the current modification time lets the next run skip this file
                    // through the quick state check, without hashing.
                    recordFile(relPath, localFile, fileEntry.getString("sha1"));
                } else {
                    // A file whose hash does not match is queued for download even though its size
                    // was right.
                    toDownload.add(fileEntry);
                }
            }
            // Saved once after the whole verify pass, so an interruption during hashing only
            // repeats the hashing.
            saveState();
        }
        long totalBytes = 0;
        // Files that failed verification count in full here, since they will be fetched again.
        for (JSONObject entry : toDownload) totalBytes += entry.getLong("tamanho");

        if (!toDownload.isEmpty()) {
            // Bytes already in .part files are taken into account. For example, with 500 MB to
            // fetch and a 200 MB .part, 300 MB remains, and at least 364 MB must be free once the
            // 64 MB reserve is added.
            long resumableBytes = 0;
            for (JSONObject entry : toDownload) {
                File partialFile = new File(filesDir, entry.getString("caminho") + ".part");
                if (partialFile.isFile()) resumableBytes += Math.min(partialFile.length(), entry.getLong("tamanho"));
            }
            long freePackageBytes = new StatFs(filesDir.getAbsolutePath()).getAvailableBytes();
            long downloadBytes = totalBytes - resumableBytes; // já recebido conta a seu favor
            long freeNeeded = 64L * 1024 * 1024; // reserva de segurança
            if (freePackageBytes < downloadBytes + freeNeeded) {
                String message = "Espaço insuficiente: faltam " +
                    formatSize(downloadBytes + freeNeeded - freePackageBytes) + " livres no aparelho";
                activity.showUpdateMessage(false, false, message);
                return;
            }
            // A refusal to spend mobile data is raised as the cancellation exception, so run()
            // shows "Atualização cancelada".
            if (!activity.confirmMobileDataDownload(downloadBytes)) throw new ApkLinkException();
            // Marking the state incomplete before any file changes means an interrupted update
            // leaves hasOfflineInstall false, unless embedded files exist.
            stateJson.put("completo", false);
            saveState();
            activity.showMessage("Baixando pacotes de arquivo");

            // 2) Baixa cada arquivo (retoma o .part, recomeça do 0 se o servidor não
            //    atender o Range e confere o SHA-1).
            int downloadIndex = 0;
            long downloadBytesDone = 0;
            // The label lets a successful attempt jump to the next file and skip the throw that
            // follows the retry loop.
            nextFile:
            for (JSONObject fileEntry : toDownload) {
                checkCancelled();
                downloadIndex++;
                int downloadCount = toDownload.size();
                String relPath = fileEntry.getString("caminho");
                long expectSize = fileEntry.getLong("tamanho");
                String expectSha1 = fileEntry.getString("sha1");
                File target = new File(filesDir, relPath);
                File partial = new File(filesDir, relPath + ".part");
                File parent = target.getParentFile();
                if (parent != null) parent.mkdirs();
                String barTitle = "Obtendo recursos: " + formatSize(totalBytes);
                String barDetail = "Pacote " + downloadIndex + "/" + downloadCount;
                Exception lastFail = null;
                // Up to six attempts per file, waiting 1.5 s, 3 s, 4.5 s, 6 s and 7.5 s before the
                // second to sixth, for 22.5 s of waiting in total.
                for (int attempt = 0; attempt < 6; attempt++) {
                    checkCancelled();
                    if (attempt > 0) {
                        activity.showMessage("Reconectando...");
                        Thread.sleep((long) attempt * 1500);
                        activity.showMessage("Baixando pacotes de arquivo");
                    }
                    try {
                        // startFrom is used only to show progress at once; the real resume offset
                        // is computed next.
                        long startFrom = partial.isFile() ? Math.min(partial.length(), expectSize) : 0;
                        activity.postStatus(barTitle, barDetail + " (" + formatSize(startFrom) + " / " + formatSize(expectSize) + ")");
                        MessageDigest partialSha = MessageDigest.getInstance("SHA-1");
                        long downloadedThis = partial.isFile() ? partial.length() : 0;
                        // A .part larger than the expected size cannot be a prefix of the file, so
                        // it is discarded.
                        if (downloadedThis > expectSize) {
                            partial.delete();
                            downloadedThis = 0;
                        }
                        // Retomando o .part: o SHA-1 inclui o que já está no disco.
                        if (downloadedThis > 0) {
                            try (FileInputStream in = new FileInputStream(partial)) {
                                byte[] buf = new byte[65536];
                                for (int n; (n = in.read(buf)) > 0; ) partialSha.update(buf, 0, n);
                            }
                        }
                        // A .part that already has the full size needs no request; it goes
                        // straight to the length and hash check.
                        if (downloadedThis < expectSize) {
                            // The URL is resolved again on each attempt; for MediaFire this
                            // fetches a fresh direct link.
                            HttpURLConnection conn = openConnection(resolveFileUrl(relPath), downloadedThis);
                            try {
                                int responseCode = conn.getResponseCode();
                                // A 200 reply to a ranged request means the server sent the whole
                                // file, so the digest and the counter restart, and setLength below
                                // truncates the .part to 0.
                                if (responseCode == 200 && downloadedThis > 0) {
                                    partialSha.reset();
                                    downloadedThis = 0;
                                } else if (responseCode != 200 && responseCode != 206) {
                                    throw new Exception("HTTP " + responseCode + " em " + relPath);
                                }
                                // Defesa contra a página de erro do MediaFire servida com HTTP 200.
                                String contentType = conn.getContentType();
                                // This HTML check applies only to MediaFire downloads; an HTTP
                                // base may serve any content type.
                                if (mediaFireFiles != null && contentType != null
                                        && contentType.toLowerCase(Locale.ROOT).startsWith("text/html"))
                                    throw new Exception("MediaFire não entregou " + relPath);
                                try (InputStream in = conn.getInputStream();
                                     RandomAccessFile out = new RandomAccessFile(partial, "rw")) {
                                    // setLength truncates the .part to the offset being resumed
                                    // from, so the file always matches exactly the bytes already
                                    // hashed.
                                    out.setLength(downloadedThis);
                                    out.seek(downloadedThis);
                                    byte[] buf = new byte[65536];
                                    long lastUi = 0;
                                    for (int n; (n = in.read(buf)) > 0; ) {
                                        checkCancelled();
                                        out.write(buf, 0, n);
                                        partialSha.update(buf, 0, n);
                                        downloadedThis += n;
                                        long now = System.currentTimeMillis();
                                        if (now - lastUi > 120) {
                                            activity.postStatus(barTitle, barDetail + " (" + formatSize(downloadedThis) + " / " + formatSize(expectSize) + ")");
                                            activity.updateProgress(downloadBytesDone + downloadedThis, totalBytes);
                                            lastUi = now;
                                        }
                                    }
                                }
                            } finally {
                                conn.disconnect();
                            }
                        }
                        // A stream that ends early fails this attempt but keeps the .part, so the
                        // next attempt resumes with a Range request.
                        if (downloadedThis != expectSize) throw new Exception("arquivo incompleto: " + relPath);
                        activity.postStatus(barTitle, barDetail + " - Instalando");
                        String downloadedSha = toHex(partialSha.digest());
                        // After a hash match the old target is removed and the verified .part is
                        // renamed into place.
                        if (downloadedSha.equalsIgnoreCase(expectSha1)) {
                            target.delete();
                        } else {
                            // On a mismatch the .part is deleted, so the retry starts from byte 0
                            // instead of resuming corrupted data.
                            partial.delete();
                            throw new Exception("arquivo corrompido: " + relPath);
                        }
                        if (!partial.renameTo(target)) throw new Exception("não consegui gravar " + relPath);
                        recordFile(relPath, target, expectSha1);
                        activity.updateProgress(downloadBytesDone + expectSize, totalBytes);
                        saveState(); // sobrevive a uma morte do app entre arquivos
                        // The finished file's size is added after its final progress update, so
                        // the next file's progress starts from here.
                        downloadBytesDone += expectSize;
                        continue nextFile;
                    } catch (ApkLinkException caughtCancelled) {
                        throw caughtCancelled;
                    } catch (Exception e) {
                        lastFail = e;
                    }
                }
                // After six failed attempts the last error aborts the whole update. Files finished
                // earlier stay recorded, and "completo" remains false.
                throw lastFail == null ? new Exception("falha ao baixar " + relPath) : lastFail;
            }
        }

        // 3) Remove o que não faz parte desta versão.
        ArrayList<String> obsolete = new ArrayList<>();
        for (Iterator<String> keys = filesJson.keys(); keys.hasNext(); ) {
            String path = keys.next();
            if (!valid.contains(path)) obsolete.add(path);
        }
        // For example, a state record "Data/old.mpk" that is missing from the new manifest gets
        // both its file and its record removed.
        for (String path : obsolete) {
            new File(filesDir, path).delete();
            filesJson.remove(path);
        }

        // 4) Só marca a versão como completa depois de todos os arquivos do
        //    manifesto existirem e baterem.
        stateJson.put("versao", targetVersion);
        stateJson.put("completo", true);
        saveState();
        // The bar is set to full before the final message.
        activity.updateProgress(1, 1);
        activity.showUpdateMessage(true, true, "Atualização completa.");
    }

    @Override
    public void run() {
        try {
            performUpdate();
        } catch (ApkLinkException caughtCancelled) {
            // Cancelado: sem rótulo de erro; pode jogar se a instalação estiver completa.
            boolean canRetry = hasOfflineInstall() && !resetRejected;
            ((LauncherActivity) ui).showUpdateMessage(canRetry, false, "Atualização cancelada");
        } catch (Exception e) {
            // Qualquer erro ("Falha na atualização: ...") — pode jogar se a instalação estiver completa.
            boolean canRetry = hasOfflineInstall() && !resetRejected;
            // Exceptions without a message show their simple class name instead.
            String reason = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
            ((LauncherActivity) ui).showUpdateMessage(canRetry, false, "Falha na atualização: " + reason);
        }
    }

    /** Há pacotes no disco e a última atualização terminou (ou há arquivos
     *  embutidos)? Então dá para jogar sem servidor. */
    public boolean hasOfflineInstall() {
        // Uses the in-memory state when performUpdate has loaded it, otherwise reads the file.
        // Play needs at least one .mpk, plus either a completed update or a non-empty embedded
        // config.
        JSONObject state = stateJson != null ? stateJson : loadState(context);
        return hasPackageFile(context) && (state.optBoolean("completo", false)
            || loadEmbeddedConfig(context).length() > 0);
    }

    /**
     * Coleta (recursivamente, arquivos primeiro e depois subpastas) todos os
     * arquivos de uma pasta do MediaFire, como caminho-relativo-em-minúsculas → chave rápida.
     */
    public void collectFolder(String folderKey, String prefix, HashMap<String, String> map, HashSet<String> seen, int depth) throws Exception {
        // Limites: uma pasta mal configurada não pode entupir a memória.
        if (depth > 32 || seen.size() >= 10000 || !seen.add(folderKey))
            throw new Exception("pasta do MediaFire inválida");
        // Pass 0 lists files and pass 1 lists subfolders, each paged by "chunk" until the API
        // reports no more chunks. Limits of 32 levels, 10000 folders and 1000 chunks per list stop
        // oversized or cyclic trees.
        for (int contentTypeIndex = 0; contentTypeIndex < 2; contentTypeIndex++) {
            String listKind = contentTypeIndex == 1 ? "folders" : "files";
            boolean hasMore = true;
            for (int chunk = 1; hasMore; chunk++) {
                checkCancelled();
                if (chunk > 1000) throw new Exception("pasta do MediaFire grande demais");
                String requestUrl = "https://www.mediafire.com/api/1.5/folder/get_content.php?folder_key=" + folderKey
                    + "&content_type=" + listKind + "&chunk=" + chunk + "&response_format=json";
                // Any network failure, non-JSON body or missing "response" throws, aborting the
                // whole listing.
                JSONObject response = new JSONObject(new String(downloadBytes(requestUrl), StandardCharsets.UTF_8)).getJSONObject("response");
                if (!"Success".equals(response.optString("result")))
                    throw new Exception("MediaFire: a pasta não é pública ou não existe");
                JSONObject content = response.getJSONObject("folder_content");
                hasMore = "yes".equals(content.optString("more_chunks", "no"));
                JSONArray listed = content.optJSONArray(listKind);
                // A chunk without the expected array adds nothing, but paging still follows
                // more_chunks.
                if (listed == null) continue;
                for (int i = 0; i < listed.length(); i++) {
                    JSONObject item = listed.getJSONObject(i);
                    // Nomes vindos da API viram caminhos: só um segmento, sem barras,
                    // e chaves só alfanuméricas.
                    String itemName = item.optString(contentTypeIndex == 1 ? "name" : "filename", "");
                    String itemKey = item.optString(contentTypeIndex == 1 ? "folderkey" : "quickkey", "");
                    // Names with slashes or backslashes, and keys that are not strictly
                    // alphanumeric, are skipped without an error.
                    if (itemName.isEmpty() || itemName.indexOf('/') >= 0 || itemName.indexOf('\\') >= 0) continue;
                    if (!itemKey.matches("[A-Za-z0-9]+")) continue;
                    // Subfolders recurse with a prefix such as "Sub/"; files are stored under the
                    // lower-cased full path, so two names differing only in case keep the later
                    // key.
                    if (contentTypeIndex == 1) collectFolder(itemKey, prefix + itemName + "/", map, seen, depth + 1);
                    else map.put((prefix + itemName).toLowerCase(Locale.ROOT), itemKey);
                }
            }
        }
    }

    /** URL de download de um arquivo (pasta pública do MediaFire ou base por HTTP). */
    public String resolveFileUrl(String relPath) throws Exception {
        if (mediaFireFiles == null) return baseUrl + encodePath(relPath);
        String quickKey = mediaFireFiles.get(relPath.toLowerCase(Locale.ROOT));
        if (quickKey == null) throw new Exception("arquivo ausente na pasta do MediaFire: " + relPath);
        return resolveMediaFireLink(quickKey);
    }

    /** Registra o arquivo recém-instalado no estado. */
    public void recordFile(String relPath, File file, String sha1) throws JSONException {
        // Size and modification time are read from the file as it is now on disk, which is exactly
        // what the quick check in performUpdate compares on the next run.
        JSONObject fileInfo = new JSONObject();
        fileInfo.put("tamanho", file.length());
        fileInfo.put("sha1", sha1);
        fileInfo.put("data", file.lastModified());
        filesJson.put(relPath, fileInfo);
    }

    /** Persiste o estado de forma atômica (tmp + rename). */
    public void saveState() {
        // The JSON is written to a temporary file and renamed over the real one; if that rename
        // fails, the old file is deleted and the rename retried. Every error is ignored, so a
        // failed save only costs rework on the next run.
        try {
            File tmp = new File(filesDir, "launcher_state.json.tmp");
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                out.write(stateJson.toString().getBytes(StandardCharsets.UTF_8));
            }
            File finalFile = new File(filesDir, "launcher_state.json");
            if (!tmp.renameTo(finalFile)) {
                finalFile.delete();
                tmp.renameTo(finalFile);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Tenta a atualização do APK descrita no manifesto. Devolve true se a
     * instalação foi iniciada; APKs já recusados não são tentados de novo.
     */
    public boolean tryApkUpdate(JSONObject apkUpdate, String manifestUrl) throws ApkLinkException, JSONException {
        // A missing "caminho" sanitises to null; the SHA-256 is lower-cased so it can be matched
        // against the rejection list.
        String expectSha256 = apkUpdate.optString("sha256", "").toLowerCase(Locale.ROOT);
        String sourcePath = sanitizePath(apkUpdate.optString("caminho", ""));
        String directUrl = apkUpdate.optString("url", "");

        // A descriptor that carries only a MediaFire folder URL switches to folder mode: the URL
        // becomes apkUrl and the folder's .apk files are examined.
        if (sourcePath == null && extractFolderKey(directUrl) != null) {
            apkUrl = directUrl;
            return checkApkUpdate();
        }

        // Without a positive size, a 64-hex SHA-256 and some location, no download is attempted.
        // When a URL is present it is handed to UpdateNotifier on the UI thread, and the method
        // still returns false.
        if (apkUpdate.optLong("tamanho", 0) <= 0 || !expectSha256.matches("[a-f0-9]{64}") || (sourcePath == null && directUrl.isEmpty())) {
            if (!directUrl.isEmpty()) {
                LauncherActivity activity = (LauncherActivity) ui;
                activity.runOnUiThread(new UpdateNotifier(activity, directUrl, 0));
            }
            return false;
        }

        // An APK whose hash was recorded as rejected is never downloaded again until resetRejected
        // clears the list.
        JSONObject rejected = stateJson.optJSONObject("apk_recusados");
        if (rejected != null && rejected.has(expectSha256)) return false;

        return downloadAndInstall(apkUpdate.getLong("tamanho"), expectSha256,
                new ApkLinkResolver(this, sourcePath, manifestUrl, directUrl));
    }

    /**
     * Atualização do próprio APK. Se apkUrl não é pasta do MediaFire, lê dela um
     * manifesto JSON do APK. Sendo pasta, lista os .apk, escolhe o de maior
     * número de versão no nome (maior que o instalado) ou, sem número, o mais
     * recente que não seja o próprio APK instalado, e o baixa e instala.
     */
    public boolean checkApkUpdate() throws ApkLinkException, JSONException {
        // A true result always means the installer was posted; false lets the game update go on.
        File updateDirectory = new File(filesDir, "apk_update");
        String folderKey = extractFolderKey(apkUrl);
        if (folderKey == null) {
            // Manifesto JSON do APK.
            JSONObject manifest;
            try {
                // Any network or parse failure of the APK descriptor silently returns false, and
                // the game update continues.
                manifest = new JSONObject(new String(downloadBytesNoCache(apkUrl), StandardCharsets.UTF_8));
            } catch (Exception e) {
                return false;
            }
            // When no newer version is offered, leftovers of earlier APK downloads are removed.
            if (manifest.optInt("versionCode", 0) <= installedVersionCode) {
                deleteRecursively(updateDirectory);
                return false;
            }
            return tryApkUpdate(manifest, apkUrl);
        }

        ArrayList<JSONObject> files;
        try {
            // A failed folder listing returns false, but cancellation is still rethrown.
            files = listFolderFiles(folderKey);
        } catch (ApkLinkException caughtCancelled) {
            throw caughtCancelled;
        } catch (Exception e) {
            return false;
        }

        JSONObject best = null;
        int bestVersion = -1;
        String bestCreated = "";
        String installedSha256 = null;
        for (JSONObject file : files) {
            String fileName = file.optString("filename", "");
            String sha256Hex = file.optString("hash", "").toLowerCase(Locale.ROOT);
            // Candidates must end in .apk, carry a 64-hex hash, a positive size and an
            // alphanumeric quick key, and not be password protected.
            if (!fileName.toLowerCase(Locale.ROOT).endsWith(".apk") || !sha256Hex.matches("[a-f0-9]{64}")
                    || file.optLong("size", 0) <= 0 || !file.optString("quickkey", "").matches("[A-Za-z0-9]+")
                    || "yes".equals(file.optString("password_protected", "no"))) continue;
            JSONObject rejected = stateJson.optJSONObject("apk_recusados");
            if (rejected != null && rejected.has(sha256Hex)) continue; // não repete um erro de instalação
            // The number must follow the start of the name or a "-", "_" or space: "game-57.apk"
            // and "57.apk" give 57, "game57.apk" gives -1, and at most nine digits keep parseInt
            // in int range.
            Matcher nameVersion = Pattern.compile("(?:^|[-_ ])(\\d{1,9})\\.apk$", Pattern.CASE_INSENSITIVE).matcher(fileName);
            int version = nameVersion.find() ? Integer.parseInt(nameVersion.group(1)) : -1;
            // A numbered APK that is not newer than the installed version is skipped.
            if (version >= 0 && version <= installedVersionCode) continue;
            // Sem versão no nome: compara com o SHA-256 do APK instalado, guardado no
            // estado pela chave caminho:tamanho:data para não recalcular a cada abertura.
            if (version < 0) {
                if (installedSha256 == null) {
                    try {
                        File installedFile = new File(context.getPackageCodePath());
                        // Path, length and modification time identify the installed APK, so its
                        // hash is computed once per install and reused afterwards.
                        String identity = installedFile.getAbsolutePath() + ":" + installedFile.length() + ":" + installedFile.lastModified();
                        if (identity.equals(stateJson.optString("apk_instalado_chave", ""))) {
                            installedSha256 = stateJson.optString("apk_instalado_sha256", "");
                        } else {
                            // Hashing the whole installed APK drives the progress bar through
                            // sha256OfFile and can be cancelled.
                            installedSha256 = sha256OfFile(installedFile, installedFile.length());
                            stateJson.put("apk_instalado_chave", identity);
                            stateJson.put("apk_instalado_sha256", installedSha256);
                            saveState();
                        }
                    } catch (Exception ignored) { installedSha256 = ""; }
                }
                if (sha256Hex.equals(installedSha256)) continue; // já é o instalado
            }
            String created = file.optString("created_utc", file.optString("created", ""));
            // A higher name version wins, so any numbered APK beats an unnumbered one (-1); ties
            // go to the later "created" string by string comparison. For example, with 9
            // installed, "a-10.apk" and "a-12.apk" lead to 12.
            if (best == null || version > bestVersion
                    || version == bestVersion && created.compareTo(bestCreated) > 0) {
                best = file;
                bestVersion = version;
                bestCreated = created;
            }
        }
        if (best == null) {
            deleteRecursively(updateDirectory);
            return false;
        }

        // The chosen file's own size, hash and quick key drive the download.
        return downloadAndInstall(best.optLong("size"), best.optString("hash").toLowerCase(Locale.ROOT),
                new DirectUrlResolver(best.optString("quickkey")));
    }

    public void checkCancelled() throws ApkLinkException {
        if (cancelled) throw new ApkLinkException();
    }

    /** SHA-256 de um arquivo grande em pedaços de 64 KiB, com checagem de cancelamento. */
    public String sha256OfFile(File file, long total) throws ApkLinkException, IOException, NoSuchAlgorithmException {
        // total is used only as the denominator of the progress bar.
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (FileInputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[64 * 1024];
            long read = 0, lastUi = 0;
            int chunk;
            while ((chunk = input.read(buffer)) > 0) {
                checkCancelled();
                digest.update(buffer, 0, chunk);
                read += chunk;
                long now = System.currentTimeMillis();
                if (now - lastUi > 120) { ((LauncherActivity) ui).updateProgress(read, total); lastUi = now; }
            }
        }
        return toHex(digest.digest());
    }

    /**
     * Baixa um APK (retoma via .part, confere o SHA-256, apaga restos antigos). A
     * URL é pedida ao resolver a cada tentativa. Antes de devolver, confere
     * pacote, versão e assinatura do APK baixado.
     */
    public File downloadApk(long size, String sha256, UrlResolver resolver, File dir) throws ApkLinkException, RetryableException, Exception {
        // The name comes from the first 16 hex characters of the expected hash; both callers have
        // already checked that it has 64 characters.
        File localApk = new File(dir, "app-" + sha256.substring(0, 16) + ".apk");
        File partApk = new File(dir, localApk.getName() + ".part");
        if (!dir.isDirectory() && !dir.mkdirs()) throw new Exception("não consegui criar a pasta do download");
        // Limpeza: apaga tudo na pasta que não seja este APK ou o seu .part.
        File[] leftovers = dir.listFiles();
        if (leftovers != null)
            for (File entry : leftovers) {
                if (entry.equals(localApk) || entry.equals(partApk)) continue;
                entry.delete();
            }
        String barTitle = "Obtendo recursos: " + formatSize(size);
        LauncherActivity activity = (LauncherActivity) ui;
        activity.showMessage("Baixando nova versão do aplicativo");
        activity.postStatus(barTitle, "");
        activity.updateProgress(0, 0);
        // APK pronto e íntegro de uma tentativa anterior? Reusa sem baixar de novo.
        boolean ready = false;
        // A complete file from an earlier run is reused only when its size and SHA-256 both match.
        if (localApk.isFile() && localApk.length() == size) {
            ready = sha256OfFile(localApk, size).equalsIgnoreCase(sha256);
        }
        if (!ready) {
            localApk.delete(); // tamanho ou hash errados = tentativa anterior ruim
            // For example, a 100 MB APK with a 40 MB .part needs 60 + 100 + 32 = 192 MB free.
            long localState = Math.min(partApk.isFile() ? partApk.length() : 0, size);
            long freeBytes = new StatFs(dir.getAbsolutePath()).getAvailableBytes();
            long freeNeeded = (size - localState) + size + 32L * 1024 * 1024; // o que falta baixar + o tamanho do APK + reserva
            if (freeBytes < freeNeeded)
                throw new Exception("espaço insuficiente: faltam " + formatSize(freeNeeded - freeBytes) + " livres no aparelho");
            // Declining the data prompt is raised as cancellation, not as a failure.
            if (!activity.confirmMobileDataDownload(size - localState)) throw new ApkLinkException();
            Exception lastFail = null;
            for (int attempt = 0; attempt < 6 && !ready; attempt++) {
                checkCancelled();
                if (attempt > 0) {
                    activity.showMessage("Reconectando...");
                    Thread.sleep((long) attempt * 1500);
                    activity.showMessage("Baixando nova versão do aplicativo");
                }
                try {
                    // The resume offset is taken from the .part again on each attempt, so bytes
                    // written by a failed attempt are kept.
                    long from = partApk.isFile() ? partApk.length() : 0;
                    if (from > size) { partApk.delete(); from = 0; }
                    if (from < size) {
                        HttpURLConnection conn = openConnection(resolver.resolve(attempt), from);
                        try {
                            int code = conn.getResponseCode();
                            // A full 200 reply to a ranged request restarts the file from 0;
                            // setLength below truncates the .part.
                            if (code == 200 && from > 0) {
                                from = 0;
                            } else if (code != 200 && code != 206) {
                                throw new Exception("HTTP " + code + " no APK");
                            }
                            String contentType = conn.getContentType();
                            // Unlike the game files, an HTML reply is rejected here for every
                            // source.
                            if (contentType != null && contentType.toLowerCase(Locale.ROOT).startsWith("text/html"))
                                throw new Exception("o servidor não entregou o APK");
                            try (InputStream in = conn.getInputStream();
                                 RandomAccessFile out = new RandomAccessFile(partApk, "rw")) {
                                out.setLength(from);
                                out.seek(from);
                                byte[] buffer = new byte[65536];
                                for (long lastUi = 0, n; (n = in.read(buffer)) > 0; ) {
                                    checkCancelled();
                                    out.write(buffer, 0, (int) n);
                                    from += n;
                                    long now = System.currentTimeMillis();
                                    if (now - lastUi > 120) {
                                        activity.postStatus(barTitle, "Aplicativo (" + formatSize(from) + " / " + formatSize(size) + ")");
                                        activity.updateProgress(from, size);
                                        lastUi = now;
                                    }
                                }
                            }
                        } finally {
                            conn.disconnect();
                        }
                    }
                    // The length is checked before hashing, so a short file fails fast and the
                    // next attempt resumes.
                    if (partApk.length() != size) throw new Exception("APK incompleto");
                    activity.postStatus(barTitle, "Aplicativo - Conferindo");
                    String downloadedSha256 = sha256OfFile(partApk, size);
                    // A hash mismatch deletes the .part, so the next attempt downloads from
                    // scratch.
                    if (!downloadedSha256.equalsIgnoreCase(sha256)) {
                        partApk.delete(); // corrompido: próxima tentativa começa limpa
                        throw new Exception("APK corrompido no download");
                    }
                    localApk.delete();
                    if (!partApk.renameTo(localApk)) throw new Exception("não consegui gravar o APK");
                    ready = true;
                } catch (ApkLinkException caughtCancelled) {
                    throw caughtCancelled;
                } catch (Exception e) {
                    lastFail = e;
                }
            }
            // After six attempts, the last recorded error is thrown to downloadAndInstall, which
            // offers a retry.
            if (!ready) throw lastFail != null ? lastFail : new Exception("falha ao baixar o APK");
        }
        // Confere pacote, versão e assinatura antes de lançar o instalador.
        PackageManager pm = context.getPackageManager();
        // These checks run on both the reused file and the fresh download. An unreadable APK or a
        // signature mismatch is flagged false, which makes downloadAndInstall show a dialog; the
        // wrong package or a version that is not newer is flagged true and only recorded.
        PackageInfo archive = getArchivePackageInfo(pm, localApk.getAbsolutePath());
        if (archive == null)
            throw new RetryableException("o arquivo publicado não é um APK válido", false);
        if (!context.getPackageName().equals(archive.packageName))
            throw new RetryableException("o APK publicado é de outro aplicativo (" + archive.packageName + ")", true);
        if (archive.versionCode <= installedVersionCode)
            throw new RetryableException("o APK publicado não é mais novo que o instalado (código " + archive.versionCode + ")", true);
        // Signatures are compared by the SHA-256 of the first signer certificate; if either value
        // is null the APK is rejected as well.
        String archiveSignature = signatureSha256(archive);
        String installedSignature = signatureSha256(pm.getPackageInfo(context.getPackageName(), Build.VERSION.SDK_INT >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES));
        if (archiveSignature == null || installedSignature == null || !archiveSignature.equals(installedSignature))
            throw new RetryableException("a versão nova (código " + archive.versionCode + ") foi assinada com outra chave e não instala por cima desta", false);
        activity.updateProgress(1, 1);
        return localApk;
    }

    /**
     * Baixa e instala uma atualização do APK. Sucesso lança a instalação; um APK
     * recusado é guardado em "apk_recusados" para não ser tentado de novo; outros
     * erros perguntam se deve tentar de novo.
     */
    public boolean downloadAndInstall(long size, String sha256, UrlResolver resolver) throws ApkLinkException, JSONException {
        // Each pass runs the whole downloadApk. A retry chosen in the dialog loops back here and
        // resumes from the kept .part file.
        File updateDirectory = new File(filesDir, "apk_update");
        while (true) {
            try {
                checkCancelled();
                File localApk = downloadApk(size, sha256, resolver, updateDirectory);
                LauncherActivity activity = (LauncherActivity) ui;
                // Returning true makes performUpdate stop, leaving the installer in control.
                activity.runOnUiThread(new ApkInstaller(activity, localApk, 0));
                return true;
            } catch (ApkLinkException caughtCancelled) {
                throw caughtCancelled;
            } catch (RetryableException failure) {
                String error = failure.getMessage();
                JSONObject rejected = stateJson.optJSONObject("apk_recusados");
                // The rejection list is replaced by a fresh object once it holds more than 40
                // entries, so at most 41 hashes are kept; the current hash is then added with its
                // message.
                if (rejected == null || rejected.length() > 40) rejected = new JSONObject();
                rejected.put(sha256, error);
                stateJson.put("apk_recusados", rejected);
                saveState();
                // Rejected downloads are deleted, so a later run never reuses that file.
                deleteRecursively(updateDirectory);
                // For the false flag, the worker thread blocks on the latch until the dialog
                // counts it down; the retry choice is ignored on this path.
                if (!failure.retryable) {
                    // Mostra o erro e espera o aviso ser fechado.
                    LauncherActivity activity = (LauncherActivity) ui;
                    CountDownLatch latch = new CountDownLatch(1);
                    boolean[] retry = new boolean[]{false};
                    activity.runOnUiThread(new InstallErrorDialog(activity, latch, error, false, retry));
                    try {
                        latch.await();
                    } catch (InterruptedException ignored) {
                    }
                }
                return false;
            } catch (Exception failure) {
                // Outros erros: pergunta se deve tentar de novo.
                String reason = failure.getMessage() != null ? failure.getMessage() : failure.getClass().getSimpleName();
                LauncherActivity activity = (LauncherActivity) ui;
                CountDownLatch latch = new CountDownLatch(1);
                boolean[] retry = new boolean[]{false};
                activity.runOnUiThread(new InstallErrorDialog(activity, latch, reason, true, retry));
                boolean again = false;
                try {
                    latch.await();
                    again = retry[0];
                } catch (InterruptedException ignored) {
                }
                if (!again) return false;
            }
        }
    }

    /** Lista os arquivos (até 50 blocos) de uma pasta pública do MediaFire pela API. */
    public ArrayList<JSONObject> listFolderFiles(String folderKey) throws Exception {
        // Only direct files of the folder are listed, without recursion, for at most 50 chunks;
        // the raw API objects are returned for checkApkUpdate to filter.
        ArrayList<JSONObject> files = new ArrayList<>();
        boolean hasMore = true;
        for (int chunk = 1; hasMore && chunk <= 50; chunk++) {
            checkCancelled();
            String requestUrl = "https://www.mediafire.com/api/1.5/folder/get_content.php?folder_key=" + folderKey
                + "&content_type=files&chunk=" + chunk + "&response_format=json";
            JSONObject response = new JSONObject(new String(downloadBytes(requestUrl), StandardCharsets.UTF_8)).getJSONObject("response");
            if (!"Success".equals(response.optString("result")))
                throw new Exception("MediaFire: a pasta não é pública ou não existe");
            JSONObject content = response.getJSONObject("folder_content");
            hasMore = "yes".equals(content.optString("more_chunks", "no"));
            JSONArray listed = content.optJSONArray("files");
            if (listed == null) continue;
            for (int i = 0; i < listed.length(); i++) files.add(listed.getJSONObject(i));
        }
        return files;
    }

}
