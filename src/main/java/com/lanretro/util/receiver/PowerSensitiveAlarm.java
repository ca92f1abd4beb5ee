/*
 * Decides when a subclass's periodic job runs and keeps one AlarmManager alarm armed for the next
 * check. onReceive copies battery level and plug state from broadcasts into static fields that
 * every subclass shares. It calls checkSchedule for alarm intents (no action), clock changes and
 * power-connected events. checkSchedule reads the interval and the last run time from the
 * subclass's SharedPreferences file and decides whether to run now. When it does, it starts runJob
 * on a new thread, and it always ends by calling resetAlarm. context must be set, as onReceive
 * does, before any preference accessor is called.
 */
package com.lanretro.util.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Date;

/**
 * Receiver that schedules a periodic job, deferring it according to battery and power state.
 */
public abstract class PowerSensitiveAlarm extends BroadcastReceiver {
    /**
     * Last value of a broadcast's 'level' extra; static, so all subclass instances read the same
     * value, and it stays 0 until such a broadcast arrives.
     */
    public static int batteryLevel;
    /**
     * True when the last broadcast carrying a 'plugged' extra had a nonzero value; false until one
     * is received.
     */
    public static boolean plugged;

    /**
     * Returns the value it stores; the delayed first-run thread calls it before sleeping and again
     * after runJob returns.
     */
    public static boolean setJobRunning(PowerSensitiveAlarm job, boolean running) {
        job.jobRunning = running;
        return running;
    }

    /**
     * True while the delayed first run is sleeping or running; checkSchedule reads it so it does
     * not start that first run a second time.
     */
    public boolean jobRunning = false;
    /**
     * Application context set by onReceive; every preference accessor and resetAlarm dereference
     * it.
     */
    public Context context;
	/**
	 * 
	 * @return string to label your job
	 */
    public abstract String getLogTag();
    
    /**
     * Implement the job you want to run here. Will be run in a separate thread.
     */
    public abstract void runJob();
    
    /**
     * Invoked when the scheduled run is due.
     */
    public abstract void cancelPending();
    
    /**
     * Do log for postponing.
     */
    public abstract void logPostpone();

    /**
	 * 
	 * @return time delayed before first run
	 */
    public abstract long getDelayMillis();
    
    /**
     * Stores the time the alarm is set to.
     * @param value
     */
    public abstract void setAlarmTime(long value);
    
    /**
     * 
     * @return the stored alarm time
     */
    public abstract long getAlarmTime();

    /**
     * @param scheduledTime scheduled run time
     * @return true if the job may run for the given scheduled time
     */
    public abstract boolean isDue(long scheduledTime);
    
    /**
     * 
     * @return preferences name
     */
    public abstract String getPrefsName();
    
    /**
     * 
     * @return Preference entry enabling the schedule
     */
    public abstract String getEnabledKey();

    /**
     * 
     * @return Preference entry capturing the schedule
     */
    public abstract String getIntervalKey();

    /**
     * 
     * @return receiver class
     */
    public abstract Class <? extends PowerSensitiveAlarm> getReceiverClass();

    /**
     * When false, onReceive returns at once, so no broadcast updates battery state or triggers a
     * schedule check.
     */
    public static boolean enabled = true;

    /**
     * Low means 1 to 20 inclusive; a level of 0, the value before any broadcast, counts as not
     * low.
     */
    public static boolean isBatteryLow() {
        return batteryLevel > 0  && batteryLevel <= 20;
    }
    
    public static boolean isPlugged() {
        return plugged;
    }
    
    public static boolean isBatteryLowUnplugged() {
        return isBatteryLow() && !isPlugged(); 
    }
    
