/*
 * Registers itself with the activity's application in the constructor, so callbacks start right
 * away. When that one activity is destroyed, it unregisters and then calls the abstract
 * onActivityDestroyed(). Every other lifecycle callback is left empty.
 */
package fi.selbenix.ads;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Tells when the given activity is destroyed, until stopListeningForActivityLifecycleCallbacks.
 */
abstract class ActivityLifecycleNotifier implements Application.ActivityLifecycleCallbacks {
    private final Activity mActivity;

    ActivityLifecycleNotifier(Activity activity) {
        mActivity = activity;
        activity.getApplication().registerActivityLifecycleCallbacks(this);
    }

    abstract void onActivityDestroyed();

    void stopListeningForActivityLifecycleCallbacks() {
        mActivity.getApplication().unregisterActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Callbacks arrive for every activity of the application, so only the activity passed to
        // the constructor is acted on.
        if (activity == mActivity) {
            // Unregistering first means no later destroyed event can reach this notifier again,
            // even if the subclass callback throws.
            stopListeningForActivityLifecycleCallbacks();
            onActivityDestroyed();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    @Override
    public void onActivityStarted(Activity activity) {}

    @Override
    public void onActivityResumed(Activity activity) {}

    @Override
    public void onActivityPaused(Activity activity) {}

    @Override
    public void onActivityStopped(Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
}
