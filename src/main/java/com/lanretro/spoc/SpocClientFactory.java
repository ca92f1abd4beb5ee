package com.lanretro.spoc;

/**
 * Gives the one SPoC client of the app.
 */
public class SpocClientFactory {

    private static SpocClient instance;

    public static synchronized SpocClient getInstance() {
        if (instance == null) {
            instance = new SpocClientImpl();
        }
        return instance;
    }
}