    public void checkSchedule() {

        long intervalMillis = getIntervalMillis();
        
        // A disabled schedule gives an interval of 0, and resetAlarm(0) cancels the alarm.
        if (intervalMillis == 0){
            resetAlarm(0);
            return;
        }
        
        long lastScheduledTime = getLastScheduledTime();
        // Next due time; with nothing stored yet, lastScheduledTime is 0 and this equals the
        // interval itself.
        long thisScheduledTime = lastScheduledTime + intervalMillis;
        long curTime = new Date().getTime();
        
        boolean jobDue = false;
        boolean runJob = false;
        
        // Evaluated as lastScheduledTime <= 0 || (!isInitRunFinished() && !jobRunning): a first
        // run starts when no time is stored, or when the first run never finished and none is in
        // progress.
        if (lastScheduledTime <= 0 || !isInitRunFinished() && !jobRunning) {

            // Stores now as the baseline before the delayed run, so later checks measure the
            // interval from this moment.
            setLastScheduledTime(curTime);
            
            jobDue = isDue(thisScheduledTime);
                    
            if ( jobDue) {
                getLogTag();
                Double delayInMinutes = (double) getDelayMillis()/(60*1000);
                // The first run waits getDelayMillis on its own thread; initRunFinished is stored
                // only after runJob returns, so an interrupted sleep leaves the first run
                // unfinished.
                new Thread() { 
                    public void run() {
                        try {
                            setJobRunning(PowerSensitiveAlarm.this, true);
                            Thread.sleep(getDelayMillis());
                            runJob();
                            setInitRunFinished(true);
                            setJobRunning(PowerSensitiveAlarm.this, false);
                        } catch (InterruptedException ie) {
                        }
                    }
                }.start();
            }

        } else if (getIntervalDays(context) == 1) {
            // Daily schedule: run once due, unless the battery is low and unplugged
            runJob = curTime >= thisScheduledTime || curTime < lastScheduledTime - 86400000L;
            // The line above also runs the job when the clock reads more than a day before the
            // last run, e.g. after being set back; a low, unplugged battery overrides both cases.
            if ( isBatteryLowUnplugged()){
                runJob = false;
            } 
        } else if ( curTime >= thisScheduledTime - 86400000L 
                && curTime <= thisScheduledTime + (3 * 86400000L) ) {
            // Within a day before or three days after the scheduled time
            // run job only when on power
            runJob = isPlugged();
            // Weekly example: with the last run at day 0, the job is due at day 7, and a plugged
            // device may run it from day 6 through day 10.
            if ( runJob) {
                getLogTag();
            }
        } else {
            // Scheduled time missed by more than 3 days
            // run job unless the battery is low and unplugged
            runJob = !(curTime >= lastScheduledTime - 86400000L
                    && curTime < thisScheduledTime + (3 * 86400000L)
                    || isBatteryLowUnplugged());  
            // In this branch, runJob is true when now is more than three days past the due time,
            // or earlier than a day before the last run, provided the battery is not low and
            // unplugged. A time between a day before the last run and a day before the due time
            // leaves it false.
            if ( runJob) {
                getLogTag();
            }
        }

        // isDue lets the subclass veto; the job runs only when both this and the branch decision
        // agree.
        jobDue = isDue(thisScheduledTime);

        if ( runJob && jobDue) {
            // The run started here has no delay and does not touch jobRunning.
            cancelPending();
            new Thread() {
                public void run() {
                    runJob();
                }
            }.start();
            // Rebases the schedule on the actual run time, so a weekly job run at 10:00 on day 8
            // is next due at 10:00 on day 15.
            setLastScheduledTime(curTime);
            thisScheduledTime = curTime + intervalMillis;
            setInitRunFinished(true);
        } else {
            if (curTime >= thisScheduledTime) {
                // Next occurrence of the due time's time of day after now: due at T and now T+5h
                // gives T+5h+24h-5h = T+24h; now exactly T also gives T+24h.
                long bumpedTime 
                    = curTime + 86400000L - ((curTime - thisScheduledTime) % 86400000L);
                // Logs a postponement at most once per due time, only when a last run time is
                // stored and isDue agreed; the due time is remembered even when nothing is logged.
                if ( getLastPostponeLogTime() != thisScheduledTime && lastScheduledTime > 0) {
                    if ( jobDue) {
                        logPostpone();
                    }
                    setLastPostponeLogTime(thisScheduledTime);
                }
                thisScheduledTime = bumpedTime;
            }
        }
        // For non-daily schedules, wake up a day before the scheduled time
        if (getIntervalDays(context) != 1) {
            // Non-daily alarms fire a day early so the plugged window that opens then can be
            // checked; due in 7 days gives an alarm in 6, while a due time less than a day away is
            // kept.
            long nearTime = thisScheduledTime - 86400000L;
            if (nearTime > curTime) {
                thisScheduledTime = nearTime;
            }    
        }
        
        resetAlarm(thisScheduledTime);

    }
    
