package com.dalrorix.sdk;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.dalrorix.jpct.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Tracks started and resumed activities to detect when the app goes into the background and comes
 * back, for analytics sessions.
 */
class DalrorixActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    private final List<Activity> onCreatedActivities = new ArrayList<Activity>();
    private final List<Activity> onStartedActivities = new ArrayList<Activity>();
    private final List<Activity> onResumedActivities = new ArrayList<Activity>();

    private Long enterBackgroundTime;

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        onCreatedActivities.add(activity);
        // An activity created while none is started, as at launch, is coming up: the app counts
        // as in the background until it starts, and no exit is reported.
        if (enterBackgroundTime == null && onStartedActivities.isEmpty() && onResumedActivities.isEmpty()) {
            enterBackgroundTime = System.currentTimeMillis();
        }
        AnalyzeAppStatus();
    }

    @Override
    public void onActivityStarted(Activity activity) {
        onStartedActivities.add(activity);
        AnalyzeAppStatus();
    }

    @Override
    public void onActivityResumed(Activity activity) {
        onResumedActivities.add(activity);
        AnalyzeAppStatus();
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (onResumedActivities.contains(activity)) {
            onResumedActivities.remove(activity);
        }
        AnalyzeAppStatus();
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (onStartedActivities.contains(activity)) {
            onStartedActivities.remove(activity);
        }
        AnalyzeAppStatus();
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (onCreatedActivities.contains(activity)) {
            onCreatedActivities.remove(activity);
        }
        AnalyzeAppStatus();
    }

    private void AnalyzeAppStatus() {
        boolean inBackground = onStartedActivities.isEmpty() && onResumedActivities.isEmpty();

        // Entry is reported only once an activity is started or resumed again.
        if (enterBackgroundTime != null && !inBackground) {
            // The elapsed time is in whole seconds.
            long timeSinceLastEnterBackground = (System.currentTimeMillis() - enterBackgroundTime) / 1000;
            // After more than two minutes in the background, a new session ID is made before entry
            // is reported; shorter absences continue the old session.
            if (timeSinceLastEnterBackground > 2 * 60) {
                Logger.log("Start new secession");
                Analytics.getInstance().credential.updateSessionID();
                Analytics.getInstance().enteredApp();
            } else {
                Logger.log("old secession");
                Analytics.getInstance().enteredApp();
            }
            // Cleared so a later event does not count the same absence twice.
            enterBackgroundTime = null;
        }
        // The exit is reported once, when the last started or resumed activity goes; later calls
        // in the background keep the timer running.
        if (enterBackgroundTime == null && inBackground) {
            Logger.log("application went into background");
            Analytics.getInstance().exitedApp();
            enterBackgroundTime = System.currentTimeMillis();
        }
    }
}
