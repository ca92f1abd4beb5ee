/*
 * Shows a list of CopyItem values in a dialog and copies the tapped value to the clipboard. show
 * stores the title and list in static fields and opens the dialog through BaseDialog with a
 * callback. setupContent then reads those fields to build the CopyPasteAdapter, and bindList sends
 * each tap to that callback. The callback copies item.value, shows the item's message, and starts
 * ClearClipboardService when AppReset allows clipboard clearing.
 */
package com.brarilia.passwordmanager.accessibilityservice.dialog;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brarilia.passwordmanager.PManagerApplication;
import com.brarilia.passwordmanager.R;
import com.brarilia.passwordmanager.AppReset;
import com.brarilia.passwordmanager.accessibilityservice.FormFillState;
import com.brarilia.passwordmanager.accessibilityservice.adapters.CopyPasteAdapter;
import com.brarilia.passwordmanager.accessibilityservice.adapters.FormItem;
import com.brarilia.passwordmanager.accessibilityservice.items.CopyItem;
import com.brarilia.passwordmanager.activities.BaseActivity;
import com.brarilia.passwordmanager.services.ClearClipboardService;
import com.brarilia.passwordmanager.utils.SessionTracker;

import java.util.ArrayList;

public class CopyPasteDialog extends BaseDialog {

    private static final String logTag = CopyPasteDialog.class.getSimpleName();

    /**
     * Static and set by show before the dialog opens, so a later show replaces the title and
     * list of an earlier one.
     */
    private static String title;
    private static ArrayList<CopyItem> items;

    @Override
    protected int getLayoutId() {
        return -1;
    }

    @Override
    protected void setupContent() {
        final TextView textView = contentView
                .findViewById(R.id.fill_title);
        // The title string resource takes the stored title as its format argument.
        textView.setText(getString(R.string.copy_paste_dialog_title, title));

        // The adapter is built with the FormFillState singleton's context, so that instance must
        // exist before the dialog opens.
        CopyPasteAdapter adapter = new CopyPasteAdapter(FormFillState.getInstance().context, items);
        listView.setAdapter(adapter);

        footerView.setVisibility(View.GONE);
    }

    @Override
    protected void bindList(final FormItem adapter) {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> listView, View v, final int position, long arg3) {
                // Taps do nothing while the static callback is null. Otherwise the callback runs
                // first and then the row icon becomes the copied icon, so the icon changes even
                // when copyToClipboard skips a null value.
                if (CopyPasteDialog.callback != null) {
                    DialogCallback itemCallback = CopyPasteDialog.callback;
                    adapter.getItem(position).toString();
                    itemCallback.onItemClicked(position);
                    ImageView iconImage = v.findViewById(R.id.generic_icon);
                    iconImage.setImageResource(R.drawable.copied_icon);
                }
            }
        });
    }

    @Override
    protected void setupActions() {
    }

    @Override
    protected String getDialogName() {
        return "Copy/Paste";
    }

    @Override
    public void onDestroy() {
        PManagerApplication.onWindowDestroyed();
        com.squareup.a.a.a();
        super.onDestroy();
    }

    public static void show(String ttl, final ArrayList<CopyItem> list) {
        items = list;
        title = ttl;
        show(new DialogCallback() {
            @Override
            public void onItemClicked(int position) {
                // Before copying, the callback sets skipAppReset and restarts the session timer
                // with the FormFillState context; position must be a valid index into the current
                // items list.
                BaseActivity.setSkipAppReset(true);
                SessionTracker.Companion.resetTimer(FormFillState.getInstance().context);

                CopyItem item = items.get(position);
                copyToClipboard("PwmData", item.value, item.messageRes);
            }
            @Override
            public void onActionClicked(String text) {
            }
            @Override
            public void onAuthenticationResult(boolean authenticate) {
            }
        }, CopyPasteDialog.class);
    }

    /**
     * Null text copies nothing and shows no toast. A messageRes of 0 copies silently. For any
     * other value, the toast shows that string resource and clipboard clearing starts if the
     * setting is on.
     */
    static void copyToClipboard(String label, String text, int messageRes) {
        if (text != null) {
            PManagerApplication application = PManagerApplication.getInstance();
            ((ClipboardManager) application.getApplicationContext().getSystemService("clipboard"))
                    .setPrimaryClip(ClipData.newPlainText(label, text));
            if (messageRes != 0) {
                Toast.makeText(application, application.getText(messageRes), Toast.LENGTH_SHORT).show();
            }
            if (AppReset.isClearClipboardEnabled(application)) {
                ClearClipboardService.start(application);
            }
        }
    }
}
