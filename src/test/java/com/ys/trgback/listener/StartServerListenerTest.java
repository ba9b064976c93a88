/*
 * Checks that StartServerListener writes a starting banner and a stopping banner, each with the
 * version, to standard error.
 */
package com.ys.trgback.listener;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class StartServerListenerTest {

    @Test
    public void deployAndStopLogTheVersion() {
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream err = System.err;
        // System.err is swapped to capture the banners, and the finally restores it even if the
        // listener throws.
        System.setErr(new PrintStream(log, true));
        try {
            StartServerListener listener = new StartServerListener();
            // A null event is passed, so the test holds only while the listener never reads the
            // event.
            listener.contextInitialized(null);
            listener.contextDestroyed(null);
        } finally {
            System.setErr(err);
        }
        String text = log.toString();
        assertTrue(text, text.contains(">>>>>>>>>> Trigger Back Http Server Starting <<<<<<<<<< VERSION: 2.2.5"));
        assertTrue(text, text.contains(">>>>>>>>>> Trigger Back Http Server Stopping <<<<<<<<<< VERSION: 2.2.5"));
    }
}
