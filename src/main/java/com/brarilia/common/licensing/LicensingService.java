/*
 * Runs a background license check: an intent carrying a SKU-to-product map, a tag string and a
 * backoff level starts the service, which, when enabled in preferences and let through its 24-hour
 * gate, holds a partial wake lock and starts at most one LicensingTask worker thread. The worker
 * queries the store inventory and the backend license list side by side, waits on a two-count
 * latch, subscribes owned purchases the backend lacks, stores the licenses in LicensingModule and
 * posts update events. Failures reschedule through scheduleNextCheck, which sets an AlarmManager
 * alarm to restart the service after a backoff delay or 24 to 48 hours later, and records the
 * trigger time that canRunNow reads.
 */
package com.brarilia.common.licensing;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.annotation.Nullable;

import com.brarilia.common.licensing.events.CheckLicensingResultsEvent;
import com.brarilia.common.licensing.models.billing.IabResult;
import com.brarilia.common.licensing.models.billing.Inventory;
import com.brarilia.common.licensing.models.billing.Purchase2;
import com.brarilia.common.licensing.models.restful.License;
import com.brarilia.common.licensing.utils.IabHelper;
import com.brarilia.common.licensing.utils.ProductType;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import l.AppInstanceClient;

import prefs.PrefsUtils;

import de.greenrobot.event.EventBus;

import app.security2.LicensingModule;

import v.LicensesUpdatedEvent;

import licensing.LicenseUtils;
import licensing.LicensesListener;
import licensing.WalletCallback;

@Deprecated
public class LicensingService extends Service {

    public static final String TAG = "LicensingService";
    /**
     * Delays in milliseconds, indexed by backoff level; scheduleNextCheck never reads index 0,
     * because level 0 takes the random 24 to 48 hour path, and levels past index 4 fall back to 0.
     */
    public static final long[] BACKOFF_INTERVALS = {
            0,              // 0
            2 * 60 * 1000,  // 2 minutes
            60 * 60 * 1000, // 1 hour
            3 * 60 * 60 * 1000,  // 3 hours
            6 * 60 * 60 * 1000}; // 6 hours
    /**
     * Acquired in onStartCommand with a 2-minute timeout and released in onDestroy.
     */
    public PowerManager.WakeLock wakeLock;

    private static final String EXTRA_PRODUCTS = "extra_products";
    private static final String EXTRA_ACRONYM = "extra_acronym";
    private static final String EXTRA_BACKOFF = "extra_backoff";
    private static final String EXTRA_FORCE_START = "extra_force_start";

    public String acronym;
    /**
     * Maps store SKU to backend product id; loaded from preferences first, else from the intent
     * extra, which is then persisted.
     */
    public HashMap<String, String> products;
    /**
     * Read and written only through the synchronized accessors, so startProcessing starts at most
     * one worker; the worker clears it when it finishes.
     */
    public boolean running;

    /**
     * Intent builder, no business logic included
     */
    public static Intent buildIntent(Context context, HashMap<String, String> products,
                                     String acronym, int backoff, boolean forceStart) {
        return createIntent(context, products, acronym, backoff, forceStart);
    }

    public static String getTag() {
        return TAG;
    }

    public static boolean shouldCheckLicensesOnAppStart(LicensingService licensingService, Context context) {
        return licensingService.isAppStartCheckEnabled(context);
    }

    /**
     * Static entry point for LicensingTask; see scheduleNextCheck for how a level maps to a delay.
     */
    public static void reschedule(Context context, int backoffLevel, Intent intent) {
        scheduleNextCheck(context, backoffLevel, intent);
    }

    public static void setRunningState(LicensingService licensingService, boolean state) {
        licensingService.setRunning(state);
    }

