/*
 * Asks the FirebaseInstanceId API for the instance-id result and passes its token to the callback,
 * or null on failure. The pending task is kept in a field until either listener runs.
 */
package fi.selbenix.maggio.library.notifications

import com.google.android.gms.tasks.Task
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult

internal class FirebaseTokenUpdater {

    @Suppress("deprecation")
    private var instanceIdTask: Task<InstanceIdResult>? = null

    @Suppress("deprecation")
    fun updateToken(completion: (token: String?) -> Unit) {
        val instanceId = FirebaseInstanceId.getInstance().instanceId
        instanceId.addOnSuccessListener { result ->
            completion(result.token)
            instanceIdTask = null
        }
        instanceId.addOnFailureListener {
            // Callers read null as "no token".
            completion(null)
            instanceIdTask = null
        }
        instanceIdTask = instanceId
    }
}
