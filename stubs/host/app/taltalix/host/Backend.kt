/*
 * A small in-memory replacement of the app's backend server, for the tests and the start: every
 * endpoint of TaltalixService, served on 127.0.0.1, computed from earlier requests (no canned data).
 * A plain JVM server: no app or Android classes.
 *
 * Its own rules:
 * - The caller is the user whose firebase_uid equals the X-Authorization header.
 * - A new user starts with START_CREDITS credits.
 * - The first daily description a user gives for a date earns DAILY_AWARD credits; later ones for
 *   that date earn 0. The answer carries the credits awarded.
 * - Uncovering a request from someone else costs UNCOVER_COST credits: a PATCH that sets
 *   uncovered_at, or one that sets accepted_at on a request still covered (accepting uncovers).
 *   That PATCH, and GET of such a request, answer 403 while the balance is below UNCOVER_COST.
 *   uncovered_at never goes back to null; accepted_at, blocked_at and blocker_id are stored as sent,
 *   nulls included (that is how the app unblocks).
 * - A POST of a contact to someone whose request to the caller is still unaccepted accepts that
 *   request, under the same rule as a PATCH that sets accepted_at (403 while covered and too poor).
 * - Payments add PACKS[product_id] to the caller's balance and answer {"product_id", "credits"}
 *   with the new balance; GET users/{firebase_uid} carries the balance too.
 * - users?page=N (from 1): PAGE_SIZE users other than the caller per page, newest first.
 * - A search finds other users whose latest daily description lies within SEARCH_KM km of the
 *   search's coordinates, on the same UTC day (when the search gives a date), shares a time of day
 *   (when the search ticks any), and equals each garment, colour, accessory, flight or train field
 *   the search sets (null or "" = not set); and whose looks equal each look the search sets
 *   (null = not set, "" = not set too, except for tattoo and piercing, where "" means none).
 * - A search awards no credits: its answer carries credits 0.
 * - contact_request in a user tells whether the caller and that user share a contact.
 * - Birth dates ("yyyy-MM-dd" in the form) are served at 12:00 UTC, so the day stays in any zone.
 * - Photos are served at <url>photos/<n>, a new n for every upload.
 * - Ids are integers assigned in order; an unknown path or id answers 404, a malformed body 400.
 */
package app.taltalix.host

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneOffset.UTC
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

class Backend {
    companion object {
        const val START_CREDITS = 10
        const val DAILY_AWARD = 5
        const val UNCOVER_COST = 10
        const val SEARCH_KM = 5.0
        const val PAGE_SIZE = 10
        val PACKS = mapOf("app.taltalix.200_credits" to 200, "app.taltalix.500_credits" to 500, "app.taltalix.1000_credits" to 1000)
        private val GARMENTS = listOf("upper_garment", "upper_garment_color", "lower_garment", "footwear", "accessory", "outerwear", "flight_number", "train_number")
        private val LOOKS = listOf("gender", "eye_color", "hair_type", "hair_color", "moustache", "beard", "glasses", "freckles", "tattoo_placement", "piercing_placement")
        private val TIMES = listOf("morning", "afternoon", "night")
        private val BOOLEANS = listOf("moustache", "beard", "glasses", "freckles")
    }

    private class Reply(val code: Int, val body: Any? = null, val type: String = "application/json; charset=utf-8")
    private class Part(val type: String?, val file: Boolean, val bytes: ByteArray)

