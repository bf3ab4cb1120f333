/*
 * Stand-in for Fast Android Networking (com.androidnetworking), which no registry serves for this
 * build. Written from the app's callers; only the members they use.
 */
package com.androidnetworking.common;

/**
 * How urgent a request is; it sets the priority of the thread that runs it.
 */
public enum Priority {
    LOW(Thread.MIN_PRIORITY),
    MEDIUM(Thread.NORM_PRIORITY);

    final int threadPriority;

    Priority(int threadPriority) {
        this.threadPriority = threadPriority;
    }
}
