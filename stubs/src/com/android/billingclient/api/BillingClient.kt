// Stand-in for Play Billing's BillingClient (not served by any registry here): a store that is not
// there, so every purchase flow ends unpaid; only the members the app calls.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

/** Every answer is posted to the main thread. */
class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {
    private val main = Handler(Looper.getMainLooper())

    annotation class BillingResponse {
        companion object {
            const val OK = 0
            const val USER_CANCELED = 1
            const val BILLING_UNAVAILABLE = 3
        }
    }

    object SkuType {
        const val INAPP = "inapp"
    }

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null

        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }

        fun build() = BillingClient(listener!!)
    }

    fun startConnection(listener: BillingClientStateListener) {
        main.post { listener.onBillingSetupFinished(BillingResponse.OK) }
    }

    /** No store: the listener gets BILLING_UNAVAILABLE and no purchases. */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): Int {
        main.post { listener.onPurchasesUpdated(BillingResponse.BILLING_UNAVAILABLE, null) }
        return BillingResponse.BILLING_UNAVAILABLE
    }

    fun consumeAsync(purchaseToken: String, listener: ConsumeResponseListener) {
        main.post { listener.onConsumeResponse(BillingResponse.OK, purchaseToken) }
    }

    companion object {
        @JvmStatic
        fun newBuilder(context: Context) = Builder()
    }
}
