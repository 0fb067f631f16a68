// Stand-in for Anko's intent helpers (Anko is not served by any registry here): only the members
// the app calls.
package org.jetbrains.anko

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Parcelable
import java.io.Serializable

inline fun <reified T : Any> Context.intentFor(vararg params: Pair<String, Any?>): Intent =
    putExtras(Intent(this, T::class.java), params)

inline fun <reified T : Any> Context.startActivity(vararg params: Pair<String, Any?>) =
    startActivity(intentFor<T>(*params))

/** Opens [url] in a viewer; false when nothing can show it. */
fun Context.browse(url: String, newTask: Boolean = false): Boolean {
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
    if (newTask) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    return try {
        startActivity(intent)
        true
    } catch (e: ActivityNotFoundException) {
        false
    }
}

@PublishedApi
internal fun putExtras(intent: Intent, params: Array<out Pair<String, Any?>>): Intent {
    for ((key, value) in params) {
        // Unlisted types go in as Serializable extras or throw IllegalArgumentException, unlike
        // Anko, which has typed branches for more (Double, arrays, Bundle) and throws
        // AnkoException.
        when (value) {
            null -> intent.putExtra(key, null as String?)
            is String -> intent.putExtra(key, value)
            is Int -> intent.putExtra(key, value)
            is Long -> intent.putExtra(key, value)
            is Boolean -> intent.putExtra(key, value)
            is CharSequence -> intent.putExtra(key, value)
            is Parcelable -> intent.putExtra(key, value)
            is Serializable -> intent.putExtra(key, value)
            else -> throw IllegalArgumentException("Extra $key has unsupported type ${value.javaClass.name}")
        }
    }
    return intent
}
