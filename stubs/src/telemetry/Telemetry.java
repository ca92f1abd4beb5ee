// Stand-in for the telemetry client whose library isn't served: it holds no events, so flush has
// nothing to send.
package telemetry;

public class Telemetry {
    private static final Telemetry INSTANCE = new Telemetry();

    public static Telemetry getInstance() {
        return INSTANCE;
    }

    public void flush() {
    }
}
