package com.k12.englishgrammer.utils;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Runs disk work off the main thread.
 */
public class AppExecutors {
    private final Executor diskIO = Executors.newSingleThreadExecutor();

    public Executor diskIO() {
        return diskIO;
    }
}
