// A stand-in for the app's REST server, which can't be had here. It serves every call of
// com.velredor.app.network.HorseApi under /api/ and keeps everything (users, records, images) in
// memory, so it starts empty each time. Run it standalone with the main below (port 8089).
package com.velredor.stub

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayInputStream
import java.net.InetSocketAddress
import java.net.URLConnection
import java.net.URLDecoder
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import okhttp3.MultipartReader
import okio.Buffer

class HorseServer(private val port: Int = 8089) {

    /** One answer: an HTTP code and either a JSON envelope or raw bytes. */
    private class Reply(
        val http: Int,
        val json: JsonObject? = null,
        val bytes: ByteArray? = null,
        val type: String = "application/json; charset=utf-8"
    )

    private class Image(val type: String, val bytes: ByteArray)

    private class Request(
        val method: String,
        val path: List<String>,
        val query: Map<String, String>,
        val headers: Map<String, String>,   // names in lower case
        val body: ByteArray
    ) {
        fun json(): JsonObject = JsonParser.parseString(String(body, Charsets.UTF_8)).asJsonObject
    }

    private var httpServer: HttpServer? = null
    private var executor: ExecutorService? = null
    private val lock = Any()

    // collection name -> (id -> record); records use the JSON keys the app sends and reads
    private val tables = HashMap<String, LinkedHashMap<String, JsonObject>>()
    private val nextId = HashMap<String, Int>()
    private val passwords = HashMap<String, String>()   // user id -> password
    private val tokens = HashMap<String, String>()      // access token -> user id
    private val images = HashMap<String, Image>()

    /** For each record collection: list route segment -> record key it filters on. */
    private val filters = mapOf(
        "stallion" to mapOf("owner" to "owner", "team" to "team_id"),
        "broodmare" to mapOf("owner" to "owner", "team" to "team_id", "breeder" to "breeder"),
        "breeder" to mapOf("owner" to "owner", "team" to "team_id"),
        "estrous_cycle" to mapOf("broodmare" to "broodmare"),
        "ec_visit" to mapOf("estrous_cycle" to "estrous_cycle"),
        "pregnancy_cycle" to mapOf("broodmare" to "broodmare"),
        "pr_visit" to mapOf("pregnancy_cycle" to "pregnancy_cycle"),
        "treatment" to mapOf("owner" to "owner", "estrous_cycle" to "es_cycle"),
        "therapy_category" to emptyMap(),
        "therapy" to mapOf("estrous_cycle" to "es_cycle")
    )

    /** Keys the server fills in on the way out; never stored from a request body. */
    private val derivedKeys = setOf("id", "created", "stallion_match", "treatments")

    fun start() {
        val server = HttpServer.create(InetSocketAddress(port), 0)
        val pool = Executors.newCachedThreadPool()
        server.createContext("/api/") { exchange -> serve(exchange) }
        server.executor = pool
        server.start()
        httpServer = server
        executor = pool
    }

    fun stop() {
        httpServer?.stop(0)
        executor?.shutdownNow()
        httpServer = null
        executor = null
    }

    // ---- HTTP plumbing ----