    private val moshi = Moshi.Builder().build()
    private val out: JsonAdapter<Any> = moshi.adapter(Any::class.java)
    private val input: JsonAdapter<Map<String, Any?>> =
        moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java))

    private val users = mutableListOf<MutableMap<String, Any?>>()
    private val photos = mutableListOf<Part>()
    private val contacts = mutableListOf<MutableMap<String, Any?>>()
    private val messages = mutableListOf<MutableMap<String, Any?>>()
    private val dailies = mutableListOf<Map<String, Any?>>()
    private var nextContact = 1
    private lateinit var server: HttpServer

    /** Base URL of the API, "http://127.0.0.1:<port>/api/". */
    lateinit var url: String
        private set

    /** Binds 127.0.0.1 on a free port; requests are handled one at a time. */
    fun start(): Backend {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/api/") { ex ->
            try {
                respond(ex, try { route(ex) } catch (e: Exception) { Reply(400, mapOf("error" to e.toString())) })
            } finally {
                ex.close()
            }
        }
        server.start()
        url = "http://127.0.0.1:${server.address.port}/api/"
        return this
    }

    fun stop() = server.stop(0)

    private fun respond(ex: HttpExchange, r: Reply) {
        val bytes = when (r.body) {
            null -> ByteArray(0)
            is ByteArray -> r.body
            else -> out.toJson(r.body).toByteArray()
        }
        ex.responseHeaders.set("Content-Type", r.type)
        ex.sendResponseHeaders(r.code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.write(bytes)
    }

    @Suppress("UNCHECKED_CAST")
    private fun route(ex: HttpExchange): Reply {
        val p = ex.requestURI.path.removePrefix("/api/").trimEnd('/').split("/")
        val key = ex.requestMethod + " " + p.mapIndexed { i, s -> if (i % 2 == 1) "*" else s }.joinToString("/")
        val query = ex.requestURI.rawQuery.orEmpty().split("&").associate { it.substringBefore("=") to it.substringAfter("=") }
        val caller = ex.requestHeaders.getFirst("X-Authorization")?.let { uid -> users.find { it["firebase_uid"] == uid } }
        val body = { name: String ->
            input.fromJson(String(ex.requestBody.readBytes(), Charsets.UTF_8))!![name] as Map<String, Any?>
        }
        val sub = p.getOrNull(3)?.toIntOrNull()
        when (key) {
            "GET photos/*" -> return photos.getOrNull((p[1].toIntOrNull() ?: 0) - 1)
                ?.let { Reply(200, it.bytes, it.type ?: "application/octet-stream") } ?: Reply(404)
            "GET users" -> {
                val page = query["page"]?.toIntOrNull() ?: 1
                return Reply(200, users.filter { it !== caller }.reversed()
                    .drop((page - 1) * PAGE_SIZE).take(PAGE_SIZE).map { userJson(it, caller) })
            }
            "POST users" -> return saveUser(ex, null, caller)
            "GET users/*" -> return users.find { it["firebase_uid"] == p[1] }?.let { Reply(200, userJson(it, caller)) } ?: Reply(404)
            "POST searches" -> return search(body("search"), caller)
            "POST payments" -> {
                val product = body("payment")["product_id"]
                val pack = PACKS[product] ?: return Reply(422)
                caller ?: return Reply(401)
                caller["credits"] = credits(caller) + pack
                return Reply(200, mapOf("product_id" to product, "credits" to caller["credits"]))
            }
        }
        val me = p.getOrNull(1)?.toIntOrNull()?.let { user(it) } ?: return Reply(404)
        val myId = me["id"]
        return when (key) {
            "PATCH users/*" -> saveUser(ex, me, caller)
            "GET users/*/contacts" -> Reply(200, contacts.filter { myId == it["user_id"] || myId == it["target_id"] }.map { contactJson(it, me) })
            "POST users/*/contacts" -> {
                val target = (body("contact")["target_id"] as Number?)?.let { user(it.toInt()) }
                if (target == null || target === me) return Reply(422)
                val c = contacts.find { between(it, me, target) }
                    ?: mutableMapOf<String, Any?>("id" to nextContact++, "user_id" to myId, "target_id" to target["id"]).also { contacts += it }
                if (c["target_id"] == myId && c["accepted_at"] == null) {
                    if (c["uncovered_at"] == null && !payToUncover(c, me, null)) return Reply(403)
                    c["accepted_at"] = Instant.now().toString()
                }
                Reply(200, contactJson(c, me))
            }
            "GET users/*/contacts/*", "PATCH users/*/contacts/*", "DELETE users/*/contacts/*" -> {
                val c = contacts.find { it["id"] == sub && (myId == it["user_id"] || myId == it["target_id"]) } ?: return Reply(404)
                val covered = myId == c["target_id"] && c["accepted_at"] == null && c["uncovered_at"] == null
                when (ex.requestMethod) {
                    "DELETE" -> contacts.remove(c).let { Reply(204) }
                    "GET" -> if (covered && credits(me) < UNCOVER_COST) Reply(403) else Reply(200, contactJson(c, me))
                    else -> {
                        val b = body("contact")
                        val uncover = covered && (b["uncovered_at"] != null || b["accepted_at"] != null)
                        if (uncover && !payToUncover(c, me, b["uncovered_at"])) return Reply(403)
                        for (k in listOf("accepted_at", "blocked_at")) if (k in b) c[k] = time(b[k])
                        if ("blocker_id" in b) c["blocker_id"] = (b["blocker_id"] as Number?)?.toInt()
                        Reply(200, contactJson(c, me))
                    }
                }
            }
            "GET users/*/messages" -> {
                val other = query["receiver_id"]?.toIntOrNull()
                Reply(200, messages.filter {
                    (it["user_id"] == myId && it["receiver_id"] == other) || (it["user_id"] == other && it["receiver_id"] == myId)
                })
            }
            "POST users/*/messages" -> {
                val b = body("message")
                val receiver = (b["receiver_id"] as Number?)?.let { user(it.toInt()) } ?: return Reply(422)
                val m = mutableMapOf("id" to messages.size + 1, "user_id" to myId, "receiver_id" to receiver["id"],
                    "content" to (b["content"] ?: ""), "created_at" to Instant.now().toString())
                messages += m
                Reply(200, m)
            }
            "PATCH users/*/messages/*" -> {
                val m = messages.find { it["id"] == sub && it["receiver_id"] == myId } ?: return Reply(404)
                m["seen_by_receiver_at"] = time(body("message")["seen_by_receiver_at"]) ?: Instant.now().toString()
                Reply(200, m)
            }
            "POST users/*/daily_descriptions" -> {
                val b = body("daily_description")
                val date = day(b["date"])
                require((b["coordinates"] as List<*>).size == 2)
                val award = if (dailies.none { it["user_id"] == myId && day(it["date"]) == date }) DAILY_AWARD else 0
                me["credits"] = credits(me) + award
                val d = b + mapOf("user_id" to myId, "credits" to award)
                dailies += d
                Reply(200, d)
            }
            else -> Reply(404)
        }
    }

    /** Creates (POST, or an existing firebase_uid) or updates a user from a user[...] multipart form. */
    private fun saveUser(ex: HttpExchange, found: MutableMap<String, Any?>?, caller: Map<String, Any?>?): Reply {
        val parts = multipart(ex)
        val uid = parts["user[firebase_uid]"]?.let { String(it.bytes, Charsets.UTF_8) }
        val user = found ?: users.find { uid != null && it["firebase_uid"] == uid }
            ?: mutableMapOf<String, Any?>("id" to users.size + 1, "credits" to START_CREDITS).also { users += it }
        for ((name, part) in parts) {
            val field = name.removePrefix("user[").removeSuffix("]")
            val text = String(part.bytes, Charsets.UTF_8)
            when {
                field == "id" || field == "credits" -> {}
                part.file -> {
                    photos += part
                    user[field + "_url"] = url + "photos/" + photos.size
                }
                field in BOOLEANS -> user[field] = text.toBoolean()
                field == "birth_date" -> user[field] = LocalDate.parse(text).atTime(12, 0).toInstant(UTC).toString()
                else -> user[field] = text
            }
        }
        return Reply(200, userJson(user, caller))
    }

    private fun multipart(ex: HttpExchange): Map<String, Part> {
        val boundary = "--" + ex.requestHeaders.getFirst("Content-Type").substringAfter("boundary=").substringBefore(";").trim('"')
        val all = String(ex.requestBody.readBytes(), Charsets.ISO_8859_1)
        return all.split(boundary).drop(1).dropLast(1).associate { chunk ->
            val head = chunk.substringBefore("\r\n\r\n")
            val content = chunk.substringAfter("\r\n\r\n").removeSuffix("\r\n")
            val name = Regex(";\\s*name=\"([^\"]*)\"").find(head)!!.groupValues[1]
            val type = Regex("(?i)content-type:\\s*(.+)").find(head)?.groupValues?.get(1)?.trim()
            name to Part(type, "filename=" in head, content.toByteArray(Charsets.ISO_8859_1))
        }
    }

    private fun search(s: Map<String, Any?>, caller: Map<String, Any?>?): Reply {
        val found = users.filter { u ->
            u !== caller && dailies.lastOrNull { it["user_id"] == u["id"] }?.let { matches(s, it, u) } == true
        }
        return Reply(200, mapOf("credits" to 0, "users" to found.map { userJson(it, caller) }))
    }

    private fun matches(s: Map<String, Any?>, d: Map<String, Any?>, u: Map<String, Any?>): Boolean =
        (s["date"] == null || day(s["date"]) == day(d["date"])) &&
            km(s["coordinates"] as List<*>, d["coordinates"] as List<*>) <= SEARCH_KM &&
            (TIMES.none { s[it] == true } || TIMES.any { s[it] == true && d[it] == true }) &&
            GARMENTS.all { s[it] == null || s[it] == "" || same(s[it], d[it]) } &&
            LOOKS.all { k ->
                val v = s[k]
                v == null || (v == "" && !k.endsWith("_placement")) || same(v, u[k] ?: if (v is Boolean) false else "")
            }

    private fun same(a: Any?, b: Any?) = a.toString().equals(b.toString(), ignoreCase = true)

    private fun km(a: List<*>, b: List<*>): Double {
        val (la1, lo1) = a.map { Math.toRadians((it as Number).toDouble()) }
        val (la2, lo2) = b.map { Math.toRadians((it as Number).toDouble()) }
        val h = sin((la2 - la1) / 2).pow(2) + cos(la1) * cos(la2) * sin((lo2 - lo1) / 2).pow(2)
        return 12742 * asin(sqrt(h))
    }

    /** [me] pays UNCOVER_COST and [c] is uncovered at [at] (or now); false, with nothing changed, while the balance is below the cost. */
    private fun payToUncover(c: MutableMap<String, Any?>, me: MutableMap<String, Any?>, at: Any?): Boolean {
        if (credits(me) < UNCOVER_COST) return false
        me["credits"] = credits(me) - UNCOVER_COST
        c["uncovered_at"] = time(at) ?: Instant.now().toString()
        return true
    }

    private fun user(id: Int) = users.getOrNull(id - 1)

    private fun credits(u: Map<String, Any?>) = u["credits"] as Int

    private fun time(v: Any?) = (v as String?)?.let { OffsetDateTime.parse(it).toInstant().toString() }

    private fun day(v: Any?): LocalDate = OffsetDateTime.parse(v as String).atZoneSameInstant(UTC).toLocalDate()

    private fun between(c: Map<String, Any?>, a: Map<String, Any?>, b: Map<String, Any?>) =
        (c["user_id"] == a["id"] && c["target_id"] == b["id"]) || (c["user_id"] == b["id"] && c["target_id"] == a["id"])

    private fun userJson(u: Map<String, Any?>, viewer: Map<String, Any?>?) =
        u + ("contact_request" to (viewer != null && viewer !== u && contacts.any { between(it, u, viewer) }))

    /** A contact as [me] sees it: both sides in full and the messages the other side sent that [me] has not seen. */
    private fun contactJson(c: Map<String, Any?>, me: Map<String, Any?>): Map<String, Any?> {
        val other = if (c["user_id"] == me["id"]) c["target_id"] else c["user_id"]
        return c + mapOf(
            "user" to userJson(user(c["user_id"] as Int)!!, me),
            "target" to userJson(user(c["target_id"] as Int)!!, me),
            "unseen_messages" to messages.count { it["user_id"] == other && it["receiver_id"] == me["id"] && it["seen_by_receiver_at"] == null }
        )
    }
}
