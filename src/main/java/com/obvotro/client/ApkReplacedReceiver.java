/*
 * Handles this app's own package-replaced broadcast: reads and clears the apk_reabrir mark from
 * the launcher preferences, and reopens LauncherActivity when the mark is recent.
 */
package com.obvotro.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class ApkReplacedReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        if (!"android.intent.action.MY_PACKAGE_REPLACED".equals(intent.getAction())) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("launcher", 0);
        // A missing key reads as 0, which fails the markedAt > 0 check, so no mark means no
        // reopen.
        long markedAt = prefs.getLong("apk_reabrir", 0L);
        // The mark is cleared before the time check, so it is used up even when the launcher does
        // not reopen.
        prefs.edit().remove("apk_reabrir").apply();
        // Reopen the launcher only if the update was marked within the last 10 minutes
        if (markedAt > 0L && System.currentTimeMillis() - markedAt <= 600000L) {
            try {
                // A mark 540000 ms old reopens, but one 660000 ms old does not; NEW_TASK is needed
                // from a receiver context, and a failed start is ignored.
                context.startActivity(
                        new Intent(context, LauncherActivity.class)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (Exception ignored) {
            }
        }
    }
}
