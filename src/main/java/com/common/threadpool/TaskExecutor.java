package com.common.threadpool;

import java.util.concurrent.Executor;

/**
 * Runs tasks off the calling thread.
 */
public interface TaskExecutor extends Executor {
}
