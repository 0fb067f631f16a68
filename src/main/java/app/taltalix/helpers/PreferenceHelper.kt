/*
 * Keeps the signed-in user's profile as one JSON string under the "profile" key in private shared
 * preferences, with the same RFC 3339 date handling as the other helpers.
 */
package app.taltalix.helpers

import android.content.Context
import android.content.SharedPreferences

import app.taltalix.api.User

import com.squareup.moshi.Moshi
import com.squareup.moshi.Rfc3339DateJsonAdapter

import java.util.Date

class PreferenceHelper(context: Context) {
    private val sharedPreferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE)

    fun getMyProfile() : User {
        // With no stored profile, as after clearMyProfile, the JSON "{}" is parsed instead.
        val json = sharedPreferences.getString("profile", "{}")!!

        val moshi = Moshi.Builder()
                .add(Date::class.java, Rfc3339DateJsonAdapter().nullSafe())
                .build()

        val adapter = moshi.adapter(User::class.java)

        return adapter.fromJson(json)!!
    }

    fun saveMyProfile(user: User) {
        val moshi = Moshi.Builder()
                .add(Date::class.java, Rfc3339DateJsonAdapter().nullSafe())
                .build()

        val adapter = moshi.adapter(User::class.java)
        val json = adapter.toJson(user)

        val editor = sharedPreferences.edit()
        editor.putString("profile", json)
        // apply() updates the in-memory value at once and writes to disk in the background.
        editor.apply()
    }

    fun clearMyProfile() {
        val editor = sharedPreferences.edit()
        editor.remove("profile")
        editor.apply()
    }

    companion object {
        const val PREFERENCE_NAME = "TaltalixPreferences"
    }
}
