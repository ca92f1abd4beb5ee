/*
 * A fixed-window counter: each tryAcquire counts one call, and calls pass while the count stays
 * within limit. A fresh window starts once the current one is older than windowMillis.
 */
package app.security;

public class RateLimiter {

    public long windowStart;
    public long windowMillis;
    public long count;
    public long limit;



    /**
     * With a zero-length window and a limit of Long.MAX_VALUE, every call passes.
     */
    public RateLimiter() {
        this.resetWindow();
        this.windowMillis = 0;
        this.limit = Long.MAX_VALUE;
    }

    public RateLimiter(long windowMillis, long limit) {
        this.configure(windowMillis, limit);
    }

    public final void resetWindow() {
        this.windowStart = System.currentTimeMillis();
        this.count = 0;
    }

    public void configure(long windowMillis, long limit) {
        this.windowStart = System.currentTimeMillis();
        this.windowMillis = windowMillis;
        this.limit = limit;
        this.count = 0;
    }

    public boolean tryAcquire() {

        // The comparison is strictly greater. With a 1000 ms window and limit 2, calls at 0 and
        // 500 ms pass and the call at 1000 ms is refused. A call at 1001 ms resets the window and
        // passes. Refused calls still raise count.
        if (System.currentTimeMillis() - windowStart > windowMillis) {
            resetWindow();
        }
        count++;
        return count <= limit;

    }

    public void setLimit(long limit) {
        this.limit = limit;
    }

    public long getLimit() {
        return limit;
    }

}
