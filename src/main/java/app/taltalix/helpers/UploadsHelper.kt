/*
 * Builds the multipart pieces of a user update request. Text fields from a User become form-data
 * bodies keyed "user[field]". Up to four photo URIs are copied into temporary cache files and
 * attached as file parts, typed by each URI's file extension.
 */
package app.taltalix.helpers

import android.content.Context
import android.net.Uri
import android.webkit.MimeTypeMap

import app.taltalix.api.User

import java.io.File
import java.io.FileNotFoundException
import java.net.URL
import java.util.HashMap

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import org.apache.commons.io.FileUtils
import org.joda.time.DateTime
import org.joda.time.format.ISODateTimeFormat

object UploadsHelper {
    fun setupPhotoParts(context: Context, photos: Array<Uri?>): Array<MultipartBody.Part?> {
        // Exactly four slots are filled, so photos must hold at least four entries; a null entry
        // leaves its slot null.
        var parts = arrayOfNulls<MultipartBody.Part>(4)

        for (i in 0..parts.size - 1) {
            // Slot 0 is named user[photo], slot 1 user[photo_2], and so on up to user[photo_4] for
            // slot 3.
            parts[i] = if (photos[i] != null) createFilePart(context, "user[${if (i == 0) "photo" else "photo_${i + 1}"}]", photos[i]!!) else null
        }

        return parts
    }

    fun setupDataParts(user: User): Map<String, RequestBody> {
        val data = hashMapOf<String, RequestBody>()

        addPart(data, "firebase_uid", user.firebase_uid)
        addPart(data, "name", user.name)
        addPart(data, "email", user.email)
        addPart(data, "fcm_token", user.fcm_token)
        // The birth date is sent as an ISO calendar date, year-month-day with no time part.
        addPart(data, "birth_date", ISODateTimeFormat.date().print(DateTime(user.birth_date)))
        addPart(data, "description", user.description)
        addPart(data, "job", user.job)
        addPart(data, "places", user.places)
        addPart(data, "gender", user.gender)
        addPart(data, "interested_in", user.interested_in)
        addPart(data, "eye_color", user.eye_color)
        addPart(data, "hair_type", user.hair_type)
        addPart(data, "hair_color", user.hair_color)
        // These four fields are sent as their toString() text.
        addPart(data, "moustache", user.moustache.toString())
        addPart(data, "beard", user.beard.toString())
        addPart(data, "glasses", user.glasses.toString())
        addPart(data, "freckles", user.freckles.toString())
        addPart(data, "tattoo_placement", user.tattoo_placement)
        addPart(data, "piercing_placement", user.piercing_placement)

        return data
    }

    private fun createPart(content: String): RequestBody {
        // Every text value is sent with the multipart/form-data media type.
        return RequestBody.create(MultipartBody.FORM, content)
    }

    private fun createFilePart(context: Context, partName: String, fileUri: Uri): MultipartBody.Part {
        // The temp file gets a random name between "taltalix-" and ".img", and that name is the
        // file name sent in the part.
        val file = File.createTempFile("taltalix-", ".img", context.cacheDir)

        try {
            FileUtils.copyInputStreamToFile(context.contentResolver.openInputStream(fileUri), file)
        } catch (e: FileNotFoundException) {
            // Not readable through the content resolver, so fetch it as a URL; the copy ends before
            // the body is built, so callers run this off the main thread.
            FileUtils.copyURLToFile(URL(fileUri.toString()), file)
        }

        val body = RequestBody.create(getContentType(fileUri), file)

        return MultipartBody.Part.createFormData(partName, file.name, body)
    }

    private fun addPart(data: HashMap<String, RequestBody>, property: String, value: String?) {
        if (value != null) {
            // Null values are dropped rather than sent, so the map has no key for them.
            data.put("user[$property]", createPart(value))
        }
    }

    private fun getContentType(url: Uri): MediaType {
        // For a URI ending in photo.JPG the extension becomes jpg, which maps to image/jpeg.
        val extension = MimeTypeMap.getFileExtensionFromUrl(url.toString())!!.toLowerCase()

        var type = "image/*"

        // An empty or unknown extension keeps the wildcard image type.
        if (extension.length > 0) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) ?: type
        }

        return MediaType.parse(type)!!
    }
}
