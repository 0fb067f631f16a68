/*
 * Pairs a product_id with a purchase_token; both are mutable and start empty.
 */
package app.taltalix.api

data class Payment(var product_id: String = "", var purchase_token: String = "")
