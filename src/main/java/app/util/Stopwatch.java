/*
 * Measures wall-clock milliseconds from start; a start call while running keeps the first start
 * time.
 */
package app.util;

public final class Stopwatch {
    public boolean running;
    public long startTime = -1;
    public long stopTime = -1;

    public final synchronized void start() {
        if (running) return;

        startTime = System.currentTimeMillis();
        stopTime = -1;
        running = true;
    }

    /**
     * Returns 0 before any start; with no stop time, counts up to now.
     */
    public final synchronized long getElapsedMillis() {
        if (startTime < 0) return 0L;

        long end = (stopTime < 0) ? System.currentTimeMillis() : stopTime;
        return end - startTime;
    }
}
