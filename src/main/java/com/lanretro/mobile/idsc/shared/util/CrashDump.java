/*
 * Writes a text crash report and passes each uncaught exception on to the handler that was
 * installed before it. register stores the application context in a static field, keeps the
 * previous handler and installs this instance. getAppInfo reads that static context, so register
 * or getSystemInfo must run before a report is built. On a crash, the handler bumps a counter in
 * SharedPreferences, then writes app, OS, device and stack-trace sections to a file in the cache
 * directory. getSystemInfo builds the same sections without the stack trace.
 */
package com.lanretro.mobile.idsc.shared.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Debug;

import com.lanretro.android.mid.FingerprintManager;
import com.lanretro.mobile.idsc.shared.config.ConfigurationManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.UUID;

/**
 * Auto catch application crash and output the stack trace to a text file in the external cache directory, or the internal one when external storage is unavailable.
 */
public class CrashDump implements Thread.UncaughtExceptionHandler {
	public final static String PREFERENCE = "preference";
	public final static String PREFERENCE_APPLICATION_CRASH = "application_crash";
	public Thread.UncaughtExceptionHandler previousHandler;
	public String directoryName;
	public String reportName;
	/**
	 * Static and shared by every instance; register and getSystemInfo each overwrite it with the
	 * application context.
	 */
	public static Context context;

	/**
	 * Every line is appended after the package lookup, so a NameNotFoundException returns an empty
	 * string rather than a partial block.
	 */
	public static String getAppInfo() {
		String appInfo = "";
		try {
			FingerprintManager fp = FingerprintManager.getInstance();
            fp.initialize(context);
            UUID mid = fp.getMid();
            PackageInfo info;

            info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appInfo = appInfo + "Package Name: " + info.packageName + "\n";
            appInfo = appInfo + "Version Code: " + info.versionCode + "\n";
            appInfo = appInfo + "Version Name: " + info.versionName + "\n";
            appInfo = appInfo + "Files Path: " + context.getFilesDir().getAbsolutePath() + "\n";
            appInfo = appInfo + "MID: " + mid + "\n";
            appInfo = appInfo + "Fingerprint: " + ConfigurationManager.getInstance().getNKSMid() + "\n";
            appInfo = appInfo + "Example Account ID: " + ConfigurationManager.getInstance().getLocalNA() + "\n";
		} catch (PackageManager.NameNotFoundException e) {
		}
        return appInfo;
	}

	public static String getDeviceInfo() {
		String device = "";
	    device = device + "BRAND: " + Build.BRAND + "\n";
	    device = device + "DEVICE: " + Build.DEVICE + "\n";
	    device = device + "ID: " + Build.ID + "\n";
	    device = device + "MODEL: " + Build.MODEL + "\n";
	    device = device + "PRODUCT: " + Build.PRODUCT + "\n";
	    device = device + "DISPLAY: " + Build.DISPLAY + "\n";
	    device = device + "MANUFACTURER: " + Build.MANUFACTURER + "\n";
	    device = device + "HARDWARE: " + Build.HARDWARE + "\n";
	    return device;
	}

	public static String getOsInfo() {
		String osInfo = "";
	    osInfo += "OS CODE NAME: " + Build.VERSION.CODENAME + "\n";
	    osInfo += "OS INCREMENTAL: " + Build.VERSION.INCREMENTAL + "\n";
	    osInfo += "OS RELEASE: " + Build.VERSION.RELEASE + "\n";
	    osInfo += "OS SDK INT: " + Build.VERSION.SDK_INT + "\n";
	    return osInfo;
	}
	
	/**
	 * A key that was never written reads as 0, so the first crash stores 1.
	 */
	public static int getInt(Context context , String key) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
	    return preferences.getInt(key, 0);
	}
	
	public static void setInt(Context context , String key , int value) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(key, value);
		// commit writes synchronously, so the count is on disk before the crash handler continues.
		editor.commit();
	 }
	
	/**
	 * Read, increment, write: a stored 2 becomes 3. Any exception is swallowed so that counting
	 * cannot stop the report from being written.
	 */
	public void SystemCrashCount(Context context) {
		try {
			int crashCount = getInt(context, PREFERENCE_APPLICATION_CRASH);
			crashCount++;
			setInt(context, PREFERENCE_APPLICATION_CRASH, crashCount);
		} catch (Exception e) {
		}
	}
	
	/**
	 * The current default handler is read before this one replaces it, so it can be chained in
	 * uncaughtException.
	 */
	public void register(Context context, String directoryName, String reportName) {
	    this.context = context.getApplicationContext();
		this.directoryName = directoryName;
		this.reportName = reportName;
		previousHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {
		try {
			// The count is recorded before any file work, so it still increases when writing the
			// report throws an IOException.
			SystemCrashCount(context);
			StringWriter result = new StringWriter();
			PrintWriter printWriter = new PrintWriter(result);
			throwable.printStackTrace(printWriter);
			String dumpFileName = reportName + ".txt";

			// The report goes under the external cache directory, or the internal one when external
			// storage is unavailable, in the subdirectory named directoryName.
			File crashReportDir = context.getExternalCacheDir();
			if (crashReportDir == null) {
				crashReportDir = context.getCacheDir();
			}
			// The report directory is the chosen cache root plus "/" plus directoryName.
			crashReportDir = new File(crashReportDir.getAbsolutePath() + "/" + directoryName);
			crashReportDir.mkdirs();

			// An exact class match: subclasses of OutOfMemoryError get no heap dump. A failed dump
			// is ignored, and the text report is still written.
			if (throwable.getClass().equals(OutOfMemoryError.class)) {
				try {
					// print hprof
					Debug.dumpHprofData(crashReportDir.getAbsolutePath() + "/MemoryLeaker.dalvik-hprof");
				} catch (IOException e) {
					// deliberately empty
				}
			}

			// FileWriter truncates, so each crash replaces the previous report with the same
			// reportName.
			BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(crashReportDir.getAbsolutePath() + "/" + dumpFileName));
			
			bufferedWriter.write(">>>>> APK Info >>>>>\n");
			bufferedWriter.write(getAppInfo());
			bufferedWriter.write(">>>>> Android Version >>>>>\n");
			bufferedWriter.write(getOsInfo());
			bufferedWriter.write(">>>>> Device Info >>>>>\n");
			bufferedWriter.write(getDeviceInfo());
			bufferedWriter.write(">>>>> Dump Call Stacks >>>>>\n");
			bufferedWriter.write(result.toString());

			bufferedWriter.flush();
			bufferedWriter.close();

		} catch (IOException ioe) {
		}
		// This sits outside the try, so the previous handler is called even when writing the
		// report failed with an IOException.
		previousHandler.uncaughtException(thread, throwable);
	}

    /**
     * Also sets the static context, so this can be called without register having run.
     */
    public static String getSystemInfo(Context c) {
        context = c.getApplicationContext();
        String systemInfo = "";
        systemInfo = systemInfo + ">>>>> APK Info >>>>>\n";
        systemInfo = systemInfo + getAppInfo();
        systemInfo = systemInfo + ">>>>> Android Version >>>>>\n";
        systemInfo = systemInfo + getOsInfo();
        systemInfo = systemInfo + ">>>>> Device Info >>>>>\n";
        systemInfo = systemInfo + getDeviceInfo();
        return systemInfo;
    }
}
