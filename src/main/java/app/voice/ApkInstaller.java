/*
 * Installs a downloaded APK over the running app in steps chosen by mode. Mode 0 runs on the UI
 * thread: it switches the launcher to its progress panel, sets installing, clears awaitingConfirm
 * and starts a worker thread in mode 1. Mode 1 copies the file into a PackageInstaller session and
 * commits it with a PendingIntent aimed back at LauncherActivity. If mode 1 throws, the session is
 * abandoned and a failure-mode instance that holds the worker as its source is posted to the UI
 * thread, which shows the error.
 */
package app.voice;

import com.obvotro.client.LauncherActivity;

public final class ApkInstaller implements Runnable {
    public final int mode;
    /**
     * For the failure mode this is the failed mode 1 instance, so the activity is read as
     * source.source.
     */
    public final Object source;
    public final java.io.Serializable payload;

    public ApkInstaller(Object source, java.io.Serializable payload, int mode) {
        this.mode = mode;
        this.source = source;
        this.payload = payload;
    }

    @Override public void run() {
        switch (mode) {
            case 0: {
                LauncherActivity activity = (LauncherActivity) source;
                if (activity.destroyed) return;
                activity.showOnly(activity.progressPanel);
                activity.leftLabel.setText("Instalando nova versão do aplicativo");
                activity.centerLabel.setText("Preparando instalacao");
                activity.rightLabel.setText("Aguarde");
                activity.progressBar.setProgress(1.0f);
                activity.installing = true;
                activity.awaitingConfirm = false;
                // Session I/O blocks, so it runs on a named background thread rather than the UI
                // thread.
                new Thread(new ApkInstaller(activity, payload, 1), "mu-apk-install").start();
                break;
            }
            case 1: {
                android.content.pm.PackageInstaller.Session session = null;
                try {
                    android.content.pm.PackageInstaller installer = ((LauncherActivity) source).getPackageManager().getPackageInstaller();
                    android.content.pm.PackageInstaller.SessionParams params = new android.content.pm.PackageInstaller.SessionParams(
                        android.content.pm.PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                    // Limits the session to this app's own package, so only an update of the app
                    // itself can be committed.
                    params.setAppPackageName(((LauncherActivity) source).getPackageName());
                    params.setSize(((java.io.File) payload).length());
                    if (android.os.Build.VERSION.SDK_INT >= 31) SessionParamsHelper.setNoUserAction(params);
                    int sessionId = installer.createSession(params);
                    ((LauncherActivity) source).installSessionId = sessionId;
                    session = installer.openSession(sessionId);
                    try (java.io.InputStream in = new java.io.FileInputStream((java.io.File) payload);
                         java.io.OutputStream out = session.openWrite("app.apk", 0, ((java.io.File) payload).length())) {
                        byte[] buf = new byte[65536];
                        int n;
                        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                        // fsync flushes the written bytes to storage before the stream closes and
                        // the session is committed.
                        session.fsync(out);
                    }
                    android.content.SharedPreferences.Editor editor = ((LauncherActivity) source).getPrefs().edit();
                    editor.putLong("apk_reabrir", System.currentTimeMillis()).apply();
                    android.content.Intent intent = new android.content.Intent((LauncherActivity) source, LauncherActivity.class)
                        .setAction("com.obvotro.client.APK_INSTALL_RESULT");
                    int flags = android.app.PendingIntent.FLAG_UPDATE_CURRENT;
                    // From API 31 a PendingIntent must declare its mutability; mutable lets the
                    // installer add its status extras to the intent.
                    if (android.os.Build.VERSION.SDK_INT >= 31) flags |= android.app.PendingIntent.FLAG_MUTABLE;
                    // Using sessionId as the request code keeps each session's PendingIntent
                    // distinct.
                    android.app.PendingIntent pendingIntent = android.app.PendingIntent.getActivity((LauncherActivity) source, sessionId, intent, flags);
                    session.commit(pendingIntent.getIntentSender());
                    session.close();
                } catch (Exception e) {
                    if (session != null) {
                        // Errors while abandoning are ignored so that the original exception is
                        // still reported.
                        try { session.abandon(); } catch (Exception ignored) {}
                    }
                    ((LauncherActivity) source).runOnUiThread(new ApkInstaller(this, e, 2));
                }
                break;
            }
            default: {
                LauncherActivity activity = (LauncherActivity) ((ApkInstaller) source).source;
                Exception e = (Exception) payload;
                // Falls back to the exception's class name when it has no message.
                String msg = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
                activity.showInstallFailure(msg);
                break;
            }
        }
    }
}
