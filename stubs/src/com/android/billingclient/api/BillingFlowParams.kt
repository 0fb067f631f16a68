// Stand-in for Play Billing's BillingFlowParams (not served by any registry here): only the members
// the app calls.
package com.android.billingclient.api

class BillingFlowParams private constructor(val sku: String?, val skuType: String?) {
    class Builder internal constructor() {
        private var sku: String? = null
        private var skuType: String? = null

        fun setSku(sku: String) = apply { this.sku = sku }
        fun setType(type: String) = apply { skuType = type }
        fun build() = BillingFlowParams(sku, skuType)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}
