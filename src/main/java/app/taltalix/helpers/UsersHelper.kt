/*
 * Groups user-facing utilities. It parses and formats dates with Joda-Time and works out ages. It
 * pushes the current Firebase messaging token to the server when it has changed, and handles
 * sign-out and network bitmap loading. It also switches a profile view between its liked and
 * unliked look.
 */
package app.taltalix.helpers

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.PorterDuff
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.ImageView

import app.taltalix.R
import app.taltalix.activities.LoginActivity
import app.taltalix.api.TaltalixService
import app.taltalix.api.User

import com.facebook.common.util.UriUtil
import com.facebook.drawee.view.SimpleDraweeView
import com.firebase.ui.auth.AuthUI
import com.google.firebase.iid.FirebaseInstanceId

import java.net.URL
import java.util.Date

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.find
import org.jetbrains.anko.startActivity
import org.joda.time.DateTime
import org.joda.time.DateTimeUtils
import org.joda.time.LocalDate
import org.joda.time.Years
import org.joda.time.format.DateTimeFormat
import org.joda.time.format.ISODateTimeFormat

object UsersHelper {
    fun calculateAge(birthDate: Date): Int {
        // Counts whole years only, so one day before a birthday the earlier age is still returned.
        return Years.yearsBetween(LocalDate(birthDate), LocalDate()).years
    }

    fun parseDate(text: CharSequence): Date {
        return parseDate(text.toString())
    }

    fun parseDate(text: String): Date {
        // The text must match day/month/four-digit year; anything else makes Joda throw
        // IllegalArgumentException.
        return DateTimeFormat.forPattern("dd/MM/yyyy").parseDateTime(text).toDate()
    }

    fun printDate(date: String): String {
        // Takes a full ISO date-time string and prints it as day/month/year hour:minute.
        return printDate(ISODateTimeFormat.dateTime().parseDateTime(date).toDate())
    }

    fun printDate(date: Date, pattern: String = "dd/MM/yyyy HH:mm"): String {
        return DateTimeFormat.forPattern(pattern).print(DateTime(date))
    }

    fun checkMessagingToken(user: User) {
        // Runs on a background thread, so the blocking execute() below stays off the main thread.
        doAsync {
            if (user.fcm_token != FirebaseInstanceId.getInstance().token) {
                // Only reached when the tokens differ; the local user is changed first so the
                // upload carries the new token.
                user.fcm_token = FirebaseInstanceId.getInstance().token!!

                TaltalixService.create().updateUser(user.id, UploadsHelper.setupDataParts(user)).execute()
            }
        }
    }

    fun signOut(context: Context) {
        AuthUI.getInstance()
                .signOut(context)
                .addOnCompleteListener({
                    // Called when sign-out finishes, whether it succeeded or failed.
                    context.startActivity<LoginActivity>()
                })
    }

    fun bitmapFromUrl(url: String): Bitmap {
        // Opens a blocking network connection, so callers must stay off the main thread.
        val inputStream = URL(url).openConnection().getInputStream()

        // The stream is closed once decoded.
        return inputStream.use { BitmapFactory.decodeStream(it) }
    }

    fun generateId(): Int {
        // Keeps only the low 32 bits of the millisecond clock, so ids can be negative and repeat
        // after about 49.7 days.
        return DateTimeUtils.currentTimeMillis().toInt()
    }

    fun extractPreferredGender(user: User, context: Context): String {
        val preferredGendersOptions = context.resources.getStringArray(R.array.profile_interested_in_options)

        // Maps "male" to option 1 and "female" to option 2; null or any other value maps to option
        // 0 of the array.
        val preferredGenderIndex = when(user.interested_in) {
            null -> 0
            "female" -> 2
            "male" -> 1
            else -> 0
        }

        val preferredGender = preferredGendersOptions[preferredGenderIndex].toLowerCase()
        val preferredGenderPrefix = context.getString(R.string.profile_interested_in)

        return "$preferredGenderPrefix $preferredGender"
    }

    fun setLiked(view: View) {
        view.find<ImageView>(R.id.likedIcon).visibility = View.VISIBLE
        view.find<ImageView>(R.id.likeIcon).visibility = View.GONE

        // SRC_ATOP lays the tint colour only over the photo's drawn pixels.
        view.find<SimpleDraweeView>(R.id.photo).setColorFilter(ContextCompat.getColor(view.context, R.color.colorTint),  PorterDuff.Mode.SRC_ATOP)
    }

    fun unsetLiked(view: View) {
        view.find<ImageView>(R.id.likedIcon).visibility = View.GONE
        view.find<ImageView>(R.id.likeIcon).visibility = View.VISIBLE

        // Removes the tint that setLiked added.
        view.find<SimpleDraweeView>(R.id.photo).clearColorFilter()
    }

    fun placeholderImage(): String {
        // Returns a resource URI string for the placeholder drawable, usable wherever an image URI
        // string is expected.
        return UriUtil.getUriForResourceId(R.drawable.user_placeholder).toString()
    }
}
