// Stand-in for Play Billing's PurchasesUpdatedListener (not served by any registry here).
package com.android.billingclient.api

interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(responseCode: Int, purchases: MutableList<Purchase>?)
}
