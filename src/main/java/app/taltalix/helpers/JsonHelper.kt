/*
 * Converts between JSON strings and objects of the class passed in, with Date fields read and
 * written as RFC 3339 text.
 */
package app.taltalix.helpers

import com.squareup.moshi.Moshi
import com.squareup.moshi.Rfc3339DateJsonAdapter

import java.util.Date

class JsonHelper<T>() {
    /**
     * Each call builds a fresh Moshi instance; nullSafe() lets a JSON null date map to a null
     * Date.
     */
    fun fromJson(type: Class<T>, dataStr: String): T? {
        val moshi = Moshi.Builder()
                .add(Date::class.java, Rfc3339DateJsonAdapter().nullSafe())
                .build()

        val adapter = moshi.adapter(type)

        return adapter.fromJson(dataStr)
    }

    fun toJson(type: Class<T>, data: T): String? {
        val moshi = Moshi.Builder()
                .add(Date::class.java, Rfc3339DateJsonAdapter().nullSafe())
                .build()

        val adapter = moshi.adapter(type)

        return adapter.toJson(data)
    }
}
