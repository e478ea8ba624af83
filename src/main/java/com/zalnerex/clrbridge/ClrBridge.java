/*
 * Declares a lifecycle contract of start, stop and a running-state query.
 */
package com.zalnerex.clrbridge;

public interface ClrBridge {
    void start();
    void stop();
    boolean isRunning();
}
