// The host's part of the start command, standing in for the phone: brings the backend stand-in up
// on a data file, opens MainActivity in Robolectric (MainScreenRun) at the given position, prints
// what the main screen shows, and stops the backend.
// Arguments: data file, keystore, keystore password, latitude, longitude.
package com.draveno.weathernotify.host;

import com.draveno.weathernotify.backend.BackendServer;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

import java.nio.file.Paths;

public class Start {
    public static void main(String[] args) throws Exception {
        // System properties, as Robolectric loads MainScreenRun anew in its own class loader.
        System.setProperty("start.latitude", args[3]);
        System.setProperty("start.longitude", args[4]);
        BackendServer backend = BackendServer.start(Paths.get(args[0]), Paths.get(args[1]), args[2]);
        Result result;
        try {
            result = JUnitCore.runClasses(MainScreenRun.class);
        } finally {
            backend.stop();
        }
        System.out.println("tests run: " + result.getRunCount() + ", failed: " + result.getFailureCount() + ", ignored: " + result.getIgnoreCount());
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
