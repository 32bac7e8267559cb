package com.quavatra.cloud;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The thread that runs the blocking cloud calls, one after another, off the main thread.
 */
public class CloudManager {

    private static CloudManager instance;

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static synchronized CloudManager getInstance() {
        if (instance == null) {
            instance = new CloudManager();
        }
        return instance;
    }

    private CloudManager() {
    }

    public ExecutorService getExecutor() {
        return executor;
    }
}
