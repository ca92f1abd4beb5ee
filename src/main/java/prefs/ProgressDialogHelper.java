/*
 * Keeps at most one progress dialog per helper. The first show creates it, later shows only change
 * its message, and dismiss hides it.
 */
package prefs;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * One indeterminate, non-cancelable progress dialog per owner: show(message) opens or updates it,
 * dismiss() closes it.
 */
public class ProgressDialogHelper {
    private final Context context;
    private ProgressDialog dialog;

    public ProgressDialogHelper(Context context) {
        this.context = context;
    }

    public void show(String message) {
        // The dialog is built once and reused, so repeated show calls never stack dialogs.
        if (dialog == null) {
            dialog = new ProgressDialog(context);
            dialog.setIndeterminate(true);
            dialog.setCancelable(false);
        }
        dialog.setMessage(message);
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    public void dismiss() {
        // The dialog object is kept after dismissing, so a later show reopens the same one.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
