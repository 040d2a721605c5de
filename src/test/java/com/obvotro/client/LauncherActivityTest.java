package com.obvotro.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.sun.net.httpserver.HttpServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.Start;
import stubs.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    @Test
    public void abreAtualizaEChegaAoJogo() throws Exception {
        HttpServer server = UpdateServer.start(new File("stubs/update"), 8765);
        try {
            Start.registerStorage();
            LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
            assertTrue(Start.runUntil(launcher::isFinishing, 30000));
            assertEquals("Atualização completa.", launcher.leftLabel.getText().toString());
            assertTrue(new File(launcher.getFilesDir(), "Data/jogo.mpk").isFile());
            assertEquals(MainActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        } finally {
            server.stop(0);
        }
    }
}
