/*
 * Base class for a job that waits until its screen-idle, network and battery conditions hold
 * before it runs. execute builds the list of inner Constraint objects from the job info and calls
 * runIfReady. checkConstraints keeps at most one unmatched constraint active and registers the
 * shared listener with it. Each change callback or delayed reschedule message runs the check
 * again. Once no constraint is unmatched, a start message is posted to a handler on the main
 * looper, which calls the subclass's startWork. The subclass must call finish when it is done,
 * while cancel stops further messages and clears the context, info and handler.
 */
package app.jobs;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.CallSuper;
import androidx.annotation.MainThread;

import java.util.ArrayList;
import java.util.List;

import logging.Logger;

/**
 * Class to hold all data and the constraints associated with the job
 */
public abstract class ConstraintJob {
    private static final String TAG = "Job";
    /**
     * Created in execute on the context's main looper, so every reschedule and start message runs
     * on the main thread; it is null before execute and after cancel.
     */
    public JobHandler handler;
    public JobInfo2 jobInfo;
    public Context context;
    public List<Constraint> constraints;
    /**
     * The first constraint found unmatched, which is currently registered for change callbacks;
     * null when all constraints matched at the last check.
     */
    public Constraint activeConstraint;
    /**
     * Once set, handleMessage drops every message that arrives and finish returns early.
     */
    public boolean cancelled;
    /**
     * Wall-clock millis set by the engine when it runs the job; finish passes it to onJobFinished,
     * which stores it as the last execution time of periodic jobs.
     */
    public long lastStartTime;

    public void cancel() {
        Logger.debug(TAG, "cancel called");
        cancelled = true;
        if (null != activeConstraint) {
            activeConstraint.unregister();
            activeConstraint = null;
        }
        if (null != listener && null != handler) {
            // Only start messages are removed here; reschedule messages are removed by the active
            // network or battery constraint's unregister, and any left over are dropped by the
            // cancelled check.
            handler.removeMessages(MSG_START);
        }
        handler = null;
        jobInfo = null;
        context = null;
    }

    /**
     * register attaches the listener to the matching change source and isMatched reads the current
     * state; the implementations here return false from both register and unregister, and
     * checkConstraints ignores the result.
     */
    public interface Constraint {
        boolean register(ConstraintsManager.ConstraintListener listener);

        boolean unregister();

        boolean isMatched();
    }

    /**
     * Message codes for JobHandler: a reschedule runs the constraint check again, and a start runs
     * the job.
     */
    private static final int MSG_RESCHEDULE = 0;
    private static final int MSG_START = 1;
    public class JobHandler extends Handler {
        public JobHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages posted before cancel can still be delivered, and this guard keeps them from
            // using the cleared context and job info.
            if (cancelled) {
                Logger.debug(TAG, "job is cancelled");
                return;
            }

