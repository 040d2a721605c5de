/*
 * Resolver that ignores the attempt number and hands rawLink unchanged to
 * LauncherUpdater.resolveMediaFireLink on every call.
 */
package app.voice;

/**
 * Resolves a MediaFire link via resolveMediaFireLink.
 */
public final class DirectUrlResolver implements UrlResolver {
    public final String rawLink;

    public DirectUrlResolver(String rawLink) {
        this.rawLink = rawLink;
    }

    @Override
    public String resolve(int attempt) throws Exception {
        return LauncherUpdater.resolveMediaFireLink(rawLink);
    }
}
