/*
 * Builds a new AccessibilityStrategy for each call, picked by the Versions value passed in.
 * Callers must handle null, which comes back for NONE.
 */
package com.brarilia.passwordmanager.accessibilityservice.factory;

import com.brarilia.passwordmanager.accessibilityservice.JellyBeanStrategy;
import com.brarilia.passwordmanager.accessibilityservice.KitKatStrategy;
import com.brarilia.passwordmanager.accessibilityservice.LollipopStrategy;

public final class DialogFactory {
	
    public enum Versions {
        LOLLIPOP_VERSION,
        JELLYBEAN_VERSION,
        KITKAT_VERSION,
        NONE
    }

    public static AccessibilityStrategy create(Versions v) {
        switch (v) {
            case LOLLIPOP_VERSION:
                return new LollipopStrategy();
            case JELLYBEAN_VERSION:
                return new JellyBeanStrategy();
			case KITKAT_VERSION:
				return new KitKatStrategy();
            // NONE lands here, so callers get null instead of a strategy.
            default:
                return null;
        }
    }
}
