package com.brarilia.passwordmanager;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.internal.bytecode.Sandbox;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start (README: tools/start.sh): boots the Application named in the manifest, launches the
 * manifest's MAIN/LAUNCHER activity, follows the activities it starts, and prints the screen that
 * shows, its texts, and a screenshot under target/. Not a test: surefire runs it only by name.
 */
@RunWith(StartMain.Runner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartMain {

    /**
     * Installs the device's hardware keystore (the stand-in provider under stubs/) in the sandbox
     * before the Application is created: its onCreate already keeps keys there. Retrofit, as on a
     * device, calls back on the main thread: it picks its Android platform when java.vm.name reads
     * "Dalvik" as its Platform class is first loaded (restored after, so OkHttp keeps its JVM one).
     */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
            sandbox.bootstrappedClass(stubs.keystore.AndroidKeyStoreProvider.class).getMethod("install").invoke(null);
            String vm = System.getProperty("java.vm.name");
            System.setProperty("java.vm.name", "Dalvik");
            try {
                Class.forName("retrofit2.Platform", true, sandbox.getRobolectricClassLoader());
            } finally {
                System.setProperty("java.vm.name", vm);
            }
            super.beforeTest(sandbox, method, bootstrappedMethod);
            sandbox.bootstrappedClass(StartMain.class).getMethod("giveDeviceId").invoke(null);
        }
    }

    /** A device has an ANDROID_ID (the app's API calls send it); Robolectric starts without one. */
    public static void giveDeviceId() {
        android.provider.Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID, "5e7c0a1d2b3f4e60");
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("application: " + app.getClass().getName());
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
        if (found.isEmpty()) throw new AssertionError("no MAIN/LAUNCHER activity in the manifest");
        Intent intent = main.setClassName(app, found.get(0).activityInfo.name);
        // frames come only as the clock moves (as a display's vsync does): a splash screen that
        // cancels its draws until the activity finishes would otherwise redraw without end
        ShadowChoreographer.setPaused(true);
        Activity activity = null;
        for (int hop = 0; hop < 6 && intent != null; hop++) {
            System.out.println("launching: " + intent.getComponent().getClassName());
            activity = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            intent = nextStarted(activity);
            if (intent != null && intent.getComponent() == null) intent = null;
        }
        System.out.println("showing: " + activity.getClass().getName());
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start-screenshot.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    /** The activity it starts, waiting up to 10 s of work on the main looper and background threads. */
    private static Intent nextStarted(Activity activity) throws InterruptedException {
        ShadowLooper main = Shadows.shadowOf(activity.getMainLooper());
        for (int i = 0; i < 100; i++) {
            main.idleFor(Duration.ofMillis(100));
            Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
            if (next != null || activity.isFinishing()) return next;
            Thread.sleep(100);
        }
        return null;
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
