/*
 * Shows the signed-in user's credit balance and sells three credit packs through Google Play
 * Billing. onCreate builds the billing client with this activity as purchase listener, then wires
 * each button to launch a purchase flow for a fixed product id. Play reports results to
 * onPurchasesUpdated, which consumes each purchase and, once consumed, sends it as a Payment to
 * the server on a background thread. The server's answer is shown on the UI thread as an alert or
 * a snackbar.
 */
package app.taltalix.activities

import android.os.Bundle
import android.support.design.widget.Snackbar
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.taltalix.R
import app.taltalix.api.Payment
import app.taltalix.api.User
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.google.firebase.auth.FirebaseAuth
import org.jetbrains.anko.alert
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.uiThread

class UserAccountActivity : BaseActivity(), PurchasesUpdatedListener {

    /**
     * Set only in setupBilling; reading it earlier throws.
     */
    private lateinit var billingClient: BillingClient

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        // Runs before setupCallbacks so billingClient exists before any button can reach purchase.
        setupBilling()
        setupAvailableCredits()
        setupCallbacks()

        // The !! requires a signed-in Firebase user; with none, onCreate throws here.
        retrieveUser(
                FirebaseAuth.getInstance().currentUser!!.uid, { user: User ->
            findViewById<TextView>(R.id.available_credits).text = getString(R.string.credits_amount_available, user.credits)
        })
    }

    override fun onOptionsItemSelected(menuItem : MenuItem) : Boolean {
        if (menuItem.itemId == android.R.id.home)
            finish()
        // Home finishes the activity but the event is still passed to the superclass.
        return super.onOptionsItemSelected(menuItem)
    }

    private fun setupAvailableCredits() {
        val credit = resources.getDrawable(R.drawable.credit_one_coin, null)
        // setCompoundDrawables draws using the drawable's own bounds, so without this 150x150
        // pixel box the coin icon has no size.
        credit.setBounds(0, 0, 150, 150)
        findViewById<TextView>(R.id.available_credits).setCompoundDrawables(credit, null, null, null)
    }

    private fun setupCallbacks() {
        findViewById<View>(R.id.purchase_1000_credits).setOnClickListener {
            purchase("app.taltalix.1000_credits")
        }
        findViewById<View>(R.id.purchase_500_credits).setOnClickListener {
            purchase("app.taltalix.500_credits")
        }
        findViewById<View>(R.id.purchase_200_credits).setOnClickListener {
            purchase("app.taltalix.200_credits")
        }
    }

    private fun setupBilling() {
        billingClient = BillingClient.newBuilder(applicationContext).setListener(this).build()
        // Connects asynchronously; both callbacks are empty, so neither the setup result nor a
        // later disconnect causes any action here.
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(@BillingClient.BillingResponse responseCode: Int) {
            }
            override fun onBillingServiceDisconnected() {
            }
        })
    }

    /**
     * Called by the billing library after a flow started in purchase. OK with a non-null list
     * consumes every purchase; USER_CANCELED shows the cancelled message; any other code,
     * including OK with a null list, shows the failure message.
     */
    override fun onPurchasesUpdated(@BillingClient.BillingResponse responseCode: Int, purchases: MutableList<Purchase>?) {
        if (responseCode == BillingClient.BillingResponse.OK && purchases != null) {
            for (purchase in purchases) {
                billingClient.consumeAsync(purchase.purchaseToken, object : ConsumeResponseListener {
                    override fun onConsumeResponse(consumeResponseCode: Int, outToken: String?) {
                        // Only a consumed purchase is reported to the server, so a failed consume
                        // produces no message at all.
                        if (consumeResponseCode == BillingClient.BillingResponse.OK) {
                            val payment = Payment(purchase.sku, purchase.purchaseToken)
                            this@UserAccountActivity.doAsync {
                                // execute() blocks, which is why it runs inside doAsync rather
                                // than on the main thread.
                                val serverResponse = apiService.createPayment(payment).execute()
                                uiThread {
                                    if (serverResponse.isSuccessful) {
                                        // A successful response is assumed to carry a body; a null
                                        // one throws on the UI thread.
                                        val body = serverResponse.body()!!
                                        println(body)
                                        alert(R.string.payment_completed_content, R.string.payment_completed_title) {
                                            positiveButton(android.R.string.yes) {
                                                startActivity<MainActivity>()
                                            }
                                        }.show()
                                    } else {
                                        // The snackbar is anchored to the first child of the
                                        // content view, which the !! requires to exist.
                                        val snackbar = Snackbar.make((findViewById(android.R.id.content) as? ViewGroup)?.getChildAt(0)!!, R.string.payment_failed, Snackbar.LENGTH_LONG)
                                        snackbar.show()
                                    }
                                }
                            }
                        }
                    }
                })
            }
        } else if (responseCode == BillingClient.BillingResponse.USER_CANCELED) {
            val snackbar = Snackbar.make((findViewById(android.R.id.content) as? ViewGroup)?.getChildAt(0)!!, R.string.payment_cancelled, Snackbar.LENGTH_LONG)
            snackbar.show()
        } else {
            val snackbar = Snackbar.make((findViewById(android.R.id.content) as? ViewGroup)?.getChildAt(0)!!, R.string.payment_failed, Snackbar.LENGTH_LONG)
            snackbar.show()
        }
    }

    private fun purchase(sku: String) {
        val flowParams = BillingFlowParams.newBuilder()
                .setSku(sku)
                .setType(BillingClient.SkuType.INAPP)
                .build()
        // The outcome arrives later in onPurchasesUpdated, not as the return value here.
        billingClient.launchBillingFlow(this, flowParams)
    }
}
