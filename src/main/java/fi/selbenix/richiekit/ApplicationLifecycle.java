/*
 * Tracks whether the app is in the foreground by listening to activity and memory callbacks on the
 * Application, and reports each switch once through Callbacks. An activity resume moves the app to
 * the foreground. A trim-memory call at the UI-hidden level or above moves it to the background.
 * The constructor registers both listeners, and stopListeningForApplicationLifecycleCallbacks
 * removes them.
 */
package fi.selbenix.richiekit;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.res.Configuration;
import android.os.Bundle;

public class ApplicationLifecycle implements Application.ActivityLifecycleCallbacks,
  ComponentCallbacks2 {

  public interface Callbacks {
    void onAppToForeground();
    void onAppToBackground();
  }

  /**
   * Starts true so the first resumed activity triggers onAppToForeground.
   */
  private boolean mAppInBackground = true;
  private final Application mApplication;
  private final Callbacks mCallbacks;

  public ApplicationLifecycle(Application application,
                              Callbacks callbacks) {
    mApplication = application;
    mCallbacks = callbacks;
    mApplication.registerComponentCallbacks(this);
    mApplication.registerActivityLifecycleCallbacks(this);
  }

  public void stopListeningForApplicationLifecycleCallbacks() {
    mApplication.unregisterComponentCallbacks(this);
    mApplication.unregisterActivityLifecycleCallbacks(this);
  }

  public boolean appIsInBackground() {
    return mAppInBackground;
  }

  @Override
  public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
  }

  @Override
  public void onActivityDestroyed(Activity activity) {
  }

  @Override
  public void onActivityPaused(Activity activity) {
  }

  @Override
  public void onActivityResumed(Activity activity) {
    if (mAppInBackground) {
      mAppInBackground = false;
      mCallbacks.onAppToForeground();
    }
  }

  @Override
  public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
  }

  @Override
  public void onActivityStarted(Activity activity) {
  }

  @Override
  public void onActivityStopped(Activity activity) {
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
  }

  @Override
  public void onLowMemory() {
  }

  @Override
  public void onTrimMemory(int level) {
    // The running-state trim levels sit below TRIM_MEMORY_UI_HIDDEN, so they do not count as
    // leaving the foreground. The flag check keeps repeated trim calls from firing
    // onAppToBackground twice.
    if ((level >= ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN)
      && !mAppInBackground) {
      mAppInBackground = true;
      mCallbacks.onAppToBackground();
    }
  }

}
