// Stand-in for Firebase Cloud Messaging's RemoteMessage (not served by any registry here): a
// Parcelable push message built from its data map; only the members the app calls.
package com.google.firebase.messaging

import android.os.Parcel
import android.os.Parcelable

class RemoteMessage(val data: Map<String, String>, val notification: Notification? = null) : Parcelable {

    class Notification(val title: String?, val body: String?)

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(data.size)
        data.forEach { (key, value) -> dest.writeString(key); dest.writeString(value) }
        dest.writeInt(if (notification == null) 0 else 1)
        notification?.let { dest.writeString(it.title); dest.writeString(it.body) }
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<RemoteMessage> {
            override fun createFromParcel(source: Parcel): RemoteMessage {
                val data = (1..source.readInt()).associate { source.readString()!! to source.readString()!! }
                val notification = if (source.readInt() == 0) null else Notification(source.readString(), source.readString())
                return RemoteMessage(data, notification)
            }

            override fun newArray(size: Int) = arrayOfNulls<RemoteMessage>(size)
        }
    }
}
