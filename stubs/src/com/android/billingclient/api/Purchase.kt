// Stand-in for Play Billing's Purchase (not served by any registry here): read from the purchase
// JSON; only the members the app calls. The stand-in BillingClient never makes one.
package com.android.billingclient.api

import org.json.JSONObject

class Purchase(val originalJson: String, val signature: String) {
    private val json = JSONObject(originalJson)

    val sku: String get() = json.optString("productId")

    val purchaseToken: String get() = json.optString("purchaseToken")
}
