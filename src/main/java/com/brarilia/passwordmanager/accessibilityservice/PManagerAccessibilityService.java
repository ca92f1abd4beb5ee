/*
 * Watches accessibility events from other apps and decides when a text field should start an
 * autofill attempt through the shared FormFillState singleton. Each event passes a chain of early
 * returns: the lock screen, a missing state or event, the package filter and ignore pattern, a
 * one-second duplicate-node window, and content-change events, which only set autoFillDone. Clicks
 * on non-edit nodes try a fill at once. Edit-text events that pass are throttled against
 * lastFillTime, resolved with findNodeToFill, and handed to tryFill 500 ms later on the main
 * thread, with finishFill called after a successful tryFill.
 */
package com.brarilia.passwordmanager.accessibilityservice;

import android.accessibilityservice.AccessibilityService;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Toast;

import com.brarilia.passwordmanager.PManagerApplication;
import com.brarilia.passwordmanager.R;
import com.brarilia.passwordmanager.AppReset;
import com.brarilia.passwordmanager.accessibilityservice.forms.FormRegistry;
import com.brarilia.passwordmanager.accessibilityservice.forms.FormUtils;
import com.brarilia.passwordmanager.utils.PackageFilter;

import java.util.Timer;
import java.util.TimerTask;

public class PManagerAccessibilityService extends AccessibilityService {

    private static final String logTag = PManagerAccessibilityService.class
            .getSimpleName();

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // disableSelf does not end this call, so on API 28 and above the rest of the method still
        // runs for the current event.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            //to keep service disabled, for Android P and above
            disableSelf();
        }

        KeyguardManager km = (KeyguardManager) getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
        // Events that arrive while the keyguard is in restricted input mode are dropped, so
        // nothing is filled over the lock screen.
        if (km != null && km.inKeyguardRestrictedInputMode()) {
            return;
        }

        FormFillState state = FormFillState.getInstance();
        if (state == null || event == null) {
            return;
        }

        final AccessibilityEvent ev = AccessibilityEvent.obtain(event);
        // A null package name becomes an empty string, so the filter and the pattern matcher below
        // always get a non-null value.
        String packName = (ev.getPackageName() != null) ? ev.getPackageName().toString() : "";

        // The package filter applies only on API 26 and above, and only when AppReset.isEnabled is
        // true for the stored context; otherwise every package gets through this step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (AppReset.isEnabled(state.context)) {
                if (!PackageFilter.isAllowed(packName)) {
                    return;
                }
            }
        }

        // The pattern uses find, so a match anywhere in the package name is enough to skip the
        // event.
        if (FormFillState.ignoredPackagePattern.matcher(packName).find()) {
            return;
        }

        AccessibilityNodeInfo root;

        try {
            // getSource may throw NullPointerException here; that case and a null source both end
            // handling.
            root = event.getSource();
        } catch (NullPointerException npe) {
            return;
        }

        if (root == null) {
            return;
        }

        long now = System.currentTimeMillis();

        // skip the same node if it was already handled less than a second ago
        if (state.lastNode != null && state.lastNode.hashCode() == root.hashCode()
                && now - state.lastEventTime <= 1000) {
            return;
        }

        CharSequence className = event.getClassName();
        boolean isEditableClass = false;
        // isEditableClass needs the exact class name android.widget.EditText and an editable
        // source; it lets the event past both the content-change filter and the EditText gate
        // below.
        if (className != null && event.getClassName().equals("android.widget.EditText") &&
                event.getSource().isEditable() == true) {
            isEditableClass = true;
        }

        int eventType = event.getEventType();

        // Content-change events on other nodes never start a fill; they only look for the marker
        // text in the description or text, which sets autoFillDone.
        if (eventType == AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED
                && !isEditableClass) {
            if (FormUtils.asString(root.getContentDescription()).equals("Blur: auto-fill done") ||
                    FormUtils.asString(root.getText()).equals("Blur: auto-fill done")) {
                state.autoFillDone = true;
            }

            return;
        }

        FormUtils.logNode("Got event " + Integer.toHexString(eventType), root);

        if (FormUtils.isEditText(root)) {
            // An edit-text root goes on only for a focus event, an editable EditText event, or a
            // click on a field that is already focused.
            if (!(eventType == AccessibilityEvent.TYPE_VIEW_FOCUSED ||
                    isEditableClass ||
                    (eventType == AccessibilityEvent.TYPE_VIEW_CLICKED && root.isFocused()))) {
                return;
            }
        } else {
            // Try filling it if a text field was clicked
            if (eventType == AccessibilityEvent.TYPE_VIEW_CLICKED
                    && !packName.equals("com.brarilia.passwordmanager")) {
                AccessibilityNodeInfo nodeToFill = FormFillState.findNodeToFill(root);
                if (state.tryFill(packName, nodeToFill, root)) {
                    state.finishFill();
                }
            }
            return;
        }

        // No fill starts within 1000 ms of state.lastFillTime, and in that case lastNode and
        // lastEventTime are not updated either.
        if ((now - state.lastFillTime) > 1000) {
            state.lastEventTime = now;
            state.lastNode = root;
            // A root whose hash matches the stored clickedNode finishes the fill without a new
            // attempt.
            if (state.clickedNode != null && root.hashCode() == state.clickedNode.hashCode()) {
                state.finishFill();
                return;
            }
            state.packageAllowed = PackageFilter.isAllowed(packName);
            AccessibilityNodeInfo nodeToFill = FormFillState.findNodeToFill(root);
            if (nodeToFill != null) {
                // The attempt waits 500 ms on a Timer thread and is then posted to the main
                // looper, so tryFill and finishFill run on the main thread; the timer cancels
                // itself so its thread ends after one run.
                final Timer timer = new Timer();
                TimerTask as = new TimerTask() {
                    @Override
                    public void run() {
                        timer.cancel();
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                FormFillState fm = state;
                                if (fm.tryFill(packName, nodeToFill, root)) {
                                    fm.finishFill();
                                }
                            }
                        });
                    }
                };

                timer.schedule(as, 500);
            }
        }
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        FormRegistry.init();
        Toast.makeText(PManagerApplication.getInstance(), getString(R.string.accessibility_service_is_enabled), Toast.LENGTH_SHORT).show();
        super.onServiceConnected();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
