// Stand-in for Play Billing's ConsumeResponseListener (not served by any registry here).
package com.android.billingclient.api

interface ConsumeResponseListener {
    fun onConsumeResponse(responseCode: Int, purchaseToken: String?)
}