            switch (msg.what) {
                case MSG_RESCHEDULE:
                    Logger.debug(TAG, "execute timer job targeted for time:" + msg.getWhen());
                    runIfReady();
                    break;

                case MSG_START:
                    Logger.debug(TAG, "start job targeted for time:" + msg.getWhen());
                    dispatchStart();
                    break;
            }
        }
    }

    /*********************** Constraints *************************/

    public class IdleConstraint implements Constraint {
        @Override
        public boolean unregister() {
            DependencyProvider.getInstance().getConstraintsManager(context).removeScreenListener(listener);
            return false;
        }

        @Override
        public boolean isMatched() {
            // Idle here means only that the screen is off.
            ConstraintUtils manager = DependencyProvider.getInstance().getConstraintUtils();
            boolean isScreenOff = manager.isScreenOff(context);
            Logger.debug(TAG, "Checked if device is idle, result : " + isScreenOff);
            return isScreenOff;
        }

        @Override
        public boolean register(ConstraintsManager.ConstraintListener listener) {
            // Stores the listener in the outer field so that unregister removes the same instance.
            ConstraintJob.this.listener = listener;
            DependencyProvider.getInstance().getConstraintsManager(context).addScreenListener(ConstraintJob.this.listener);
            return false;
        }
    }

    public class NetworkConstraint implements Constraint {

        @Override
        public boolean unregister() {
            Logger.debug(TAG, "unregister network listener");
            // Removes pending reschedule messages so that none fire for a constraint that is no
            // longer active.
            handler.removeMessages(MSG_RESCHEDULE);
            ConstraintsManager constraintsManager = DependencyProvider.getInstance().getConstraintsManager(context);
            constraintsManager.removeNetworkListener(listener);
            return false;
        }

        @Override
        public boolean isMatched() {
            Logger.debug(TAG, "checking isMatched network");
            JobStorage jobStorage = new JobStorage(context);
            long jobStartTime = jobStorage.getJobStartTime(jobInfo.getJobClass());
            long nowTime = System.currentTimeMillis();
            // Millis elapsed since the stored job start time, which runJob records on the first
            // run; each constraint set becomes eligible once this passes its start time.
            long relativeTimeDiff = (nowTime - jobStartTime);

            boolean matched = true;
            ConstraintUtils constraintUtils = DependencyProvider.getInstance().getConstraintUtils();
            List<ConstraintSet> constraintSets = jobInfo.getNetworkConstraints();
            int size = constraintSets.size();
            int from = size - 1;
            // Walks from the last set back and evaluates the first one whose start time has
            // passed, while a sole set is used regardless of time. Example: start times 0 and
            // 60000 with 30000 elapsed skips index 1 and evaluates index 0. If no set qualifies,
            // or the list is empty, matched stays true.
            for (int i = from; i >= 0; i--) {
                ConstraintSet constraintSet = constraintSets.get(i);
                if (constraintSet.getStartTime() <= relativeTimeDiff || constraintSets.size() == 1) {
                    if (constraintSet.isFlagTwoRequired() || constraintSet.isFlagOneRequired() || constraintSet.isFlagFourRequired()) {
                        if (constraintSet.isOnlyFlagFour()) {
                            Logger.debug(TAG, "only roaming allowed set");
                            matched = constraintUtils.isRoaming(context);
                        } else {
                            boolean metered = constraintSet.isFlagTwoEnabled() && constraintUtils.isMeteredConstraintMet(context);
                            boolean unMetered = constraintSet.isFlagOneEnabled() && constraintUtils.isUnmeteredConstraintMet(context);
                            // True when the flag four setting agrees with the current roaming
                            // state: flag four enabled while roaming, or flag four disabled while
                            // not roaming.
                            boolean roaming = (constraintSet.isFlagFourEnabled() && constraintUtils.isRoaming(context)) ||
                                    (!constraintSet.isFlagFourEnabled() && !constraintUtils.isRoaming(context));

                            Logger.debug(TAG, "metered:" + metered);
                            Logger.debug(TAG, "unMetered:" + unMetered);
                            Logger.debug(TAG, "roaming:" + roaming);

                            // with equalsFlagTwo or equalsFlagOne, a network match and the roaming state are both needed; otherwise any one match is enough
                            matched = (constraintSet.isOnlyFlagTwo() || constraintSet.isOnlyFlagOne()) ?
                                    ((metered || unMetered) && roaming) : (metered || unMetered || (constraintSet.isFlagFourEnabled() && roaming));
                        }
                    } else {
                        Logger.debug(TAG, "metered, unmetered or roaming constraint not set, constraint matched");
                    }
                    // Only one set is evaluated per check.
                    break;
                }
            }

            return matched;
        }

        @Override
        public boolean register(ConstraintsManager.ConstraintListener listener) {
            Logger.debug(TAG, "registering network listener");
            ConstraintJob.this.listener = listener;
            DependencyProvider.getInstance().getConstraintsManager(context).addNetworkListener(ConstraintJob.this.listener);
            JobStorage jobStorage = new JobStorage(context);
            long jobStartTime = jobStorage.getJobStartTime(jobInfo.getJobClass());
            long nowTime = System.currentTimeMillis();
            long relativeTimeDiff = (nowTime - jobStartTime);

            List<ConstraintSet> constraintSets = jobInfo.getNetworkConstraints();
            for (ConstraintSet constraintSet : constraintSets) {
                // Posts one delayed reschedule for each set whose start time still lies ahead, so
                // isMatched runs again when that set becomes eligible. Example: a start time of
                // 60000 with 30000 elapsed posts a message 30000 ms out.
                if (constraintSet.getStartTime() > relativeTimeDiff) {
                    handler.sendEmptyMessageDelayed(MSG_RESCHEDULE, constraintSet.getStartTime() - relativeTimeDiff);
                }
            }
            return false;
        }

    }

    public class BatteryConstraint implements Constraint {

        @Override
        public boolean unregister() {
            Logger.debug(TAG, "unregister battery listener");
            handler.removeMessages(MSG_RESCHEDULE);
            ConstraintsManager constraintsManager = DependencyProvider.getInstance().getConstraintsManager(context);
            constraintsManager.removeBatteryListener(listener);
            return false;
        }

        @Override
        public boolean isMatched() {
            Logger.debug(TAG, "checking isMatched battery");
            boolean matched = true;
            JobStorage jobStorage = new JobStorage(context);
            long jobStartTime = jobStorage.getJobStartTime(jobInfo.getJobClass());
            long nowTime = System.currentTimeMillis();
            long relativeTimeDiff = (nowTime - jobStartTime);

            List<app.jobs.BatteryConstraint> batteryConstraints = jobInfo.getBatteryConstraints();
            int size = batteryConstraints.size();
            int from = size - 1;
            for (int i = from; i >= 0; i--) {
                app.jobs.BatteryConstraint constraint = batteryConstraints.get(i);
                // Uses the same set selection as the network check: sets whose start time has not
                // yet passed are skipped unless the list holds only one.
                if (constraint.getStartTime() > relativeTimeDiff && batteryConstraints.size() != 1) {
                    continue;
                }
                Logger.debug(TAG, "checking for constraints , batteryConstraint.getStartTime():" + constraint.getStartTime()
                        + " relativeTimeDiff" + relativeTimeDiff);
                // When charging is required, the device must be charging and, if a level is set,
                // above that level. With only a level, being above it passes, or charging does
                // when it is allowed. If neither is required, matched stays true.
                if(constraint.requiresCharging()) {
                    if(constraint.requiresBatteryLevel()) {
                        matched = DependencyProvider.getInstance().getConstraintUtils().isCharging(context) &&
                                DependencyProvider.getInstance().getConstraintUtils().isBatteryAbove(context, constraint.getBatteryLevel());
                    } else {
                        matched = DependencyProvider.getInstance().getConstraintUtils().isCharging(context);
                    }
                } else if(constraint.requiresBatteryLevel()) {
                    matched = DependencyProvider.getInstance().getConstraintUtils().isBatteryAbove(context, constraint.getBatteryLevel())
                            || (constraint.allowsWhileCharging() && DependencyProvider.getInstance().getConstraintUtils().isCharging(context));
                }

                break;
            }

            return matched;
        }

        @Override
        public boolean register(ConstraintsManager.ConstraintListener listener) {
            Logger.debug(TAG, "register battery listener");
            ConstraintJob.this.listener = listener;
            DependencyProvider.getInstance().getConstraintsManager(context).addBatteryListener(ConstraintJob.this.listener);
            JobStorage jobStorage = new JobStorage(context);
            long jobStartTime = jobStorage.getJobStartTime(jobInfo.getJobClass());
            long nowTime = System.currentTimeMillis();
            long relativeTimeDiff = (nowTime - jobStartTime);
            Logger.debug(TAG, "jobStartTime:" + jobStartTime);
            Logger.debug(TAG, "relativeTimeDiff:" + relativeTimeDiff);

            List<app.jobs.BatteryConstraint> constraints = jobInfo.getBatteryConstraints();
            for (app.jobs.BatteryConstraint batteryConstraint : constraints) {
                Logger.debug(TAG, "batteryConstraint.getStartTime() :" + batteryConstraint.getStartTime());
                if (batteryConstraint.getStartTime() > relativeTimeDiff) {
                    handler.sendEmptyMessageDelayed(MSG_RESCHEDULE, batteryConstraint.getStartTime() - relativeTimeDiff);
                    Logger.debug(TAG, "batteryConstraint.getStartTime() - jobStartTime:"
                            + (batteryConstraint.getStartTime() - relativeTimeDiff));
                }
            }

            return false;
        }

    }

    /**
     * Runs the job logic. This is called asynchronously, and when the runner dispatches
     * start you should finish this job in an appropriate way.
     */
    public abstract void startWork(Context context, JobEngine engine, JobInfo2 info, int flags);
    /**
     * This method must be called once job is finished execution
     */
     @CallSuper @MainThread
    public void finish() {
        // A cancelled job has already cleared its handler and context, so nothing more is done.
        if(cancelled){
            Logger.debug(TAG,"job is already cancelled, return from finish");
            return;
        }
            // The engine removes the job from its running set and updates or deletes its stored
            // record before the active constraint is released here.
            JobEngine.getInstance().onJobFinished(getClass().getName(),lastStartTime);

        if(null != activeConstraint) {
            activeConstraint.unregister();
            activeConstraint = null;
        }
        // Drops a start message that is still queued, so startWork is not called again after
        // finishing.
        handler.removeMessages(MSG_START);
    }

    /**
     * Sets up the job's constraints and starts it once they are all matched.
     */
    public void execute(Context context, JobInfo2 jobInfo) {
        Logger.debug(TAG, "execute for job:"+jobInfo.getJobClass());
        this.context = context;
        this.jobInfo = jobInfo;
        // The handler must exist before runIfReady, because constraint registration and the start
        // message both post to it.
        handler = new JobHandler(this.context.getMainLooper());
        constraints = new ArrayList<>();

        // Constraints are checked in the order idle, network, battery, and the first unmatched one
        // becomes active.
        if (jobInfo.hasScreenIdleFlag()) {
            Logger.debug(TAG, "add screen idle constraints");
            constraints.add(new IdleConstraint());
        }

        if (jobInfo.hasNetworkConstraints()) {
            Logger.debug(TAG, "add network constraints");
            constraints.add(new NetworkConstraint());
        }

        if (jobInfo.hasBatteryConstraints()) {
            Logger.debug(TAG, "add battery constraints");
            constraints.add(new BatteryConstraint());
        }

        runIfReady();
    }

    /**
     * Called from execute, from listener callbacks and from reschedule messages; it only posts a
     * start message, so startWork always runs from the handler.
     */
    public final void runIfReady() {
        if(checkConstraints()){
            handler.sendEmptyMessage(MSG_START);
        }
    }

    public final boolean checkConstraints() {
        Logger.debug(TAG, "checking constraint");
        // A matched active constraint is released, so the search below starts again from the first
        // constraint and rechecks the ones before it. An unmatched active constraint stays
        // registered, and the method returns false.
        if ((null != activeConstraint) && activeConstraint.isMatched()) {
            activeConstraint.unregister();
            activeConstraint = null;
        }
        if (null == activeConstraint) {
            activeConstraint = findUnmatchedConstraint();
            if (null != activeConstraint) {
                // Passes the shared listener, whose callback calls runIfReady again.
                activeConstraint.register(listener);
            }
        }
        return activeConstraint == null;
    }

    /**
     * Returns the first constraint in list order whose isMatched is false, or null when all of
     * them pass or the list is empty.
     */
    public final Constraint findUnmatchedConstraint() {
        Logger.debug(TAG, "Get unmatched constraint");
        for(Constraint constraint:constraints){
            if (!constraint.isMatched()) {
                Logger.debug(TAG, "constraints not matched");
                return constraint;
            }
        }
        return null;
    }
    public final void dispatchStart() {
        // flags is always 0 on this path.
        startWork(context, JobEngine.getInstance(), jobInfo, 0);
    }

    /**
     * Shared by every constraint, and each register implementation stores the listener it is given
     * back into this field.
     */
    public ConstraintsManager.ConstraintListener listener = new ConstraintsManager.ConstraintListener() {
        @Override
        public void onConstraintChanged() {
            runIfReady();
        }
    };

    public void setStartTime(long startTime) {
        lastStartTime = startTime;
    }
}