    public class LicensingTask implements Runnable, IabHelper.OnIabSetupFinishedListener,
            IabHelper.InventoryListener, LicensesListener, WalletCallback {

        public IabHelper iabHelper;
        public Context context;
        public String acronym;
        public int backoffLevel;
        public List<License> licenses;
        public Inventory inventory;
        public Intent intent;
        /**
         * One count comes from the store path (setup failure or inventory result), the other from
         * the backend path (onLicenses or onError); run waits for both or for 2 minutes.
         */
        public CountDownLatch latch = new CountDownLatch(2);
        public HashMap<String, String> products;
        /**
         * Holds the start timestamp until a backend callback replaces it with elapsed time, e.g.
         * started at 1000 and answered at 1750 gives 750.
         */
        public long queryStartTime;

        public LicensingTask(Context context, String acronym, HashMap<String, String> products,
                             int backoffLevel) {
            this.context = context.getApplicationContext();
            this.iabHelper = new IabHelper(this.context);
            this.acronym = acronym;
            this.products = products;
            this.backoffLevel = backoffLevel;
            // Built with forceStart false, so alarm restarts must pass the gate through canRunNow
            // or the app-start flag.
            this.intent = buildIntent(this.context, products, acronym, backoffLevel, false);
        }

        @Override
        public void onInventoryQueried(final IabResult result, final Inventory inventory) {
            // A failed query leaves inventory null, which run treats as a reason to retry.
            if (result.isSuccess()) {
                this.inventory = inventory;
            }
            latch.countDown();
        }

        @Override
        public void onSetupFinished(final IabResult result) {
            // Any setup failure counts down the store half at once, so run is not left waiting for
            // an inventory callback that will not come.
            if (!result.isSuccess() ||
                    iabHelper == null || products == null) {
                latch.countDown();
                return;
            }

            try {
                // Details are requested for every SKU in products; the answer arrives in
                // onInventoryQueried.
                iabHelper.queryInventoryAsync(true, new ArrayList<>(products.keySet()), null, this);
            } catch (IabHelper.IabAsyncInProgressException e) {
                // another async operation is in progress, the latch timeout handles the retry
            }
        }

        @Override
        public void onError(int code, String message) {
            // Licenses stay null here, so run retries with backoff.
            queryStartTime = System.currentTimeMillis() - queryStartTime;
            latch.countDown();
        }

        @Override
        public void onResult(boolean result) {
        }

        @Override
        public void onLicenses(List<License> list) {
            queryStartTime = System.currentTimeMillis() - queryStartTime;
            licenses = list;

            logPurchases(list);
            latch.countDown();
        }

        @Override
        public void onFailure(int error, String message) {
        }

        /**
         * Moves one level deeper; e.g. a failing level-1 run (2 minutes) schedules level 2 (1
         * hour).
         */
        public final void retryLater() {
            reschedule(context, backoffLevel + 1, intent);
        }

        public final void logPurchases(List list) {
            for (Object license : list) {
                license.toString();
            }
        }

        /**
         * This method looks if there are purchases for subscription currently owned by the user which are not
         * activated in the backend.
         */
        public final void processUnprocessedPurchases() throws InterruptedException {
            // Needs both inventory and licenses to be non-null; run calls it only after checking
            // both.
            for (Purchase2 purchase : inventory.getAllPurchases()) {
                if (!products.containsKey(purchase.getSku())) {
                    continue;
                }

                // E.g. products {"sub_monthly": "P1"}: an owned sub_monthly purchase is skipped
                // when some license has product id "P1", otherwise it is subscribed.
                String omiId = products.get(purchase.getSku());
                boolean purchaseNotActivated = true;
                for (License license : licenses) {
                    if (omiId.equals(license.getProductId())) {
                        purchaseNotActivated = false;
                        break;
                    }
                }
                if (purchaseNotActivated) {
                    LicenseUtils.walletSubscribe(context, purchase, inventory.getSkuDetails(purchase.getSku()), omiId, new ProductType("subscriptions"), true, this);
                }
            }
        }

        @Override
        public void run() {
            try {
                // Setup and fetchLicenses both start before the wait, so the store and backend
                // requests run side by side, each counting the latch down once.
                iabHelper.startSetup(this);

                //download purchases from backend
                queryStartTime = System.currentTimeMillis();
                String licensesJson = LicenseUtils.fetchLicenses(context, this);

                try {
                    // The return value is ignored; a timeout shows up as a null inventory or
                    // license list below.
                    latch.await(2 * 60 * 1000, TimeUnit.MILLISECONDS);

                    // This early return clears the running flag itself because it skips the
                    // setRunningState call at the end of run.
                    if (inventory == null || licenses == null) {
                        retryLater();
                        setRunning(false);
                        return;
                    }

                    // Captured before setLicenses so the event carries both the old and the new
                    // list.
                    final List<License> existingLicenses = LicensingModule.getLicenses();

                    processUnprocessedPurchases();

                    //update licenses in memory
                    LicensingModule.setLicenses(licenses);

                    //post bus event
                    EventBus.getDefault().post(new LicensesUpdatedEvent(existingLicenses,
                            licenses, licensesJson, queryStartTime));
                    EventBus.getDefault().post(new CheckLicensingResultsEvent(true, licenses));

                    //every 24h+random(24h)
                    if (!shouldCheckLicensesOnAppStart(LicensingService.this, context)) {
                        reschedule(context, 0, intent);
                    }
                } catch (InterruptedException e) {
                    retryLater();
                } finally {
                    // Runs on every path through the inner try, including the early return, so the
                    // helper is disposed once.
                    if (iabHelper != null) {
                        iabHelper.dispose();
                        iabHelper = null;
                    }
                }
            } catch (NullPointerException npe) {
                // A NullPointerException anywhere above resets to level 0, the normal 24 to 48
                // hour delay, instead of a short retry.
                reschedule(context, 0, intent);
            }
            setRunningState(LicensingService.this, false);
        }
    }

