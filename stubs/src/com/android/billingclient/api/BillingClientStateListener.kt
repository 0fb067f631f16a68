// Stand-in for Play Billing's BillingClientStateListener (not served by any registry here).
package com.android.billingclient.api

interface BillingClientStateListener {
    fun onBillingSetupFinished(responseCode: Int)

    fun onBillingServiceDisconnected()
}
