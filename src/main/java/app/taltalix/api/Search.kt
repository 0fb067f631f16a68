package app.taltalix.api

import java.util.Date

/**
 * Search criteria.
 */
data class Search(val upper_garment: String?,
                  val upper_garment_color: String?,
                  val lower_garment: String?,
                  val footwear: String?,
                  val accessory: String?,
                  val outerwear: String?,
                  val date: Date?,
                  val coordinates: DoubleArray,
                  val flight_number: String? = null,
                  val train_number: String? = null,
                  val morning: Boolean?,
                  val afternoon: Boolean?,
                  val night: Boolean?,
                  val gender: String,
                  val eye_color: String?,
                  val hair_type: String?,
                  val hair_color: String?,
                  val moustache: Boolean?,
                  val beard: Boolean?,
                  val glasses: Boolean?,
                  val freckles: Boolean?,
                  val tattoo_placement: String?,
                  val piercing_placement: String?)
