/*
 * Groups the credit-related prompts for one context: a toast when credits are awarded, and Anko
 * alert dialogs that run the caller's callbacks from their buttons.
 */
package app.taltalix.helpers

import android.content.Context
import android.widget.Toast

import app.taltalix.R
import app.taltalix.api.User

import org.jetbrains.anko.alert
import org.jetbrains.anko.negativeButton
import org.jetbrains.anko.positiveButton

class AccountHelper(
    val context: Context,
    val user: User
) {
    fun notifyCredits(amount: Int) {
        // An amount of zero shows nothing; any other amount, negative included, is shown.
        if (amount != 0) {
            val message = context.getString(R.string.credits_awarded, amount)
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }
    }

    fun confirmProfileAccess(
        onAccept: () -> Unit = {},
        onDecline: () -> Unit = {},
        bypass: Boolean = false
    ) {
        // With bypass set, onAccept runs at once with no dialog, and onDecline is never called.
        if (bypass) {
            onAccept()
        } else {
            context.alert(R.string.credits_access_profile_content, R.string.credits_access_profile_title) {
                positiveButton(android.R.string.yes) { onAccept() }
                negativeButton(android.R.string.no) { onDecline() }
            }.show()
        }
    }

    fun notifyInsufficientCredits(onAccept: () -> Unit = {}) {
        // There is only a yes button, so closing the dialog any other way runs no callback.
        context.alert(R.string.credits_insufficient_content, R.string.credits_insufficient_title) {
            positiveButton(android.R.string.yes) { onAccept() }
        }.show()
    }
}
