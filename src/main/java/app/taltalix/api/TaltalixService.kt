/*
 * Declares the backend's REST endpoints for users, contacts, messages, daily descriptions,
 * searches and payments, each returning a Retrofit Call that callers run, usually through
 * executeOrNull, which turns an IOException into null. Factory.create wires everything together:
 * Moshi with the Wrapped adapter and RFC 3339 dates, an OkHttp client that runs the authentication
 * interceptor before body logging, and Retrofit with scalar conversion ahead of Moshi. @Wrapped
 * bodies are sent nested under a single key, so a Contact goes out as {"contact": {...}}.
 */
package app.taltalix.api

import com.serjltt.moshi.adapters.Wrapped
import com.squareup.moshi.Moshi
import com.squareup.moshi.Rfc3339DateJsonAdapter
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Call
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.PartMap
import retrofit2.http.Path
import retrofit2.http.Query
import java.io.IOException
import java.util.Date

/**
 * Interface defining HTTP operations.
 */
interface TaltalixService {

    /*
        User
     */
    @GET("users/{firebase_uid}")
    fun getUser(@Path("firebase_uid") firebaseUid: String): Call<User>

    /**
     * Sends up to four optional photo parts plus text fields, with each PartMap key becoming a
     * form part name; Retrofit leaves null photo parts out of the request.
     */
    @Multipart
    @POST("users")
    fun createUser(@Part photo: MultipartBody.Part?,
                   @Part photo2: MultipartBody.Part?,
                   @Part photo3: MultipartBody.Part?,
                   @Part photo4: MultipartBody.Part?,
                   @PartMap data: Map<String, @JvmSuppressWildcards RequestBody>): Call<User>

    @Multipart
    @PATCH("users/{id}")
    fun updateUser(
            @Path("id") id: Int,
            @Part photo: MultipartBody.Part?,
            @Part photo2: MultipartBody.Part?,
            @Part photo3: MultipartBody.Part?,
            @Part photo4: MultipartBody.Part?,
            @PartMap data: Map<String, @JvmSuppressWildcards RequestBody>): Call<User>

    /**
     * Overload for edits without new photos; it is still multipart, so the same PartMap encoding
     * applies.
     */
    @Multipart
    @PATCH("users/{id}")
    fun updateUser(
            @Path("id") id: Int,
            @PartMap data: Map<String, @JvmSuppressWildcards RequestBody>): Call<User>

    /**
     * The server pages the list, and callers pass the page number they want.
     */
    @GET("users")
    fun getUsers(@Query("page") page: Int): Call<List<User>>

    /*
        Contacts
     */
    @GET("users/{userId}/contacts/{contactId}")
    fun getContact(@Path("userId") userId: Int, @Path("contactId") contactId: Int): Call<Contact>

    @GET("users/{userId}/contacts")
    fun getContacts(@Path("userId") userId: Int): Call<List<Contact>>

    /**
     * Void because no response body is read; success is judged by the Response status.
     */
    @DELETE("users/{userId}/contacts/{contactId}")
    fun deleteContact(@Path("userId") id: Int, @Path("contactId") contactId: Int): Call<Void>

    @POST("users/{userId}/contacts")
    fun createContact(@Path("userId") userId: Int,
                      @Wrapped(path = ["contact"]) @Body contactTo: Contact): Call<Contact>

    @PATCH("users/{userId}/contacts/{contactId}")
    fun updateContact(@Path("userId") userId: Int,
                      @Path("contactId") id: Int,
                      @Wrapped(path = ["contact"]) @Body contact: Contact): Call<Contact>

    /*
        Messages
     */
    @GET("users/{userId}/messages")
    fun getMessages(@Path("userId") userId: Int, @Query("receiver_id") receiverId: Int): Call<List<Message>>

    @POST("users/{userId}/messages")
    fun saveMessage(
            @Path("userId") userId: Int,
            @Wrapped(path = ["message"]) @Body message: Message): Call<Message>

    @PATCH("users/{userId}/messages/{messageId}")
    fun updateMessage(
            @Path("userId") userId: Int,
            @Path("messageId") id: Int,
            @Wrapped(path = ["message"]) @Body message: Message): Call<Message>

    /*
        Descriptions
     */
    @POST("users/{userId}/daily_descriptions")
    fun createDailyDescriptions(
            @Path("userId") userId: Int,
            @Wrapped(path = ["daily_description"]) @Body info: DailyDescription): Call<DailyDescription>

    /*
        Searches
     */
    @POST("searches")
    fun createSearch(@Wrapped(path = ["search"]) @Body info: Search): Call<SearchResults>

    /*
        Payments
     */
    @POST("payments")
    fun createPayment(@Wrapped(path = ["payment"]) @Body payment: Payment): Call<String>

    /**
     * Named Factory so callers can write TaltalixService.create().
     */
    companion object Factory {

        // Retrofit resolves the relative endpoint paths against this base and rejects a base URL
        // without a trailing slash, so any value given by the system property needs one too.
        private const val BASE_URL = "https://backend.example/api/"

        /** The system property taltalix.api.url points the app at another server (tests, the start). */
        private val baseUrl get() = System.getProperty("taltalix.api.url", BASE_URL)

        // Each call builds a fresh Moshi, OkHttp client and Retrofit instance; nothing is cached
        // between calls.
        fun create(): TaltalixService {
            // The Date adapter is nullSafe, so optional dates such as Search.date serialize as
            // JSON null instead of failing.
            val moshi = Moshi.Builder()
                    .add(Wrapped.ADAPTER_FACTORY)
                    .add(Date::class.java, Rfc3339DateJsonAdapter().nullSafe())
                    .build()

            // BODY level logs full request and response bodies and headers; the token header the
            // authentication interceptor adds is logged as redacted.
            val logging = HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BODY)
            logging.redactHeader("X-Authorization")
            val authentication = AuthenticationInterceptor()

            // The authentication interceptor is added before logging, so the logged request
            // already has the header it adds (its value redacted).
            val httpClient = OkHttpClient.Builder()
                    // Adds authorization header
                    .addInterceptor(authentication)
                    // Log body
                    .addInterceptor(logging)

            // Retrofit tries converters in order: the scalars converter claims String and
            // primitive types, so createPayment's Call<String> reads the raw body instead of
            // parsing JSON. withNullSerialization makes Moshi write null properties as explicit
            // nulls, so unset search criteria are sent rather than omitted.
            val retrofit = Retrofit.Builder()
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .addConverterFactory(MoshiConverterFactory.create(moshi).withNullSerialization())
                    .baseUrl(baseUrl)
                    .client(httpClient.build())
                    .build()

            // Returns a generated proxy whose methods build requests from the annotations above.
            return retrofit.create(TaltalixService::class.java)
        }
    }

}

/**
 * Runs the call; a failed request (no network, a timeout) gives null, which callers handle as an
 * error answer.
 */
fun <T> Call<T>.executeOrNull(): Response<T>? = try { execute() } catch (e: IOException) { null }
