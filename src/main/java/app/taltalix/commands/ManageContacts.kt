/*
 * Contact actions for one signed-in user. Each method sends one request through apiService and, on
 * success, hands the parsed body to the caller's callback; most also show a toast. Accept, block,
 * unblock and uncover only change timestamp and blocker fields on the Contact they are given, then
 * share updateContact to send it. Those changes are made in place before the request, so the
 * Contact keeps them even when the server rejects the update.
 */
package app.taltalix.commands

import android.content.Context
import app.taltalix.R
import app.taltalix.api.Contact
import app.taltalix.api.TaltalixService
import app.taltalix.api.executeOrNull
import app.taltalix.api.Search
import app.taltalix.api.SearchResults
import app.taltalix.api.User
import app.taltalix.helpers.AccountHelper
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.longToast
import org.jetbrains.anko.uiThread
import java.util.Date

/**
 * Wraps the contact API calls for currentUser; each call runs off the main thread and reports back
 * on the UI thread through callbacks and toasts. A failed request (no network) gives a null
 * response, handled as an unsuccessful one.
 */
class ManageContacts(internal val context: Context, internal val currentUser: User) {

    private val apiService = TaltalixService.create()

    /**
     * A 403 response leads to AccountHelper's insufficient-credits notice, and onFailure runs only
     * from that notice's callback. Any other failure calls onFailure directly. The default
     * onFailure throws on the UI thread, so a failure with no handler passed becomes an uncaught
     * exception.
     */
    fun retrieveContact(
        id: Int,
        onSuccess: (Contact) -> Unit = {},
        onFailure: () -> Unit = {
            throw RuntimeException("Can not retrieve currentContact (id=${id})")
        }
    ) {
        doAsync {
            var response = apiService.getContact(currentUser.id, id).executeOrNull()
            uiThread {
                if (response != null && response.isSuccessful) {
                    onSuccess(response.body()!!)
                } else if (response?.code() == 403) {
                    AccountHelper(context, currentUser).notifyInsufficientCredits() {
                        onFailure()
                    }
                } else {
                    onFailure()
                }
            }
        }
    }

    fun createContact(
        target: User,
        onSuccess: (Contact) -> Unit = {}
    ) {
        doAsync {
            var contact = Contact()
            // target_id is the only field filled in before sending; the server's reply body is
            // what reaches onSuccess.
            contact.target_id = target.id
            var response = apiService.createContact(currentUser.id, contact).executeOrNull()
            uiThread {
                if (response != null && response.isSuccessful) {
                    onSuccess(response.body()!!)
                    // The toast comes after onSuccess, so an exception thrown by onSuccess skips
                    // it.
                    context.longToast(R.string.profile_contact_success)
                } else {
                    context.longToast(R.string.profile_contact_create_failure)
                }
            }
        }
    }

    fun acceptContact(contact: Contact, onSuccess: (Contact) -> Unit = {}) {
        doAsync {
            // The change and the updateContact call run inside doAsync, and updateContact starts
            // its own doAsync. The request is therefore launched from a second background task.
            // Block, unblock and uncover edit the Contact on the caller's thread instead.
            contact.accepted_at = Date()
            updateContact(
                contact,
                R.string.profile_contact_success,
                R.string.new_arrivals_contact_failure,
                onSuccess
            )
        }
    }

    fun blockContact(contact: Contact, onSuccess: (Contact) -> Unit = {}) {
        contact.blocked_at = Date()
        // blocker_id records which side blocked. unblockContact resets both fields to null.
        contact.blocker_id = currentUser.id
        updateContact(contact, R.string.profile_block_success, R.string.profile_block_failure, onSuccess)
    }

    fun unblockContact(contact: Contact, onSuccess: (Contact) -> Unit = {}) {
        contact.blocked_at = null
        contact.blocker_id = null
        updateContact(contact, R.string.profile_unblock_success, R.string.profile_unblock_failure, onSuccess)
    }

    fun uncoverContact(contact: Contact, onSuccess: (Contact) -> Unit = {}) {
        contact.uncovered_at = Date()
        updateContact(
            contact,
            R.string.profile_uncover_success,
            R.string.profile_uncover_failure,
            onSuccess
        )
    }

    fun removeContact(
        id: Int,
        onSuccess: () -> Unit = {}
    ) {
        doAsync {
            // Deletion uses only the id. onSuccess gets no body, just a signal that the server
            // accepted the delete.
            var response = apiService.deleteContact(currentUser.id, id).executeOrNull()
            uiThread {
                if (response != null && response.isSuccessful) {
                    onSuccess()
                    context.longToast(R.string.profile_contact_remove_success)
                } else {
                    context.longToast(R.string.profile_contact_remove_failure)
                }
            }
        }
    }

    fun searchContacts(
        search: Search,
        onSuccess: (SearchResults) -> Unit = {}
    ) {
        doAsync {
            // Unlike the other calls, this request is not scoped to currentUser.id.
            var response = apiService.createSearch(search).executeOrNull()
            uiThread {
                if (response != null && response.isSuccessful) {
                    onSuccess(response.body()!!)
                } else {
                    context.longToast(R.string.search_error)
                }
            }
        }
    }

    private fun updateContact(
        contact: Contact,
        successMessage: Int,
        failureMessage: Int,
        onSuccess: (Contact) -> Unit = {}
    ) {
        // target_id is refreshed from the nested target on every update, so contact.target must be
        // set before any of the four update actions is called.
        contact.target_id = contact.target.id
        doAsync {
            var response = apiService.updateContact(currentUser.id, contact.id, contact).executeOrNull()
            uiThread {
                // onSuccess runs before the success message is chosen and shown. On failure, only
                // the failure toast appears and no callback runs.
                val message = if (response != null && response.isSuccessful) {
                    onSuccess(response.body()!!)
                    successMessage
                } else {
                    failureMessage
                }
                context.longToast(message)
            }
        }
    }
}
