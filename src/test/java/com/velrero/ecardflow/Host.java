/*
 * Polls a condition while moving the Robolectric main looper forward, so tests can wait for
 * background-thread work and for delayed main-thread posts alike.
 */
package com.velrero.ecardflow;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part in tests: runs the main looper while background work goes on.
 */
public class Host {

    /**
     * Runs the main looper, letting its clock go on, until the condition holds; fails after ten
     * seconds.
     */
    public static void waitFor(BooleanSupplier condition) {
        // The ten-second limit is wall time, not looper time.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            // Each round moves the looper's clock 10 ms and runs what falls due, then sleeps 10 ms
            // of real time so background threads can progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
