/*
 * Relays Android activity lifecycle events to static observable channels so other code can
 * subscribe without holding a reference to the Application. SetContext registers one callback set
 * on the Application reached through the given activity, and each callback forwards the affected
 * activity to the matching channel.
 */
package com.torviria.pulseandroid;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public class LifecycleObserver {
    /**
     * These channels are shared by all subscribers for the life of the process. Only the activity
     * is passed on, never the Bundle given to the created and save-state callbacks.
     */
    public static ObservableAction<Activity> activityCreated = new ObservableAction<>();
    public static ObservableAction<Activity> activityStarted = new ObservableAction<>();
    public static ObservableAction<Activity> activityResumed = new ObservableAction<>();
    public static ObservableAction<Activity> activityPaused = new ObservableAction<>();
    public static ObservableAction<Activity> activityStopped = new ObservableAction<>();
    public static ObservableAction<Activity> activitySaveInstanceState = new ObservableAction<>();
    public static ObservableAction<Activity> activityDestroyed = new ObservableAction<>();


    /**
     * Each call registers another callback set, so calling this twice makes every lifecycle event
     * trigger its channel twice.
     */
    public static void SetContext(Activity context) {
        context.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {
                activityCreated.trigger(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
                activityStarted.trigger(activity);
            }

            @Override
            public void onActivityResumed(Activity activity) {
                activityResumed.trigger(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
                activityPaused.trigger(activity);
            }

            @Override
            public void onActivityStopped(Activity activity) {
                activityStopped.trigger(activity);
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
                activitySaveInstanceState.trigger(activity);
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                activityDestroyed.trigger(activity);
            }
        });
    }
}