    @Override
    public void onDestroy() {
        releaseWakeLock();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (isServiceEnabled(this)) {

            // Taken before the checks; the stopSelf paths lead to onDestroy, which releases it.
            acquireWakeLock();

            try {
                // The stored map takes precedence over the intent extra; a parse error leaves
                // products as it was.
                products = toHashMap(PrefsUtils.getString
                        (getApplicationContext(), "licensing_service_products"));
            } catch (NullPointerException | JsonSyntaxException ignored) {
            }

            // A sticky service restarted by the system receives a null intent; it stops instead of
            // running without extras.
            if (intent == null) {
                stopSelf();
                return START_NOT_STICKY;
            }
            if (products == null || products.size() == 0) {
                if (intent.hasExtra(EXTRA_PRODUCTS)) {
                    products = (HashMap<String, String>) intent
                            .getSerializableExtra(EXTRA_PRODUCTS);
                    if (products == null) {
                        stopSelf();
                        return START_NOT_STICKY;
                    }

                    PrefsUtils.putString(getApplicationContext(), "licensing_service_products",
                            toJson2(products));
                }
            }

            boolean isForcedStart = intent.getBooleanExtra(EXTRA_FORCE_START, false);
            // Runs when more than 24 hours have passed since the last trigger, when forced, or
            // when the app-start flag is set; otherwise it reschedules at level 0 and stops.
            if (!(canRunNow() || isForcedStart || isAppStartCheckEnabled(getApplicationContext()))) {
                //the licensing service is enabled but we already ran the task this interval,
                // re-schedule for the next interval
                scheduleNextCheck(getApplicationContext(), 0, intent);
                stopSelf();
                return START_NOT_STICKY;
            }

            acronym = intent.getStringExtra(EXTRA_ACRONYM);
            int backoffLevel = intent.getIntExtra(EXTRA_BACKOFF, 0);

            //start the worker
            startProcessing(backoffLevel);

            return START_STICKY;
        } else {
            stopSelf();
            return START_NOT_STICKY;
        }
    }

    public final boolean canRunNow() {
        // Stored as 0 by a backoff schedule, which makes the gate open for that retry.
        long lastRun = PrefsUtils.getLong(this, "licensing_service_last_trigger", 0L);
        long currentTime = System.currentTimeMillis();
        // yes: if it's > 24h since last run
        boolean canRun = (currentTime - lastRun > 24 * 60 * 60 * 1000L);

        return canRun || AppInstanceClient.DEBUG;
    }

    public final synchronized boolean isRunning() {
        return running;
    }

