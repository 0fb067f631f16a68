/*
 * Holds one day's clothing description with date, position, optional flight or train number,
 * time-of-day flags and credits, plus a fixed list of option strings for each clothing field.
 */
package app.taltalix.api

import java.util.Date

/**
 * Clothing fields are plain strings, and nothing here checks them against the lists below. Because
 * coordinates is an array, the generated equals and hashCode compare it by reference, so two
 * otherwise equal copies differ unless they share one array.
 */
data class DailyDescription(
    val upper_garment: String,
    val upper_garment_color: String?,
    val lower_garment: String?,
    val footwear: String?,
    val accessory: String?,
    val outerwear: String?,
    val date: Date,
    val coordinates: DoubleArray,
    val flight_number: String? = null,
    val train_number: String? = null,
    val morning: Boolean,
    val afternoon: Boolean,
    val night: Boolean,
    val credits: Int = 0
) {

    companion object {
        /**
         * Only this list is exposed to Java as a static field; Java reaches the other lists
         * through getters on the companion object.
         */
        @JvmField
        val UPPER_GARMENT = arrayOf(
            "",
            "shirt",
            "t-shirt",
            "sweater",
            "sweatshirt",
            "dress",
            "uniform",
            "swimsuit",
            "bikini",
            "other"
        )

        /**
         * Each list begins with an empty string at index 0 and ends with "other".
         */
        val UPPER_GARMENT_COLOR = arrayOf(
            "",
            "yellow",
            "blue",
            "white",
            "grey",
            "brown",
            "purple",
            "orange",
            "black",
            "red",
            "green",
            "striped",
            "checkered",
            "stamped",
            "other"
        )

        val LOWER_GARMENT = arrayOf(
            "",
            "pants",
            "jeans",
            "shorts",
            "skirt",
            "sweatshorts",
            "dress",
            "uniform",
            "swimsuit",
            "bikini",
            "other"
        )

        val FOOTWEAR = arrayOf(
            "",
            "shoes",
            "boots",
            "ankle boots",
            "flip flops",
            "sports shoes",
            "other"
        )

        val ACCESSORY = arrayOf(
            "",
            "purse",
            "handbag",
            "suitcase",
            "wallet",
            "briefcase",
            "backpack",
            "sports supplement",
            "cap",
            "hat",
            "pet",
            "other"
        )

        val OUTERWEAR = arrayOf(
            "",
            "coat",
            "blazer",
            "jacket",
            "trench coat",
            "leather jacket",
            "sports coat",
            "other"
        )
    }
}
