/*
 * Measures wall-clock milliseconds between start and stop; the constructor calls start, so a
 * caller only needs stop before reading the result.
 */
package app.security;

public class ElapsedTimer {
    public long startTime;
    public long endTime;

    public ElapsedTimer() {
        this.start();
    }

    /**
     * Until stop runs, endTime is 0 and the result is negative; for example, start at 1000 and
     * stop at 1250 gives 250.
     */
    public long getElapsedMillis() {
        return this.endTime - this.startTime;
    }

    public void start() {
        this.startTime = System.currentTimeMillis();
    }

    public void stop() {
        this.endTime = System.currentTimeMillis();
    }
}
