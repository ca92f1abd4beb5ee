/*
 * Base for overlay dialog windows that fixes the app name, icon and window flags, and adds helpers
 * to close a dialog and to convert dp to pixels.
 */
package com.brarilia.passwordmanager.accessibilityservice.dialog;

import android.util.DisplayMetrics;

import com.brarilia.passwordmanager.PManagerApplication;
import com.brarilia.passwordmanager.accessibilityservice.standout.StandOutWindowService;

import window.WindowFlags;

public abstract class BaseDialog extends StandOutWindowService {

    // in the following overrides, we specified default params and behavior for all dialogs
    @Override
    public String getAppName() {
        return "Brarilia PasswordManager";
    }

    @Override
    public int getAppIcon() {
        return 2131689474;
    }

    @Override
    public int getFlags(int id) {
        // Adds to the parent's flags, so every dialog has no decoration and can be neither moved
        // nor resized.
        return super.getFlags(id) | WindowFlags.FLAG_NO_DECORATION | WindowFlags.FLAG_NOT_MOVABLE | WindowFlags.FLAG_NOT_RESIZABLE;
    }

    /**
     * Closes the dialog window.
     */
    public void closeDialog() {
        // Window 0 is the id that dialogs are shown with; closeAll then handles any other windows
        // still open.
        close(0);
        closeAll();
    }

    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = PManagerApplication.Companion.getInstance().getResources().getDisplayMetrics();
        // Scales by horizontal dpi over the default 160 dpi; for example, at an xdpi of 320, 10 dp
        // gives 20 px.
        return Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }
}