    public final void acquireWakeLock() {
        if (checkCallingOrSelfPermission(Manifest.permission.WAKE_LOCK) == PackageManager
                .PERMISSION_GRANTED) {
            PowerManager powerManager = (PowerManager)
                    getSystemService(POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
            // The 2-minute timeout equals the latch wait in LicensingTask.run.
            wakeLock.acquire(2 * 60 * 1000);
        }
    }

    public final boolean isAppStartCheckEnabled(final Context context) {
        return PrefsUtils.getBoolean(context, "app_start_check_licenses");
    }

    public final void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    public final synchronized void setRunning(boolean running) {
        this.running = running;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * A start command that arrives while a worker is active returns without starting a second
     * thread.
     */
    public final synchronized void startProcessing(int backoffLevel) {
        if (!isRunning()) {
            setRunning(true);
            Thread worker = new Thread(new LicensingTask(this, acronym, products, backoffLevel),
                    "ProcessingThread[" + TAG + "]");
            worker.start();
        }
    }

    public static Intent createIntent(
            Context context,
            HashMap<String, String> products,
            String acronym,
            int backoffLevel,
            boolean forceStart) {

        Intent intent = new Intent(context, LicensingService.class);
        intent.putExtra(EXTRA_PRODUCTS, products);
        intent.putExtra(EXTRA_ACRONYM, acronym);
        intent.putExtra(EXTRA_BACKOFF, backoffLevel);
        intent.putExtra(EXTRA_FORCE_START, forceStart);
        return intent;
    }

    /**
     * Request code 1024 with the same service intent means FLAG_CANCEL_CURRENT replaces any
     * earlier alarm intent, while FLAG_NO_CREATE returns an existing one or null.
     */
    public static PendingIntent createPendingIntent(Context context, Intent intent, boolean isStart) {
        return PendingIntent.getService(
                context, 1024, intent, isStart ?
                        PendingIntent.FLAG_NO_CREATE : PendingIntent.FLAG_CANCEL_CURRENT);
    }

    public static boolean isServiceEnabled(final Context context) {
        return PrefsUtils.getBoolean(context, "licensing_service_enabled");
    }

    public static synchronized void scheduleNextCheck(
            final Context context, int backoffLevel, Intent intent) {
        long timeNow = System.currentTimeMillis();
        long triggerAtTime;
        // The extra is written before the clamp below, so a level of 5 is stored as 5 while the
        // delay uses level 0.
        intent.putExtra(EXTRA_BACKOFF, backoffLevel);

        if (BACKOFF_INTERVALS.length <= backoffLevel) {
            backoffLevel = 0;
        }

        if (backoffLevel == 0) {
            // random offset between 24 and 48 hours
            long offsetHours = (long) (new Random().nextDouble() * 24.0 + 24.0);
            triggerAtTime = timeNow +
                    (AppInstanceClient.DEBUG ?
                            (long) 1 * 60 * 1000 : offsetHours * 60 * 60 * 1000);
            // The alarm fires at least 24 hours later, so canRunNow passes then, while an unforced
            // start before then is turned away.
            PrefsUtils.putLong(context, "licensing_service_last_trigger", System.currentTimeMillis());
        } else {
            long backoff = AppInstanceClient.DEBUG ?
                    20000L : BACKOFF_INTERVALS[backoffLevel];
            triggerAtTime = timeNow + backoff;
            // Zero makes canRunNow true, so the backoff restart passes the gate.
            PrefsUtils.putLong(context, "licensing_service_last_trigger", 0L);
        }

        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // An RTC alarm does not wake the device; it fires at the next wake after triggerAtTime.
        alarmMgr.set(
                AlarmManager.RTC,
                triggerAtTime,
                createPendingIntent(context, intent, false));
    }

    public static HashMap<String, String> toHashMap(String json) {
        // The TypeToken gives Gson the generic HashMap<String, String> type, which a plain class
        // literal cannot express.
        return new Gson().fromJson(json, new TypeToken<HashMap<String, String>>() {}.getType());
    }

    public static String toJson2(HashMap<String, String> map) {
        return new Gson().toJson(map, new TypeToken<HashMap<String, String>>() {}.getType());
    }
}
