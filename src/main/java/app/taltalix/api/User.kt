/*
 * Holds one user's profile with a default for every field, and derives display values from it. Age
 * comes from UsersHelper using birth_date, and the photo methods read the four photo URL slots in
 * order, falling back to UsersHelper's placeholder when none is usable. The companion arrays list
 * the allowed values for the appearance and preference fields.
 */
package app.taltalix.api

import app.taltalix.helpers.UsersHelper
import java.util.Date

/**
 * As a data class, equality and copy() cover every field below. The default id of -1 is never a
 * value a stored record gets from this code.
 */
data class User(
    val id:Int = -1,
    val firebase_uid:String = "",
    var name:String = "",
    val email:String = "",
    var fcm_token:String = "",
    val photo_url:String = "",
    val photo_2_url:String? = null,
    val photo_3_url:String? = null,
    val photo_4_url:String? = null,
    val description:String? = null,
    val job:String? = null,
    val places:String? = null,
    val gender:String = "",
    val interested_in:String? = null,
    val birth_date: Date = Date(),
    val eye_color:String = "",
    val hair_type:String = "",
    val hair_color:String = "",
    val moustache:Boolean = false,
    val beard:Boolean = false,
    val glasses:Boolean = false,
    val freckles:Boolean = false,
    val tattoo_placement:String? = "",
    val piercing_placement:String? = "",
    val contact_request:Boolean = false,
    val credits:Int = 0
){
    fun age():Int{
        return UsersHelper.calculateAge(birth_date)
    }

    fun photos():List<String>{
        // Nulls and blank URLs are dropped, as in availablePhoto, so a user with no photo gets
        // the placeholder.
        val list = listOf(photo_url, photo_2_url,photo_3_url,photo_4_url).filterNotNull().filter { it.isNotBlank() }
        // Example: with photo_url "" and only photo_3_url set to "a", the result is ["a"].
        if(list.isEmpty()) return listOf(UsersHelper.placeholderImage())
        else return list
    }

    // First non-blank photo, falling back to the placeholder image
    fun availablePhoto():String?{
        // Checks the slots in the same order as photos(). Example: with photo_url blank,
        // photo_2_url null and photo_3_url "x", the result is "x".
        return when{
            this.photo_url.isNotBlank() -> this.photo_url
            !this.photo_2_url.isNullOrBlank() -> this.photo_2_url
            !this.photo_3_url.isNullOrBlank() -> this.photo_3_url
            !this.photo_4_url.isNullOrBlank() -> this.photo_4_url
            else -> UsersHelper.placeholderImage()
        }
    }


    companion object {
        /**
         * Every array begins with an empty string, matching the empty-string defaults of fields
         * like eye_color and hair_type. Only EYE_COLORS is exposed to Java as a static field.
         */
        @JvmField val EYE_COLORS = arrayOf("", "blue", "brown", "grey","green")
        val HAIR_TYPES =    arrayOf("", "straight", "wavy", "curly","kinky", "shaved", "bald", "other")
        val HAIR_COLORS =   arrayOf("", "black", "brown", "blond","grey", "white", "red", "other")
        val TATTOO_PLACEMENTS =     arrayOf("", "arm", "leg", "torso","other")
        val PIERCING_PLACEMENTS =   arrayOf("", "ear", "lip", "mouth","nose", "eyebrow", "other")
        val INTERESTED_IN =   arrayOf("", "male", "female")
    }
}
