// Stand-in for Fabric Crashlytics (com.crashlytics.android.Crashlytics), which Maven Central
// doesn't serve: hands the log line on to Firebase Crashlytics, its served successor. Like Fabric's,
// it throws IllegalStateException while crash reporting (the default FirebaseApp) isn't initialized.
package com.crashlytics.android;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class Crashlytics {
    public static void log(String msg) {
        FirebaseCrashlytics.getInstance().log(msg);
    }
}
