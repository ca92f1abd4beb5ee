/*
 * Lazily builds one shared IdscClient held in a static field; whichever getter runs first picks
 * the implementation, and every later call returns that same object.
 */
package com.lanretro.idsc;

import android.content.Context;

public class IdscClientFactory {
    public static IdscClient instance = null;

    public static enum IDSC_VERSION {
        VERSION_1, VERSION_2
    }

    public static IdscClient getIdscClient(Context context) {
        if (instance == null) {
            instance = new IdscClientImplSSOV2(context);
        }
        return instance;
    }

    public static IdscClient getIdscClient(Context context, IDSC_VERSION version) {
        // The version matters only while instance is null; once set, the argument is ignored, and
        // a null version on the first call returns null.
        if (instance == null && version == IDSC_VERSION.VERSION_2) {
            instance = new IdscClientImplSSOV2(context);
        } else if (instance == null && version == IDSC_VERSION.VERSION_1) {
            instance = new IdscClientImpl(context);
        }

        return instance;
    }

}
