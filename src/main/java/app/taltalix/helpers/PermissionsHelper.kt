/*
 * Runs an action at once if an Android runtime permission is already held, and otherwise asks the
 * user for it.
 */
package app.taltalix.helpers

import android.app.Activity
import android.content.pm.PackageManager
import android.support.v4.app.ActivityCompat

object PermissionsHelper {
    fun withPermission(context: Activity, permission: String, requestCode: Int, onSuccess: () -> Unit) {
        if (ActivityCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
            onSuccess.invoke()
        } else {
            // The callback is not run on this path; the answer arrives in the activity's
            // onRequestPermissionsResult under requestCode.
            ActivityCompat.requestPermissions(context, arrayOf(permission), requestCode)
        }
    }
}
