package window;

/**
 * Runs when an overlay window waited for the user longer than the time given to
 * StandOutWindowService.scheduleTimeout.
 */
public interface TimeoutCallback {
    void onTimeout();
}
