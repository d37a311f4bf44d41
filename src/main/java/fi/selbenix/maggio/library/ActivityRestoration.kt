package fi.selbenix.maggio.library

import android.app.Activity
import android.content.Intent
import android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK
import android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP
import android.content.Intent.FLAG_ACTIVITY_NEW_TASK
import android.os.Bundle

import fi.selbenix.maggio.library.AppState.OK
import fi.selbenix.maggio.library.ui.LaunchActivity

/**
 * Replaces current activity with [LaunchActivity] if it was restored or the app is not
 * initialized at the moment.
 */
internal fun Activity.startLaunchActivityIfNeeded(savedInstanceState: Bundle?) {
    // A fresh start while the app is OK keeps this activity; a restored activity or an app not yet
    // ready is replaced by LaunchActivity.
    if (savedInstanceState == null && MaggioStandalone.state == OK) {
        return
    }

    val launchActivityIntent = Intent(this, LaunchActivity::class.java)
    launchActivityIntent.apply {
        // NEW_TASK with CLEAR_TASK empties the existing task, so Back cannot return here.
        flags = flags or FLAG_ACTIVITY_NEW_TASK or FLAG_ACTIVITY_CLEAR_TOP or FLAG_ACTIVITY_CLEAR_TASK
    }
    startActivity(launchActivityIntent)
    finish()
}
