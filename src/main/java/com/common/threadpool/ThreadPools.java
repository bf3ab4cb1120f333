/*
 * Gives every caller one shared TaskExecutor whose execute passes each task straight to a single
 * static cached thread pool.
 */
package com.common.threadpool;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's shared background thread pool.
 */
public final class ThreadPools {
    /**
     * The cached pool reuses idle threads and starts a new one whenever none is free.
     */
    private static final ExecutorService POOL = Executors.newCachedThreadPool();

    private static final TaskExecutor EXECUTOR = new TaskExecutor() {
        @Override
        public void execute(Runnable command) {
            POOL.execute(command);
        }
    };

    private ThreadPools() {
    }

    public static TaskExecutor getExecutor() {
        return EXECUTOR;
    }
}
