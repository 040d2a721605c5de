package app.voice;

import java.net.URL;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Resolves the APK download URL.
 *
 * When an apk path and a base URL are both set, the path is resolved against the base URL.
 * Otherwise, with an apk path, resolveFileUrl is used when no link is set or on even attempts;
 * else the HTTPS link is used, with MediaFire /file/ links resolved via resolveMediaFireLink.
 */
public final class ApkLinkResolver implements UrlResolver {
    public final LauncherUpdater helper;
    public final String apkUrl;
    public final String baseUrl;
    public final String link;

    public ApkLinkResolver(LauncherUpdater helper, String apkUrl, String baseUrl, String link) {
        this.helper = helper;
        this.apkUrl = apkUrl;
        this.baseUrl = baseUrl;
        this.link = link;
    }

    @Override
    public String resolve(int attempt) throws Exception {
        if (apkUrl != null && baseUrl != null) {
            // A base URL wins on every attempt. The path is encoded before being resolved against
            // it.
            return new URL(new URL(baseUrl), LauncherUpdater.encodePath(apkUrl)).toString();
        }
        // When both sources exist, even attempts (0, 2, ...) use the file path and odd ones use
        // the link. link is dereferenced here, so it must not be null when apkUrl is set.
        if (apkUrl != null && (link.isEmpty() || attempt % 2 == 0)) {
            return helper.resolveFileUrl(apkUrl);
        }
        URL parsed = new URL(link);
        // Only HTTPS is accepted, and http links fail.
        if (!"https".equalsIgnoreCase(parsed.getProtocol())) {
            throw new Exception("O APK precisa de um link HTTPS");
        }
        String host = parsed.getHost().toLowerCase(Locale.ROOT);
        // Only the bare and www hosts count as MediaFire. Links on other hosts are returned
        // unchanged.
        if (host.equals("mediafire.com") || host.equals("www.mediafire.com")) {
            // Only the key after /file/ is passed on, so /file/abc123/app.apk gives abc123. Folder
            // links don't match.
            Matcher fileMatcher = Pattern.compile("^/file/([A-Za-z0-9]+)")
                    .matcher(parsed.getPath());
            if (!fileMatcher.find()) {
                throw new Exception(
                        "Informe o link do arquivo APK no MediaFire, " +
                                "não o link da pasta");
            }
            return LauncherUpdater.resolveMediaFireLink(fileMatcher.group(1));
        }
        return link;
    }
}
