/*
 * Drives the credits screen and the privacy policy screen under Robolectric, against the backend
 * that AppTest starts. account() signs in and waits for the balance text. snackbar() captures the
 * message an action raises. pay() hands a purchase straight to onPurchasesUpdated, as the billing
 * client would. The tests check the balance shown, the text for each pack button and each billing
 * result code, the dialog and server balance after a paid pack, and the addresses the policy rows
 * open.
 */
package app.taltalix

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.ListView
import android.widget.TextView
import app.taltalix.activities.MainActivity
import app.taltalix.activities.PrivacyPolicyActivity
import app.taltalix.activities.UserAccountActivity
import app.taltalix.host.Backend
import com.android.billingclient.api.BillingClient.BillingResponse
import com.android.billingclient.api.Purchase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration

class AccountCreditsJobsTest : AppTest() {
    /**
     * The one text expected whenever a purchase doesn't complete, whether it comes from a pack
     * button, from OK with no purchases, from BILLING_UNAVAILABLE or from an unsold pack.
     */
    private val failed = "The payment failed"

    /** Runs act and answers the text of the next new snackbar (the clock moves on so an older one can leave). */
    private fun snackbar(a: Activity, act: () -> Unit): String {
        // A lambda, so each call rescans the whole window tree for snackbar text views.
        val texts = { views(a.window.decorView).filter { it.id == android.support.design.R.id.snackbar_text } }
        val old = texts()
        act()
        var new: List<View> = emptyList()
        // Subtracting the views that existed before act leaves only the new snackbar. Each pass
        // moves the main looper clock on by 100 ms so that timed snackbar work runs, and idleUntil
        // gives up after 10 s.
        idleUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); new = texts() - old; new.isNotEmpty() }
        return (new[0] as TextView).text.toString()
    }

    /**
     * The purchase JSON carries only productId and purchaseToken. For the 500 pack the token is
     * t-app.taltalix.500_credits, and sig is an arbitrary signature text.
     */
    private fun pay(a: UserAccountActivity, product: String) = a.onPurchasesUpdated(BillingResponse.OK,
        mutableListOf(Purchase("""{"productId":"$product","purchaseToken":"t-$product"}""", "sig")))

    private fun account(): Pair<String, UserAccountActivity> {
        val uid = account("ann@example.com").firebase_uid!!
        val screen = start<UserAccountActivity>()
        val text = screen.findViewById<TextView>(R.id.available_credits)
        // The balance text is filled in after a server call, so it is awaited before the screen is
        // handed back.
        idleUntil { text.text.isNotEmpty() }
        return uid to screen
    }

    @Test
    fun accountShowsBalanceSellsPacksAndLeaves() {
        val (uid, screen) = account()
        val credits = screen.findViewById<TextView>(R.id.available_credits)
        assertEquals("${Backend.START_CREDITS} credits available", credits.text.toString())
        assertNotNull(credits.compoundDrawables[0])
        for (id in listOf(R.id.purchase_200_credits, R.id.purchase_500_credits, R.id.purchase_1000_credits)) {
            assertEquals(failed, snackbar(screen) { screen.findViewById<View>(id).performClick() })
        }
        pay(screen, "app.taltalix.500_credits")
        // The completion dialog comes after asynchronous work, so it is awaited rather than read
        // at once.
        idleUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Payment completed", shadowOf(dialog).title)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Confirming the dialog leads back to MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        // The 500 pack adds exactly 500 to the starting balance on the server.
        assertEquals(Backend.START_CREDITS + 500, server(uid).credits)
        shadowOf(screen).clickMenuItem(android.R.id.home)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun purchaseResultCodesGiveTheirMessages() {
        val (uid, screen) = account()
        // Only USER_CANCELED has its own text. OK with a null purchase list and
        // BILLING_UNAVAILABLE both give the generic failure.
        val cases = listOf(BillingResponse.USER_CANCELED to "The payment was cancelled", BillingResponse.OK to failed,
            BillingResponse.BILLING_UNAVAILABLE to failed)
        for ((code, message) in cases) {
            assertEquals(message, snackbar(screen) { screen.onPurchasesUpdated(code, null) })
        }
        // A pack the server does not sell is refused: no dialog, the failure message, no credits.
        assertEquals(failed, snackbar(screen) { pay(screen, "app.taltalix.7_credits") })
        // No dialog was ever shown for the refused pack.
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(Backend.START_CREDITS, server(uid).credits)
    }

    @Test
    fun privacyPolicyOpensTheTappedDocumentAndCloses() {
        val screen = start<PrivacyPolicyActivity>()
        val list = screen.findViewById<ListView>(R.id.privacy_policy_list)
        val links = screen.resources.getStringArray(R.array.privacy_policy_links)
        // The rows are the three document titles in this order. Entry i of privacy_policy_links is
        // the address that row i must open.
        assertEquals(listOf("Terms of use", "Privacy policy", "Cookie policy"), (0 until list.count).map { list.getItemAtPosition(it).toString() })
        for (i in 0 until list.count) {
            list.performItemClick(list.getChildAt(i), i, i.toLong())
            val next = shadowOf(screen).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, next.action)
            assertEquals(Uri.parse(links[i]), next.data)
        }
        // The toolbar's up item closes the screen.
        shadowOf(screen).clickMenuItem(android.R.id.home)
        assertTrue(screen.isFinishing)
    }
}
