package prefs;

/**
 * Remembers the class name of the activity in front, or "" while none is.
 */
public final class ScreenTracker {
    private static String currentScreen = "";

    public static void setCurrentScreen(String screen) {
        currentScreen = screen;
    }
}
