package com.quavatra.bill;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

/** main() entry: runs RunApp (the Robolectric-hosted app start) through JUnit. */
public class Launcher {
    public static void main(String[] args) {
        // "click:<id>" taps that view of the screen shown; "demo:login,skins,…" sets up the cloud
        // data (CloudData); any other argument names the activity
        StringBuilder clicks = new StringBuilder();
        for (String arg : args) {
            if (arg.startsWith("click:")) clicks.append(arg.substring(6)).append(' ');
            else if (arg.startsWith("demo:")) System.setProperty("demo", arg.substring(5));
            else System.setProperty("activity", arg);
        }
        System.setProperty("clicks", clicks.toString().trim());
        if (System.getProperty("robolectric.usePreinstrumentedJars") == null)
            System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result r = new JUnitCore().run(RunApp.class);
        r.getFailures().forEach(f -> System.err.println(f.getTrace()));
        // System.exit is needed: Robolectric's sandbox leaves non-daemon threads, on which
        // exec:java would otherwise wait forever after main() returns.
        System.exit(r.wasSuccessful() ? 0 : 1);
    }
}