    public boolean isInitRunFinished() {
        SharedPreferences prefs = context.getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);
        return prefs.getBoolean("initRunFinished", false);
    }
    
    public long getLastPostponeLogTime() {
        SharedPreferences prefs = context.getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);
        return prefs.getLong("last_postpone_log_time", 0);
    }

    public long getLastScheduledTime() {
        SharedPreferences prefs = context.getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);
        return prefs.getLong("last_scheduled_time", 0);
    }
    
    /**
     * Disabled returns 0, which makes checkSchedule cancel the alarm. Stored choice 0 maps to 1
     * day and 2 maps to 30 days; 1, a missing entry or any other value maps to 7.
     */
    public int getIntervalDays (Context context) {
        SharedPreferences prefs = context.getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);
        if (!prefs.getBoolean(getEnabledKey(), true)) {
            return 0;
        };
        
        final int freq = prefs.getInt(getIntervalKey(), 1);
        switch (freq) {
            case 0 :  return 1;
            case 1 :  
            default : 
                return 7;
            case 2 : return 30;
        }
    }
    
    public long getIntervalMillis () {
        // The long literal keeps the product in long arithmetic; 30 days gives 2,592,000,000 ms,
        // beyond int range.
        return getIntervalDays(context) * 86400000L;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if ( !enabled) {
            return;
        };
        
        // The delayed first-run thread writes preferences after onReceive returns, so the
        // longer-lived application context is kept instead of the broadcast's.
        this.context = context.getApplicationContext();
        
        
        String action = intent.getAction();

        // Intents built in resetAlarm carry no action, so a null action means the alarm fired.
        if ( action == null) {
            checkSchedule();
        } else if (action.equals(Intent.ACTION_TIME_CHANGED)) {
                getLogTag();
                checkSchedule();
        } else {
            // Any other action is read as a battery or power broadcast. A missing 'level' keeps
            // the previous value, and plugged changes only when that extra is present.
            batteryLevel = intent.getIntExtra("level", batteryLevel);
            if (intent.hasExtra("plugged")) {
                plugged = intent.getIntExtra("plugged", 0) != 0;
            }

            // Only power-connected triggers a check, since the window and low-battery rules depend
            // on being plugged.
            if ( action.equals(Intent.ACTION_POWER_CONNECTED)) {
                checkSchedule();
            }
        }
        
    }

    /**
     * Returns early when the target equals the time stored through setAlarmTime, so repeated
     * checks with the same outcome leave AlarmManager alone.
     */
    public void resetAlarm(long alarmScheduleTime) {
        long lastScheduledTime = getAlarmTime();
        if ( lastScheduledTime == alarmScheduleTime) {
            return;
        }
        setAlarmTime(alarmScheduleTime);
        Intent alarmIntent = new Intent(context, getReceiverClass());
        // Request code 0 and the receiver class make a matching PendingIntent each time, so
        // setting the alarm again replaces the earlier one and cancel finds it.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, 0);
        AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        if ( alarmScheduleTime == 0) {
            alarmMgr.cancel(pendingIntent);
            getLogTag();
        } else {
            // RTC does not wake the device; the broadcast is delivered once the device is awake at
            // or after that time.
            alarmMgr.set(AlarmManager.RTC, alarmScheduleTime, pendingIntent);
            getLogTag();
        }
        
    }

    public void setInitRunFinished(boolean done) {
        SharedPreferences prefs = context.getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("initRunFinished", done);
        editor.commit();
    }
    
    public void setLastPostponeLogTime(long time) {
        SharedPreferences prefs = context.getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("last_postpone_log_time", time);
        editor.commit();
    }
    
    /**
     * commit writes synchronously, so the next checkSchedule reads the new time.
     */
    public void setLastScheduledTime(long time) {
        SharedPreferences prefs = context.getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("last_scheduled_time", time);
        editor.commit();
    }

}
