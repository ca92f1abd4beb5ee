package com.lanretro.mobile.idsc.shared.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

/**
 * All background work shares one looper thread, so posted runnables run one at a time in post
 * order.
 */
public final class AsyncHandler {

	public static final HandlerThread handlerThread = new HandlerThread("AsyncHandler");

	public static final Handler backgroundHandler;

	public static final Handler mainHandler;

	static {
		// The thread is started before getLooper is called, because getLooper returns null for a
		// thread that is not alive.
		handlerThread.start();
		backgroundHandler = new Handler(handlerThread.getLooper());
		mainHandler = new Handler(Looper.getMainLooper());
	}

	/**
	 * Post a runnable to the working thread.
	 *  
	 * @param runnable The code you want to execute in background
	 */
	public static void post(Runnable runnable) {
		backgroundHandler.post(runnable);
	}
	
	/**
	 * Post Runnable to UI thread.
	 */
	public static void postInMainThread(Runnable runnable) {
	    mainHandler.post(runnable);
	}
}
