package com.brarilia.passwordmanager.accessibilityservice.standout;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Map;

import window.TimeoutCallback;

/**
 * A service that shows its content in overlay windows above other apps. Windows are opened by the
 * intent from getShowIntent and tracked per service class, so isShowing and closeAll work from
 * outside the service.
 */
public abstract class StandOutWindowService extends Service {

    /** As a window position: centre the window on that axis. */
    public static final int CENTER = Integer.MIN_VALUE;

    private static final String ACTION_SHOW = "standout.SHOW";
    private static final String ACTION_CLOSE_ALL = "standout.CLOSE_ALL";
    private static final String EXTRA_ID = "id";

    /** True while a shown window waits for the user; a pending timeout fires only then. */
    public static boolean waitForUser;

    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static Runnable pendingTimeout;
    private static final Map<Class<?>, SparseArray<StandOutWindow>> windowsByClass = new HashMap<>();

    public static Intent getShowIntent(Context context, Class<? extends StandOutWindowService> cls, int id) {
        return new Intent(context, cls).setAction(ACTION_SHOW).putExtra(EXTRA_ID, id);
    }

    public static boolean isShowing(Class<? extends StandOutWindowService> cls) {
        SparseArray<StandOutWindow> windows = windowsByClass.get(cls);
        return windows != null && windows.size() > 0;
    }

    public static void closeAll(Context context, Class<? extends StandOutWindowService> cls) {
        if (isShowing(cls)) {
            context.startService(new Intent(context, cls).setAction(ACTION_CLOSE_ALL));
        }
    }

    /** Replaces any earlier pending timeout: only the newest window's callback can fire. */
    public static void scheduleTimeout(final TimeoutCallback callback, long delayMillis) {
        cancelTimeout();
        pendingTimeout = new Runnable() {
            @Override
            public void run() {
                pendingTimeout = null;
                if (waitForUser) {
                    callback.onTimeout();
                }
            }
        };
        handler.postDelayed(pendingTimeout, delayMillis);
    }

    private static void cancelTimeout() {
        if (pendingTimeout != null) {
            handler.removeCallbacks(pendingTimeout);
            pendingTimeout = null;
        }
    }

    public abstract String getAppName();

    public abstract int getAppIcon();

    public int getFlags(int id) {
        return 0;
    }

    public abstract void onCreateView(int id, FrameLayout frame);

    public abstract StandOutLayoutParams createLayoutParams(int id, StandOutWindow window);

    /** Return true when the event is consumed. */
    public boolean onKeyEvent(int id, StandOutWindow window, KeyEvent event) {
        return false;
    }

    private SparseArray<StandOutWindow> windows() {
        SparseArray<StandOutWindow> windows = windowsByClass.get(getClass());
        if (windows == null) {
            windows = new SparseArray<>();
            windowsByClass.put(getClass(), windows);
        }
        return windows;
    }

    private WindowManager windowManager() {
        return (WindowManager) getSystemService(WINDOW_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_SHOW.equals(intent.getAction())) {
                show(intent.getIntExtra(EXTRA_ID, 0));
            } else if (ACTION_CLOSE_ALL.equals(intent.getAction())) {
                closeAll();
            }
        }
        return START_NOT_STICKY;
    }

    public final void show(int id) {
        if (windows().get(id) != null) {
            return;
        }
        StandOutWindow window = new StandOutWindow(this, id);
        onCreateView(id, window);
        windowManager().addView(window, createLayoutParams(id, window));
        windows().put(id, window);
    }

    /** Closes window id; when it was the last one, the service stops. */
    public final void close(int id) {
        StandOutWindow window = windows().get(id);
        if (window == null) {
            return;
        }
        windows().remove(id);
        windowManager().removeView(window);
        if (windows().size() == 0) {
            waitForUser = false;
            cancelTimeout();
            stopSelf();
        }
    }

    public final void closeAll() {
        SparseArray<StandOutWindow> windows = windows();
        while (windows.size() > 0) {
            close(windows.keyAt(0));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        closeAll();
        super.onDestroy();
    }

    /**
     * Size and place of a window: x and y in pixels from the top left, or CENTER. The window can take
     * focus, so it gets key events, and lets touches outside it through.
     */
    public class StandOutLayoutParams extends WindowManager.LayoutParams {
        public final int id;

        public StandOutLayoutParams(int id, int width, int height, int xpos, int ypos) {
            super(width, height,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                            ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                            : WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                    PixelFormat.TRANSLUCENT);
            this.id = id;
            gravity = (xpos == CENTER ? Gravity.CENTER_HORIZONTAL : Gravity.LEFT)
                    | (ypos == CENTER ? Gravity.CENTER_VERTICAL : Gravity.TOP);
            x = xpos == CENTER ? 0 : xpos;
            y = ypos == CENTER ? 0 : ypos;
        }
    }
}
