/*
 * A floating window that shows a message with a cancel button. It closes when the cancel button is
 * tapped, when Back, Home or Enter is pressed, or through the listener's onTimeout. start launches
 * the window service with a show intent and sets the static message and mode. createContent later
 * reads message for showMessage, and getFlags reads mode to decide whether the body can be moved.
 * Each close path calls resetAutoClose, which starts the 30-second autoClose timer again.
 */
package com.brarilia.passwordmanager.accessibilityservice.dialog;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;

import com.brarilia.passwordmanager.PManagerApplication;
import com.brarilia.passwordmanager.R;
import com.brarilia.passwordmanager.accessibilityservice.FormFillState;
import com.brarilia.passwordmanager.accessibilityservice.standout.StandoutFlags;
import com.brarilia.passwordmanager.accessibilityservice.standout.StandoutListener;
import com.brarilia.passwordmanager.accessibilityservice.standout.StandoutWindow;

import java.util.Timer;
import java.util.TimerTask;

public class InjectionDialog extends BaseFloatingDialog {

    private static final String logTag = InjectionDialog.class.getSimpleName();

    private Button cancelButton;
    private Timer autoCloseTimer;
    private static String message;
    private static FormFillState service;

    /**
     * BASIC and CANCELLED_BY_SYSTEM are the two values of mode. BASIC (0) is also the id passed to
     * close, and start always sets CANCELLED_BY_SYSTEM.
     */
    public static final int BASIC = 0;
    public static final int CANCELLED_BY_SYSTEM = 1;
    private static int mode;

    /**
     * autoClose stays false for 30000 ms after each call, then a Timer thread sets it true. Every
     * call cancels the previous Timer before starting its own.
     */
    @Override
    protected void resetAutoClose() {
        autoClose = false;
        if (autoCloseTimer != null) {
            autoCloseTimer.cancel();
        }
        Timer t = new Timer();
        autoCloseTimer = t;
        TimerTask tt = new TimerTask() {
            @Override
            public void run() {
                autoClose = true;
            }
        };

        t.schedule(tt, 30000);
    }

    @Override
    public int getIcon() {
        return android.R.drawable.ic_menu_close_clear_cancel;
    }

    private StandoutListener listener = new StandoutListener() {
        @Override
        public void onTimeout() {
            // onTimeout closes the window and then restarts the autoClose timer; an
            // IllegalArgumentException thrown anywhere in this block is ignored.
            try {
                close(BASIC);
                if (service != null) {
                    final Timer t2 = new Timer();
                    TimerTask tt2 = new TimerTask() {
                        @Override
                        public void run() {
                            t2.cancel();
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    if (service != null) {
                                    }
                                }
                            });
                        }
                    };
                    t2.schedule(tt2, 1000);
                }
                resetAutoClose();
            } catch (IllegalArgumentException ia) {
            }
        }
    };

    @Override
    public boolean onKeyEvent(KeyEvent event) {
        // Back, Home and Enter close the window and restart the autoClose timer; the method
        // returns false for every key, including these three.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                || event.getKeyCode() == KeyEvent.KEYCODE_HOME
                || event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            close(BASIC);
            resetAutoClose();
        }
        return false;
    }

    @Override
    public StandoutWindow.WindowParams getWindowParams(int id) {
        // The width is the shorter screen side, for example 1080 on a 1080x2340 display. The
        // height is -2, which is ViewGroup.LayoutParams.WRAP_CONTENT; the measured width and
        // height are not used in the returned parameters.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        final View view;
        LayoutInflater inflater2 = (LayoutInflater) this.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        view = inflater2.inflate(
                R.layout.injection_dialog, null, true);

        int minSize = Math.min(size.x, size.y);
        int width = minSize * 1 / 1;
        view.measure(width, minSize);
        width = view.getMeasuredWidth();
        int height = view.getMeasuredHeight();
        width = minSize * 1 / 1;
        return new StandoutWindow.WindowParams(id,
                width, -2,
                0);
    }

    @Override
    public void createContent(int id, FrameLayout dynamicSpace) {
        keyEventsEnabled = true;

        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // This inflation attaches the layout to dynamicSpace; the view inflated in getWindowParams
        // is only measured.
        View v = inflater.inflate(R.layout.injection_dialog, dynamicSpace, true);

        cancelButton = v.findViewById(
                R.id.cancel_btn_floating_window);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close(BASIC);
                resetAutoClose();
            }
        });

        // showMessage gets the listener with 10000, so the window can close itself through
        // onTimeout as well as by the user.
        showMessage(message, listener, 10000);
        resetAutoClose();
    }

    @Override
    public int getFlags(int id) {
        // In CANCELLED_BY_SYSTEM mode the window adds FLAG_BODY_MOVE_ENABLE so it can be dragged;
        // both modes add the hide and no-focus flags to the base flags.
        if (mode == CANCELLED_BY_SYSTEM) {
            return super.getFlags(id) | StandoutFlags.FLAG_BODY_MOVE_ENABLE
                    | StandoutFlags.FLAG_WINDOW_HIDE_ENABLE | StandoutFlags.FLAG_NO_FOCUS;
        }
        return super.getFlags(id)
                | StandoutFlags.FLAG_WINDOW_HIDE_ENABLE | StandoutFlags.FLAG_NO_FOCUS;
    }

    public static void start(Context ctx, Class<? extends StandoutWindow> where, String msg) {
        // The statics are assigned after startService is called, and service is always reset to
        // null here.
        ctx.startService(getShowIntent(ctx, where));
        message = msg;
        mode = CANCELLED_BY_SYSTEM;
        service = null;
    }


    @Override
    public void onDestroy() {
        PManagerApplication.onWindowDestroyed();
        com.squareup.a.a.a();
        super.onDestroy();
    }
}