    private fun serve(exchange: HttpExchange) {
        val reply = try {
            val uri = exchange.requestURI
            val request = Request(
                exchange.requestMethod.uppercase(),
                uri.path.removePrefix("/api/").split('/').filter { it.isNotEmpty() },
                (uri.rawQuery ?: "").split('&').filter { '=' in it }.associate {
                    URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
                },
                exchange.requestHeaders.mapKeys { it.key.lowercase() }.mapValues { it.value.firstOrNull() ?: "" },
                exchange.requestBody.readBytes()
            )
            synchronized(lock) { route(request) }
        } catch (e: Exception) {
            fail(400, "Bad request: ${e.message}")
        }
        val bytes = reply.bytes ?: reply.json.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", reply.type)
        exchange.sendResponseHeaders(reply.http, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun envelope(success: Boolean, message: String, document: JsonElement? = null) = JsonObject().apply {
        addProperty("status", if (success) "success" else "error")
        addProperty("code", if (success) 1 else 0)
        addProperty("message", message)
        if (document != null) add("document", document)
    }

    private fun ok(message: String, document: JsonElement? = null) = Reply(200, envelope(true, message, document))

    private fun fail(http: Int, message: String) = Reply(http, envelope(false, message))

    private fun page(records: List<JsonObject>, pageno: Int = 1, pagesize: Int = records.size) = JsonObject().apply {
        addProperty("pageno", pageno)
        addProperty("pagesize", pagesize)
        addProperty("total_count", records.size.toString())
        val from = ((pageno - 1).toLong() * pagesize).coerceIn(0, records.size.toLong()).toInt()
        add("records", JsonArray().apply { records.drop(from).take(pagesize).forEach { add(it) } })
    }

    // ---- routing ----

    private fun route(r: Request): Reply {
        val p = r.path
        val get = r.method == "GET"
        val post = r.method == "POST"
        // images are fetched by Glide, which sends no token
        if (get && p.size == 2 && p[0] == "images") {
            val image = images[p[1]] ?: return fail(404, "No such image")
            return Reply(200, bytes = image.bytes, type = image.type)
        }
        if (post && p == listOf("user", "login")) return login(r.json())
        if (post && p == listOf("user", "register")) return register(r.json())

        val token = r.headers["authorization"]?.removePrefix("Bearer ")?.trim()
        if (token.isNullOrEmpty() || token !in tokens) return fail(401, "Unauthorized")

        val section = p.firstOrNull() ?: ""
        return when {
            get && p.size == 2 && section == "user" -> userInfo(p[1], token)
            post && p == listOf("user", "subscription") -> {
                // only the SubscriptionPost fields ("puchase_platform" is spelt as the app sends it)
                val keys = setOf("id", "premium_active", "premium_purchase", "premium_expiration",
                    "premium_package", "puchase_platform")
                val body = JsonObject().apply { r.json().entrySet().filter { it.key in keys }.forEach { add(it.key, it.value) } }
                update("user", body, "Subscription updated")
            }
            post && p == listOf("image", "upload") -> upload(r)
            get && p.size == 3 && section == "team" && p[1] == "code" ->
                ok("Teams", page(table("team").values.filter { it.str("code").equals(p[2].trim(), ignoreCase = true) }))
            get && p.size == 2 && section == "team" -> one("team", p[1])
            post && p == listOf("team", "add") -> addTeam(r.json())
            post && p == listOf("team", "join") -> joinTeam(r.json())
            section !in filters -> fail(404, "No such route")
            post && p.size == 2 && p[1] == "add" ->
                if (section == "estrous_cycle") openEstrousCycle(r.json()) else add(section, r.json())
            post && p.size == 2 && p[1] == "update" -> update(section, r.json(), "${label(section)} updated")
            post && p.size == 2 && p[1] == "delete" -> delete(section, r.json())
            get && p.size == 3 && p[1] in filters.getValue(section) ->
                list(section, filters.getValue(section).getValue(p[1]), p[2])
            get && p.size == 2 -> one(section, p[1])
            get && p.size == 1 && section == "therapy_category" -> {
                val pageno = r.query["pageno"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
                val pagesize = r.query["pagesize"]?.toIntOrNull()?.coerceAtLeast(1) ?: 30
                ok("Therapy categories", page(table(section).values.toList(), pageno, pagesize))
            }
            else -> fail(404, "No such route")
        }
    }

    // ---- users and teams ----

    private fun login(body: JsonObject): Reply {
        val email = body.str("email")
        val user = table("user").values.firstOrNull { it.str("email").equals(email, ignoreCase = true) }
        if (email.isNullOrEmpty() || user == null || passwords[user.str("id")] != body.str("password"))
            return fail(401, "Wrong e-mail or password")
        return session(user, "Login successful")
    }

    private fun register(body: JsonObject): Reply {
        val email = body.str("email")
        val password = body.str("password")
        if (email.isNullOrBlank() || password.isNullOrEmpty()) return fail(200, "E-mail and password are required")
        if (table("user").values.any { it.str("email").equals(email, ignoreCase = true) })
            return fail(200, "This e-mail is already registered")
        val user = store("user", JsonObject().apply {
            addProperty("firstname", body.str("firstname") ?: "")
            addProperty("lastname", body.str("lastname") ?: "")
            addProperty("name", "${body.str("firstname") ?: ""} ${body.str("lastname") ?: ""}".trim())
            addProperty("email", email)
            addProperty("team_id", "0")
            addProperty("premium_active", "0")
        })
        passwords[user.str("id")!!] = password
        return session(user, "Registration successful")
    }

    /** Success envelope with the user as document and a new access token beside it. */
    private fun session(user: JsonObject, message: String): Reply {
        val token = UUID.randomUUID().toString().replace("-", "")
        tokens[token] = user.str("id")!!
        return ok(message, user.deepCopy()).also { it.json!!.addProperty("access_token", token) }
    }

    private fun userInfo(id: String, token: String): Reply {
        val user = table("user")[id] ?: return fail(200, "User $id not found")
        return ok("User found", user.deepCopy()).also { it.json!!.addProperty("access_token", token) }
    }

    private fun addTeam(body: JsonObject): Reply {
        val codes = table("team").values.mapNotNull { it.str("code") }.toSet()
        val alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        var code: String
        do {
            code = (1..6).map { alphabet.random() }.joinToString("")
        } while (code in codes)
        val team = store("team", JsonObject().apply {
            addProperty("name", body.str("name") ?: "")
            addProperty("user_created", body.str("user_created") ?: "")
            addProperty("code", code)
        })
        return ok("Team created", team["id"])
    }

    private fun joinTeam(body: JsonObject): Reply {
        val user = table("user")[body.str("id") ?: ""] ?: return fail(200, "User not found")
        val team = table("team")[body.str("team_id") ?: ""] ?: return fail(200, "Team not found")
        user.addProperty("team_id", team.str("id"))
        return ok("You joined the team ${team.str("name")}", JsonPrimitive(team.str("id")))
    }

    // ---- records ----

    private fun table(name: String) = tables.getOrPut(name) { LinkedHashMap() }

    private fun label(name: String) = name.replace('_', ' ').replaceFirstChar { it.uppercase() }

    /** Stores the fields as a new record under a fresh numeric id, stamped with "created". */
    private fun store(name: String, fields: JsonObject): JsonObject {
        val id = ((nextId[name] ?: 0) + 1).also { nextId[name] = it }.toString()
        val record = JsonObject().apply { addProperty("id", id) }
        fields.entrySet().forEach { record.add(it.key, it.value) }
        record.addProperty("created", LocalDateTime.now().withNano(0).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")))
        table(name)[id] = record
        return record
    }

    /** The non-null fields of a body the client may set. */
    private fun fields(body: JsonObject) = body.entrySet().filter { !it.value.isJsonNull && it.key !in derivedKeys }

    private fun add(name: String, body: JsonObject): Reply {
        val record = store(name, JsonObject().apply { fields(body).forEach { add(it.key, it.value) } })
        fillIn(name, record)
        // a positive diagnosis: the estrous cycle the pregnancy comes from is marked pregnant
        if (name == "pregnancy_cycle") table("estrous_cycle")[record.str("estrous_cycle") ?: ""]?.addProperty("pregnant", "1")
        return ok("${label(name)} added", record["id"])
    }

    private fun update(name: String, body: JsonObject, message: String): Reply {
        val id = body.str("id") ?: ""
        val record = table(name)[id] ?: return fail(200, "${label(name)} $id not found")
        fields(body).forEach { record.add(it.key, it.value) }
        fillIn(name, record)
        // a pregnancy that ends (birth or termination) closes the estrous cycle it came from
        if (name == "pregnancy_cycle" && record.str("status") == "1")
            table("estrous_cycle")[record.str("estrous_cycle") ?: ""]?.let {
                it.addProperty("status", "close")
                fillIn("estrous_cycle", it)
            }
        return ok(message, JsonPrimitive(id))
    }

    private fun delete(name: String, body: JsonObject): Reply {
        val id = body.str("id") ?: ""
        table(name).remove(id) ?: return fail(200, "${label(name)} $id not found")
        return ok("${label(name)} deleted", JsonPrimitive(id))
    }

    /** Dates the app expects the server to set: close dates, and a pregnancy's due and EHV dates. */
    private fun fillIn(name: String, record: JsonObject) {
        val closed = (name == "estrous_cycle" && record.str("status") == "close") ||
            (name == "pregnancy_cycle" && record.str("status") == "1")
        if (closed && record.str("closed_date") == null) record.addProperty("closed_date", LocalDate.now().toString())
        if (name != "pregnancy_cycle") return
        if (record.str("open_date") == null) record.addProperty("open_date", LocalDate.now().toString())
        val ovulation = runCatching { LocalDate.parse(record.str("ovulation_date")) }.getOrNull() ?: return
        // a mare carries about 340 days; EHV-1 shots are given 5, 7 and 9 months after ovulation
        if (record.str("birth_preview_date") == null) record.addProperty("birth_preview_date", ovulation.plusDays(340).toString())
        listOf(5L, 7L, 9L).forEachIndexed { i, months ->
            val key = "ehv_vaccination_date_${i + 1}"
            if (record.str(key) == null) record.addProperty(key, ovulation.plusMonths(months).toString())
        }
    }

    private fun openEstrousCycle(body: JsonObject): Reply {
        val broodmare = body.str("broodmare") ?: ""
        if (broodmare !in table("broodmare")) return fail(200, "Broodmare $broodmare not found")
        val count = table("estrous_cycle").values.count { it.str("broodmare") == broodmare }
        val cycle = store("estrous_cycle", JsonObject().apply {
            addProperty("broodmare", broodmare)
            addProperty("name", "Cycle ${count + 1}")
            addProperty("status", "open")
            addProperty("open_date", LocalDate.now().toString())
            addProperty("pregnant", "0")
        })
        return ok("Estrous cycle opened", cycle["id"])
    }

    /** A copy of a record as the app reads it, with the derived fields added. */
    private fun view(name: String, record: JsonObject): JsonObject {
        val out = record.deepCopy()
        when (name) {
            "estrous_cycle" -> {
                table("stallion")[record.str("stallion") ?: ""]?.let { out.add("stallion_match", it.deepCopy()) }
                // a cycle counts as inseminated once any of its visits is
                val inseminated = table("ec_visit").values.any { it.str("estrous_cycle") == record.str("id") && it.str("insemination") == "1" }
                out.addProperty("insemination", if (inseminated) "1" else "0")
            }
            "ec_visit" -> out.add("treatments", JsonArray().apply {
                table("treatment").values.filter { it.str("ec_visit") == record.str("id") }.forEach { add(it.deepCopy()) }
            })
        }
        return out
    }

    private fun one(name: String, id: String): Reply {
        val record = table(name)[id] ?: return fail(if (name == "pregnancy_cycle") 404 else 200, "${label(name)} $id not found")
        return ok("${label(name)} found", view(name, record))
    }

    private fun list(name: String, key: String, value: String): Reply {
        val records = table(name).values.filter { it.str(key) == value }.map { view(name, it) }
        // the app reads a 404 on the cycles of a broodmare as "none yet"
        if (records.isEmpty() && (name == "estrous_cycle" || name == "pregnancy_cycle"))
            return fail(404, "No ${label(name).lowercase()} found")
        return ok("Found ${records.size}", page(records))
    }

    // ---- images ----

    private fun upload(r: Request): Reply {
        val boundary = (r.headers["content-type"] ?: "").substringAfter("boundary=", "").substringBefore(';').trim('"', ' ')
        if (boundary.isEmpty()) return fail(400, "Expected multipart/form-data")
        var fileName = ""
        var bytes: ByteArray? = null
        MultipartReader(Buffer().write(r.body), boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val disposition = part.headers["Content-Disposition"] ?: ""
                if (Regex("(^|;)\\s*name=\"image\"").containsMatchIn(disposition)) {
                    fileName = Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1) ?: ""
                    bytes = part.body.readByteArray()
                }
            }
        }
        val data = bytes ?: return fail(200, "No image part in the upload")
        val type = URLConnection.guessContentTypeFromStream(ByteArrayInputStream(data))
            ?: URLConnection.guessContentTypeFromName(fileName) ?: "application/octet-stream"
        val extension = when (type) {
            "image/jpeg" -> "jpg"
            "image/png" -> "png"
            "image/gif" -> "gif"
            else -> fileName.substringAfterLast('.', "bin")
        }
        val name = "${images.size + 1}.$extension"
        images[name] = Image(type, data)
        return ok("Image uploaded", JsonPrimitive("http://${r.headers["host"] ?: "localhost:$port"}/api/images/$name"))
    }

    /** A field as a string; null when absent, JSON null, or not a plain value. */
    private fun JsonObject.str(key: String): String? = get(key)?.takeIf { it.isJsonPrimitive }?.asString
}

fun main() {
    val server = HorseServer(8089)
    server.start()
    println("HorseServer stand-in listening on http://localhost:8089/api/")
    Thread.currentThread().join()
}
