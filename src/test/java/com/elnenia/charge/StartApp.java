package com.elnenia.charge;

import com.elnenia.charge.server.ChargeServer;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The README's start: starts the backend stand-in, points the app at it (charge.server) and runs
 * Boot, which launches the app under Robolectric and prints each screen.
 */
public class StartApp {

    public static void main(String[] args) throws Exception {
        // Robolectric then instruments the Android jars itself instead of using its
        // preinstrumented ones.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // Port 0 lets the system pick a free port, so url() is read only after start.
        ChargeServer server = ChargeServer.start(0);
        // Set before Boot runs so the app reads this address when it starts.
        System.setProperty("charge.server", server.url());
        Result result = JUnitCore.runClasses(Boot.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        server.stop();
        // Robolectric leaves non-daemon threads alive: exit explicitly.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
