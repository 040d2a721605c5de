// O início: faz o papel do aparelho (o Robolectric é o Android aqui). Sobe o stand-in do servidor de
// atualização, registra o armazenamento, abre o LauncherActivity, deixa a atualização correr, abre a
// MainActivity que o launcher pede e imprime o que cada tela mostra.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obvotro.client.LauncherActivity;
import com.obvotro.client.MainActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h360dp-land-xxhdpi")
public final class Start {
    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        HttpServer server = UpdateServer.start(new File("stubs/update"), 8765);
        try {
            registerStorage();
            LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
            runUntil(() -> launcher.readyToProceed, 60000);
            print("LauncherActivity", launcher.getWindow().getDecorView(), "");
            runUntil(launcher::isFinishing, 10000);
            print("LauncherActivity", launcher.getWindow().getDecorView(), "");
            Intent game = shadowOf(launcher).getNextStartedActivity();
            MainActivity main = Robolectric.buildActivity(MainActivity.class, game).setup().get();
            print("MainActivity", main.getWindow().getDecorView(), "");
        } finally {
            server.stop(0);
        }
    }

    /** O armazenamento interno de um aparelho com 8 GiB livres (o StatFs do host dá 0 sem isto). */
    public static void registerStorage() {
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getFilesDir(), 4 << 20, 2 << 20, 2 << 20);
    }

    /** Roda a fila da thread principal até a condição valer ou o tempo acabar. */
    public static boolean runUntil(BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        return true;
    }

    static void print(String screen, View view, String indent) {
        if (indent.isEmpty()) System.out.println("== " + screen);
        if (view.getVisibility() != View.VISIBLE) return;
        System.out.println(indent + view.getClass().getSimpleName()
                + (view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "")
                + " " + view.getWidth() + "x" + view.getHeight());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(screen, ((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
