// Stand-in for Anko's alert builder (Anko is not served by any registry here): only the members the
// app calls, on android.app.AlertDialog so any Context theme works.
package org.jetbrains.anko

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface

class AlertBuilder internal constructor(context: Context) {
    private val builder = AlertDialog.Builder(context)

    internal fun texts(message: Int, title: Int) {
        builder.setMessage(message).setTitle(title)
    }

    fun positiveButton(textResource: Int, onClicked: (DialogInterface) -> Unit) {
        builder.setPositiveButton(textResource) { dialog, _ -> onClicked(dialog) }
    }

    fun negativeButton(textResource: Int, onClicked: (DialogInterface) -> Unit) {
        builder.setNegativeButton(textResource) { dialog, _ -> onClicked(dialog) }
    }

    fun show(): AlertDialog = builder.show()
}

fun Context.alert(message: Int, title: Int, init: AlertBuilder.() -> Unit): AlertBuilder =
    AlertBuilder(this).apply { texts(message, title); init() }

// Top-level names for callers that import them; the members above are the ones that run.
@Suppress("EXTENSION_SHADOWED_BY_MEMBER")
fun AlertBuilder.positiveButton(textResource: Int, onClicked: (DialogInterface) -> Unit) =
    positiveButton(textResource, onClicked)

@Suppress("EXTENSION_SHADOWED_BY_MEMBER")
fun AlertBuilder.negativeButton(textResource: Int, onClicked: (DialogInterface) -> Unit) =
    negativeButton(textResource, onClicked)
