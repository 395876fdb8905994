// Stand-in for the app's JSON API server ("flap"), which cannot be had here: a small HTTP server on
// loopback only. Its state is kept in memory, seeded from stubs/flapserver/seed.json, and changed
// by the requests it serves. The app reaches it through the flap base URL setting
// (flipboard.service.ServerUrls). It also takes the usage events that the app submits.
package flapserver

import com.sun.net.httpserver.HttpExchange
import loopback.LoopbackServer
import io.branch.referral.Branch
import java.io.File
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.zip.InflaterInputStream
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class FlapServer(seed: File = File("stubs/flapserver/seed.json"), port: Int = 0) : LoopbackServer<FlapServer>(port) {
    private val state: MutableMap<String, JsonElement> = Json.parseToJsonElement(seed.readText()).jsonObject.toMutableMap()

    /** Usage events received, in order. */
    val usageEvents = mutableListOf<String>()

    /** Reports of ads (their query parameters), and the uploads made for them (multipart bodies). */
    val adReports = mutableListOf<Map<String, List<String>>>()
    val adReportUploads = mutableListOf<String>()

    private class Request(val method: String, val path: List<String>, val query: Map<String, List<String>>, val rawBody: ByteArray, val headers: Map<String, String>) {
        val body: String
            get() = rawBody.decodeToString()

        fun param(name: String): String? = query[name]?.firstOrNull()
    }

    private class Reply(val status: Int, val body: String, val headers: Map<String, String> = emptyMap(), val bytes: ByteArray = body.encodeToByteArray())

    @Synchronized
    override fun serve(exchange: HttpExchange) {
        val uri = exchange.requestURI
        val body = exchange.requestBody.readBytes()
        val form = exchange.requestHeaders.getFirst("Content-Type")?.startsWith("application/x-www-form-urlencoded") == true &&
            exchange.requestHeaders.getFirst("Content-Encoding") == null
        val query = parseQuery(uri.rawQuery) + if (form) parseQuery(body.decodeToString()) else emptyMap()
        val request = Request(exchange.requestMethod, uri.path.split('/').filter { it.isNotEmpty() }, query, body,
            exchange.requestHeaders.mapValues { it.value.first() }.mapKeys { it.key.lowercase() })
        val reply = route(request)
        reply.headers.forEach { (k, v) -> exchange.responseHeaders.add(k, v) }
        if ("Content-Type" !in reply.headers) exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.responseHeaders.add("X-Flipboard-Server", "flapserver")
        val bytes = reply.bytes
        exchange.sendResponseHeaders(reply.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
    }

    private fun parseQuery(raw: String?): Map<String, List<String>> = raw.orEmpty().split('&').filter { it.isNotEmpty() }
        .map { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
        .groupBy({ it.first }, { it.second })

    private fun route(request: Request): Reply {
        val p = request.path
        if (p.size < 3 || p[0] != "v1") return Reply(404, error("no such endpoint"))
        if (p[1] == "media") return media(p[2])
        val uid = request.param("userid") ?: p.getOrNull(3) ?: "0"
        return when ("${p[1]}/${p[2]}") {
            "static/${p[2]}" -> staticFile(p.drop(2).joinToString("/"), request)
            "social/getState" -> Reply(200, userState(uid))
            "social/putState" -> putState(uid, request)
            "users/updateFeed" -> Reply(200, feed(request.param("sections").orEmpty(), uid))
            "social/sectionSearch" -> Reply(200, search(request))
            "flipboard/boards" -> Reply(200, ok("results" to JsonArray(boards(request.query["boardIds"]))))
            "flipboard/createBoard" -> createBoard(request)
            "flipboard/updateBoard" -> updateBoard(request)
            "community/member" -> Reply(200, ok("communities" to JsonArray(list("communities"))))
            "social/like", "social/unlike" -> like(uid, request.param("oid"), p[2] == "like")
            "social/shortenURL" -> Reply(200, ok("result" to JsonPrimitive(shorten(request.param("url")))))
            "social/shortenSection" -> Reply(200, shorten(request.param("sectionid")).let { ok("result" to JsonPrimitive(it), "permalink" to JsonPrimitive(it)) })
            "social/lengthenURL" -> lengthen(request.param("url"))
            "social/commentary" -> Reply(200, ok("items" to JsonArray(request.query["oid"].orEmpty().map { commentary(it) })))
            in accountEndpoints -> account("${p[1]}/${p[2]}", uid, request)
            in hostEndpoints, "${p[1]}/createSession" -> host("${p[1]}/${p[2]}", uid, request)
            "avatar/${p[2]}" -> avatars.getOrNull((p[2].toIntOrNull() ?: 0) - 1)?.let { Reply(200, "", mapOf("Content-Type" to "image/jpeg"), it) } ?: Reply(404, error("no such image"))
            "usage/submit" -> { usageEvents += request.body; seeUserComm(request.body); Reply(200, ok()) }
            // Social actions, comments and in-app messages
            "users/edu" -> Reply(200, ok("results" to JsonArray(edu(request.query["edu_id"]))))
            "social/reply" -> reply(uid, request)
            "social/comments" -> Reply(200, ok("items" to JsonArray(listOfNotNull(request.param("oid")).map { commentsOf(it) })))
            "social/vote" -> vote(uid, request.param("oid"), request.param("vote"))
            "social/flagItem" -> flag(uid, request)
            "social/block", "social/unblock" -> block(uid, request.query["serviceUserid"].orEmpty(), p[2] == "block")
            "social/share" -> Reply(200, ok())
            "curator/editMagazine" -> editMagazine(uid, request)
            "social/replyRemove" -> removeFromMagazine(request.param("oid"), request.param("target"))
            "community/join" -> join(uid, request.param("target"))
            // Ads: a report of an ad answers a URL to upload its screenshot and contents to
            "social/flagAd" -> { adReports += request.query; Reply(200, ok("presignedUrl" to JsonPrimitive("${baseUrl}v1/adreport/upload-${adReports.size}"))) }
            "adreport/${p[2]}" -> { adReportUploads += request.body; Reply(200, ok()) }
            // The item detail screen: article pages, their reader view and "show less"
            "articles/${p[2]}", "content/reader", "flipboard/negativePreferences" -> detail(p, request)
            // Flips, magazines and custom feeds
            "social/flip" -> flip(uid, request)
            "social/fetch" -> fetchPage(request.param("url").orEmpty())
            "social/reserveURL" -> Reply(200, buildJsonObject { put("ok", true); put("value", "${baseUrl}v1/upload/${uploads.size + 1}") }.toString())
            "social/uploadImage" -> uploadImage(request)
            "upload/${p[2]}" -> uploads[request.path.last()]?.let { Reply(200, "", mapOf("Content-Type" to "image/jpeg"), it) } ?: Reply(404, error("no such upload"))
            "flipboard/resendEmailVerification" -> { verificationMails += uid; Reply(200, ok()) }
            "flipboard/userInfo" -> user(uid)?.let { Reply(200, userInfo(it)) } ?: Reply(200, error("not signed in"))
            "flipboard/recommendedFilters" -> Reply(200, ok("results" to JsonArray(recommendedFilters(request.query["categoryId"].orEmpty()))))
            "curator/magazines" -> Reply(200, ok("magazines" to JsonArray(magazines().filter { it["ownerid"]?.jsonPrimitive?.content == request.param("ownerid") })))
            "curator/contributorMagazines" -> Reply(200, ok("magazines" to JsonArray(magazines().filter { m ->
                m["contributors"]?.jsonArray.orEmpty().any { it.jsonPrimitive.content == request.param("contributorid") } })))
            "curator/createMagazine" -> createMagazine(uid, request)
            else -> magazineInfo(uid, "${p[1]}/${p[2]}", request) ?: manage(uid, "${p[1]}/${p[2]}", request) ?: group(uid, "${p[1]}/${p[2]}", request) ?: Reply(404, error("no such endpoint: ${p.drop(1).joinToString("/")}"))
        }
    }

    private fun map(key: String): MutableMap<String, JsonElement> =
        (state[key] as? JsonObject ?: JsonObject(emptyMap())).toMutableMap().also { state[key] = JsonObject(it) }

    private fun put(key: String, name: String, value: JsonElement) {
        state[key] = JsonObject(map(key).apply { this[name] = value })
    }

    private fun list(key: String): List<JsonElement> = (state[key] as? JsonArray).orEmpty()

    /** The user's saved state and its revision; a new user starts at revision 0 with no data. */
    private fun userState(uid: String): String {
        val saved = map("userStates")[uid]?.jsonObject
        return ok("userid" to JsonPrimitive(uid.toLongOrNull() ?: 0), "revision" to (saved?.get("revision") ?: JsonPrimitive(0)),
            "state" to JsonObject(mapOf("data" to (saved?.get("data") ?: JsonObject(emptyMap())))))
    }

    /** Saves the deflated form field "data" as the user's state when the revision is the current one. */
    private fun putState(uid: String, request: Request): Reply {
        val current = map("userStates")[uid]?.jsonObject?.get("revision")?.jsonPrimitive?.content?.toInt() ?: 0
        if (request.param("revision")?.toIntOrNull()?.let { it != current } == true) return Reply(200, error("revision conflict"))
        val form = parseQuery(inflate(request.rawBody))["data"]?.firstOrNull() ?: return Reply(400, error("no data"))
        put("userStates", uid, JsonObject(mapOf("revision" to JsonPrimitive(current + 1), "data" to Json.parseToJsonElement(form))))
        return Reply(200, userState(uid))
    }

    private fun inflate(bytes: ByteArray): String = InflaterInputStream(bytes.inputStream()).readBytes().decodeToString()

    /**
     * The items of the given sections, in the order asked for. A section with a "pageSize" is sent
     * a page at a time: the answer's "pageKey" asks for the next page ("remoteid:pageKey=N").
     * Media paths ("/v1/media/...") become URLs of this server. A section's "meta" (its ad hints)
     * comes with its feed.
     */
    private fun feed(sections: String, uid: String = "0"): String {
        this.feedUser = uid
        var nextPage: String? = null
        var meta: JsonElement? = null
        val items = sections.split(',').filter { it.isNotEmpty() }.flatMap { id ->
            // other options after ':' (such as limits) tune a generated feed; the stand-in ignores them
            val section = map("sections")[id.substringBefore(':')]?.jsonObject
            // a board's feed: the items of its root topic and its sources
            val all = section?.get("items")?.jsonArray ?: boards(listOf(id.substringBefore(':'))).firstOrNull()?.jsonObject?.let { board ->
                (listOfNotNull(board["rootTopic"]) + board["subsections"]?.jsonArray.orEmpty()).flatMap { map("sections")[it.jsonObject["remoteid"]?.jsonPrimitive?.content]?.jsonObject?.get("items")?.jsonArray.orEmpty() }
            }.orEmpty()
            section?.get("meta")?.let { meta = it }
            val start = id.substringAfter(":pageKey=", "0").toIntOrNull() ?: 0
            val end = section?.get("pageSize")?.jsonPrimitive?.content?.toInt()?.let { minOf(start + it, all.size) } ?: all.size
            if (end < all.size) nextPage = "$end"
            all.subList(minOf(start, end), end).filter { !hiddenFrom(it.jsonObject) }.map { item -> withLike(item.jsonObject, uid) }
        }
        val answer = JsonObject(mapOf("success" to JsonPrimitive(true), "items" to JsonArray(items)) + listOfNotNull(nextPage?.let { "pageKey" to JsonPrimitive(it) }, meta?.let { "meta" to it }))
        return answer.toString().replace("\"/v1/media/", "\"${baseUrl}v1/media/").replace("\"/v1/articles/", "\"${baseUrl}v1/articles/")
    }

    /** A placeholder media file of stubs/flapserver/media. */
    private fun media(name: String): Reply {
        val file = File("stubs/flapserver/media", name).takeIf { it.isFile && !name.contains("..") } ?: return Reply(404, error("no such file: $name"))
        val type = if (name.endsWith(".mp4")) "video/mp4" else "image/png"
        return Reply(200, "", mapOf("Content-Type" to type), file.readBytes())
    }

    /** The item as [uid] sees it: liked when that user is among its likers. */
    private fun withLike(item: JsonObject, uid: String): JsonObject {
        val oid = item["socialActivityId"]?.jsonPrimitive?.content ?: return item
        return JsonObject(item + ("isLiked" to JsonPrimitive(uid in likerIds(oid))))
    }

    /** Sections whose title contains the query, grouped by feed type as search categories. */
    private fun search(request: Request): String {
        val query = request.param("q").orEmpty()
        val found = map("sections").map { (id, section) ->
            buildJsonObject {
                put("remoteid", id)
                section.jsonObject.forEach { (k, v) -> if (k != "items") put(k, v) }
            }
        }.filter { it["title"]?.jsonPrimitive?.content?.contains(query, ignoreCase = true) == true }
            // "see_more" keeps one category (feed type); "aggregate_result_count" caps the results
            .filter { section -> request.param("see_more")?.let { section["feedType"]?.jsonPrimitive?.content == it } ?: true }
            .take(request.param("aggregate_result_count")?.toIntOrNull() ?: Int.MAX_VALUE)
        if (request.param("flat") == "true") return ok("stream" to JsonArray(found))
        val categories = found.groupBy { it["feedType"]?.jsonPrimitive?.content ?: "topic" }.map { (category, items) ->
            JsonObject(mapOf("category" to JsonPrimitive(category), "categoryTitle" to JsonPrimitive(category),
                "categoryList" to JsonPrimitive(category), "searchResultItems" to JsonArray(items)))
        }
        return when {
            request.param("nostream") == "true" -> ok("stream" to JsonArray(categories))
            request.param("categories") != null -> categories.joinToString("\n") { JsonObject(mapOf("searchResultItems" to it["searchResultItems"]!!)).toString() }
            else -> categories.joinToString("\n") { JsonObject(it - "searchResultItems").toString() }
        }
    }

    private fun boards(ids: List<String>?): List<JsonElement> =
        list("boards").filter { ids == null || it.jsonObject["boardId"]?.jsonPrimitive?.content in ids || it.jsonObject["remoteid"]?.jsonPrimitive?.content in ids }

    /** A new board of the given sections at version 1; the boards list has it from then on. */
    private fun createBoard(request: Request): Reply {
        if (request.param("title").isNullOrEmpty()) return Reply(400, error("no title"))
        val id = (list("boards").mapNotNull { it.jsonObject["boardId"]?.jsonPrimitive?.content?.toIntOrNull() }.maxOrNull() ?: 0) + 1
        val board = editBoard(mutableMapOf("remoteid" to JsonPrimitive("board/$id"), "boardId" to JsonPrimitive("$id"),
            "feedType" to JsonPrimitive("board"), "service" to JsonPrimitive("flipboard")), request)
        state["boards"] = JsonArray(list("boards") + board)
        return Reply(200, ok("results" to JsonArray(listOf(board))))
    }

    /** Changes the board (by board id or remote id) when the request names its current version. */
    private fun updateBoard(request: Request): Reply {
        val board = boards(listOfNotNull(request.param("boardId"))).firstOrNull()?.jsonObject
            ?: return Reply(404, error("no such board: ${request.param("boardId")}"))
        if (request.param("version") != (board["version"]?.jsonPrimitive?.content ?: "0")) return Reply(409, error("version conflict"))
        val changed = editBoard(board.toMutableMap(), request)
        state["boards"] = JsonArray(list("boards").map { if (it == board) changed else it })
        return Reply(200, ok("results" to JsonArray(listOf(changed))))
    }

    /** Sets the request's title, description, ranking and filter, adds and removes sections, and counts up the version. */
    private fun editBoard(board: MutableMap<String, JsonElement>, request: Request): JsonObject {
        listOf("title", "description", "ranking").forEach { key -> request.param(key)?.let { board[key] = JsonPrimitive(it) } }
        request.param("filter")?.let { board["filter"] = Json.parseToJsonElement(it) }
        val removed = request.query["removeSection"].orEmpty()
        // the sections a filter names are listed too, as "filtered" links
        val filtered = board["filter"]?.jsonObject?.get("expressions")?.jsonArray.orEmpty().flatMap { it.jsonObject["arguments"]?.jsonArray.orEmpty() }.map { it.jsonPrimitive.content }
        board["subsections"] = JsonArray((board["subsections"]?.jsonArray.orEmpty().filter { it.jsonObject["linkType"] == null } + request.query["addSection"].orEmpty().map { subsection(it) })
            .filter { it.jsonObject["remoteid"]?.jsonPrimitive?.content !in removed }.distinctBy { it.jsonObject["remoteid"] } +
            filtered.map { JsonObject(subsection(it) + ("linkType" to JsonPrimitive("filtered"))) })
        groupBoard(board, request)
        board["version"] = JsonPrimitive((board["version"]?.jsonPrimitive?.content?.toInt() ?: 0) + 1)
        return JsonObject(board)
    }

    /** A board's source entry for a section, with the section's title and type when it is known. */
    private fun subsection(remoteid: String): JsonObject {
        val section = map("sections")[remoteid]?.jsonObject
        return buildJsonObject {
            put("remoteid", remoteid)
            put("type", "section")
            listOf("title", "feedType", "service").forEach { key -> section?.get(key)?.let { put(key, it) } }
        }
    }

    /** Records the user's like of an item; an unknown item is refused. */
    private fun like(uid: String, oid: String?, liked: Boolean): Reply {
        val known = map("sections").values.any { s -> s.jsonObject["items"]?.jsonArray.orEmpty().any { it.jsonObject["socialActivityId"]?.jsonPrimitive?.content == oid } }
        if (oid == null || !known) return Reply(200, error("no such item: $oid"))
        put("likers", oid, JsonArray((likerIds(oid) - uid + listOfNotNull(uid.takeIf { liked })).map { JsonPrimitive(it) }))
        return Reply(200, ok("code" to JsonPrimitive(200)))
    }

    private fun shorten(target: String?): String {
        val links = map("shortLinks")
        val existing = links.entries.firstOrNull { it.value.jsonPrimitive.content == target }?.key
        val key = existing ?: (links.size + 1).toString(36).also { put("shortLinks", it, JsonPrimitive(target.orEmpty())) }
        return "${baseUrl}s/$key"
    }

    private fun lengthen(url: String?): Reply {
        val target = url?.substringAfterLast("/s/", "")?.let { map("shortLinks")[it] } ?: return Reply(200, error("unknown link: $url"))
        return Reply(200, ok("result" to target))
    }

    private fun commentary(oid: String): JsonObject {
        return JsonObject(mapOf("id" to JsonPrimitive(oid), "likeCount" to JsonPrimitive(likerIds(oid).size),
            "commentCount" to JsonPrimitive(map("comments")[oid]?.jsonArray.orEmpty().size),
            "commentary" to JsonArray(likers(oid) + map("flips")[oid]?.jsonArray.orEmpty())))
    }

    // Social actions, comments and in-app messages. Comments are kept per item oid
    // ("comments"), votes, flags, blocks and magazine covers per user; the user's muted authors come
    // from the state the app saves ("mutedAuthors" in its data) and leave that user's feeds, as do
    // the items removed from a magazine and the authors the user blocked. A comment holding a word
    // of "toxicWords" is refused with code 1108 unless forced, and one from a user of
    // "unverifiedUsers" with code 1109. An in-app message is listed for the user until a usage
    // event says it was shown ("enter" of category user_comm); asked for by id, it is always found.

    /** The comments on the item with this oid, oldest first. */
    fun comments(oid: String): List<JsonObject> = synchronized(this) { map("comments")[oid]?.jsonArray.orEmpty().map { it.jsonObject } }

    /** The user whose feed is being served: whose mutes and blocks apply. */
    private var feedUser = "0"

    private fun hiddenFrom(item: JsonObject): Boolean {
        val author = listOfNotNull(item["authorUsername"]?.jsonPrimitive?.content, item["authorID"]?.jsonPrimitive?.content)
        val muted = map("userStates")[feedUser]?.jsonObject?.get("data")?.jsonObject?.get("mutedAuthors")?.jsonArray.orEmpty()
            .flatMap { listOfNotNull(it.jsonObject["authorUsername"]?.jsonPrimitive?.content, it.jsonObject["authorID"]?.jsonPrimitive?.content) }
        val blocked = map("blocks")[feedUser]?.jsonArray.orEmpty().map { it.jsonPrimitive.content }
        val removed = list("removedItems").any { it.jsonPrimitive.content == item["socialActivityId"]?.jsonPrimitive?.content }
        return author.any { it in muted || it in blocked } || removed
    }

    /** The messages asked for by id, or else those not shown yet. */
    private fun edu(ids: List<String>?): List<JsonElement> {
        val seen = list("eduSeen").map { it.jsonPrimitive.content }
        return list("edu").filter { val id = it.jsonObject["id"]?.jsonPrimitive?.content; if (ids != null) id in ids else id !in seen }
    }

    private fun seeUserComm(event: String) {
        val json = runCatching { Json.parseToJsonElement(event).jsonObject }.getOrNull() ?: return
        if (json["event_category"]?.jsonPrimitive?.content != "user_comm" || json["event_action"]?.jsonPrimitive?.content != "enter") return
        val id = json["data"]?.jsonObject?.get("item_type") ?: return
        state["eduSeen"] = JsonArray((list("eduSeen") + id).distinct())
    }

    private fun reply(uid: String, request: Request): Reply {
        val oid = request.param("oid") ?: return Reply(200, error("no oid"))
        val text = request.param("text").orEmpty()
        val toxic = list("toxicWords").any { text.contains(it.jsonPrimitive.content, ignoreCase = true) }
        if (toxic && request.param("force") != "true") return Reply(200, error("toxic", 1108))
        if (list("unverifiedUsers").any { it.jsonPrimitive.content == uid }) return Reply(200, error("email not verified", 1109))
        val comments = map("comments")[oid]?.jsonArray.orEmpty()
        val comment = buildJsonObject {
            put("id", "$oid-c${comments.size + 1}")
            put("text", text)
            put("userid", uid)
            put("service", "flipboard")
            put("authorDisplayName", userName(uid))
            request.param("parent")?.let { put("parentCommentId", it) }
            put("mentions", JsonArray(request.query["link"].orEmpty().map { JsonPrimitive(it) }))
            put("type", "comment")
            put("dateCreated", System.currentTimeMillis() / 1000)
            put("sectionLinks", commentLinks(uid, text, request.query["link"].orEmpty()))
        }
        put("comments", oid, JsonArray(comments + comment))
        return Reply(200, ok("result" to comment))
    }

    private fun commentsOf(oid: String): JsonObject = JsonObject(mapOf("id" to JsonPrimitive(oid),
        "commentary" to JsonArray(map("comments")[oid]?.jsonArray.orEmpty().map { c ->
            JsonObject(c.jsonObject + ("votes" to (map("votes")[c.jsonObject["id"]!!.jsonPrimitive.content] ?: JsonPrimitive(0))))
        })))

    /** Counts a vote on a comment: "up" adds one, "down" takes one away. */
    private fun vote(uid: String, oid: String?, vote: String?): Reply {
        val known = map("comments").values.any { it.jsonArray.any { c -> c.jsonObject["id"]?.jsonPrimitive?.content == oid } }
        if (oid == null || !known) return Reply(200, error("no such comment: $oid"))
        val count = map("votes")[oid]?.jsonPrimitive?.content?.toInt() ?: 0
        put("votes", oid, JsonPrimitive(count + if (vote.equals("down", ignoreCase = true)) -1 else 1))
        return Reply(200, ok("code" to JsonPrimitive(200)))
    }

    /** Records a flag (of an item, a comment, a section or a user) with what the request says of it. */
    private fun flag(uid: String, request: Request): Reply {
        val flag = JsonObject(request.query.mapValues { JsonPrimitive(it.value.first()) } + ("by" to JsonPrimitive(uid)))
        state["flags"] = JsonArray(list("flags") + flag)
        return Reply(200, ok())
    }

    private fun block(uid: String, users: List<String>, blocked: Boolean): Reply {
        val current = map("blocks")[uid]?.jsonArray.orEmpty().map { it.jsonPrimitive.content }
        put("blocks", uid, JsonArray((if (blocked) current + users else current - users.toSet()).distinct().map { JsonPrimitive(it) }))
        return Reply(200, ok())
    }

    /** Makes the user a member of the community group; the answer lists the user's groups. */
    private fun join(uid: String, target: String?): Reply {
        if (target == null || map("sections")[target] == null) return Reply(200, error("no such group: $target"))
        put("members", uid, JsonArray((map("members")[uid]?.jsonArray.orEmpty() + JsonPrimitive(target)).distinct()))
        return Reply(200, ok("communities" to JsonArray(map("members")[uid]!!.jsonArray.map { JsonObject(mapOf("remoteid" to it)) })))
    }

    /** Sets a magazine's pinned item: the one its cover shows. */
    private fun editMagazine(uid: String, request: Request): Reply {
        val target = request.param("target") ?: return Reply(200, error("no target"))
        if (request.query["key"].orEmpty().size > 1) return editMagazineSettings(uid, target, request)
        if (request.param("key") != "magazinePinnedItem") return Reply(200, error("unknown key"))
        put("magazineCovers", target, JsonPrimitive(request.param("value").orEmpty()))
        return Reply(200, ok())
    }

    /** Takes an item (by oid) out of the magazine it was flipped into; the magazine's feed no longer has it. */
    private fun removeFromMagazine(oid: String?, target: String?): Reply {
        val comments = oid?.let { map("comments")[it]?.jsonArray }.orEmpty()
        if (comments.any { it.jsonObject["id"]?.jsonPrimitive?.content == target }) {
            put("comments", oid!!, JsonArray(comments.filter { it.jsonObject["id"]?.jsonPrimitive?.content != target }))
            return Reply(200, ok())
        }
        val items = map("sections")[target]?.jsonObject?.get("items")?.jsonArray ?: return Reply(200, error("no such magazine: $target"))
        if (items.none { it.jsonObject["socialActivityId"]?.jsonPrimitive?.content == oid }) return Reply(200, error("no such item: $oid"))
        state["removedItems"] = JsonArray(list("removedItems") + JsonPrimitive(oid!!))
        return Reply(200, ok())
    }

    // --- The item detail screen: article pages, their reader view and "show less". ---

    /** What was recorded under [key] in order: the flags ("flags") and the "show less" choices ("negativePreferences"). */
    fun records(key: String): List<JsonObject> = list(key).map { it.jsonObject }

    private fun detail(p: List<String>, request: Request): Reply = when (p[1]) {
        "articles" -> article(p[2])?.let { Reply(200, page(it, reader = false), mapOf("Content-Type" to "text/html")) } ?: Reply(404, error("no such article"))
        "content" -> request.param("url")?.substringAfter("/v1/articles/", "")?.let { article(it) }
            ?.let { Reply(200, page(it, reader = true), mapOf("Content-Type" to "text/html")) } ?: Reply(404, error("no reader view"))
        else -> {
            state["negativePreferences"] = JsonArray(list("negativePreferences") + JsonObject(request.query.mapValues { JsonPrimitive(it.value.first()) } - "userid"))
            Reply(200, ok())
        }
    }

    /** The item of a section whose page is "/v1/articles/[name]". */
    private fun article(name: String): JsonObject? = map("sections").values.flatMap { it.jsonObject["items"]?.jsonArray.orEmpty() }
        .map { it.jsonObject }.firstOrNull { it["sourceURL"]?.jsonPrimitive?.content == "/v1/articles/$name" }

    /** The article's web page: its title and text, and in the page (not the reader view) the site around them. */
    private fun page(item: JsonObject, reader: Boolean): String {
        val title = item["title"]?.jsonPrimitive?.content.orEmpty()
        val text = item["description"]?.jsonPrimitive?.content.orEmpty()
        val site = if (reader) "" else "<nav>Sections · Search · Subscribe</nav>"
        return "<html><head><title>$title</title></head><body>$site<h1>$title</h1><p>$text</p></body></html>"
    }

    // --- Flips, magazines and custom feeds ---
    // A flip puts the item (an existing one by oid, or a page of "pages" by url, or an uploaded
    // image) at the top of the magazine's feed and is listed in the item's commentary; a flip for
    // another service is a post to the user's account there, when it is connected. Magazines
    // ("magazines") have an owner and contributors; each is also a section with its own feed.
    // Recommended filters are the "related" topics of the given topics. Comments carry links to
    // their author and to each user they mention (by the "@name" in the text).

    /** Uploaded images by number, and the users who asked for a verification email again. */
    val uploads = mutableMapOf<String, ByteArray>()
    val verificationMails = mutableListOf<String>()

    /** The magazines as they are now, and the items of a section's feed. */
    fun magazines(): List<JsonObject> = synchronized(this) { list("magazines").map { it.jsonObject } }

    fun items(sectionId: String): List<JsonObject> = synchronized(this) { map("sections")[sectionId]?.jsonObject?.get("items")?.jsonArray.orEmpty().map { it.jsonObject } }

    fun allBoards(): List<JsonObject> = synchronized(this) { list("boards").map { it.jsonObject } }

    private fun user(uid: String) = list("users").map { it.jsonObject }.firstOrNull { it["userid"]?.jsonPrimitive?.content == uid }

    /** Whether [user] has an account of [service] connected. */
    private fun isConnected(user: JsonObject?, service: String?) = user?.get("services")?.jsonArray.orEmpty().any { it.jsonObject["service"]?.jsonPrimitive?.content == service }

    private fun userName(uid: String) = user(uid)?.get("name")?.jsonPrimitive?.content ?: "User $uid"

    /** The ids of the users who like the item [oid]. */
    private fun likerIds(oid: String) = map("likers")[oid]?.jsonArray.orEmpty().map { it.jsonPrimitive.content }

    private fun likers(oid: String) = likerIds(oid).map { uid ->
        buildJsonObject {
            put("id", "$oid-like-$uid"); put("type", "like"); put("userid", uid)
            put("authorDisplayName", userName(uid)); user(uid)?.get("username")?.let { put("authorUsername", it) }
            put("sectionLinks", JsonArray(listOf(buildJsonObject { put("remoteid", "flipboard/user/$uid"); put("type", "user") })))
        }
    }

    private fun commentLinks(uid: String, text: String, links: List<String>): JsonArray = JsonArray(
        listOf(buildJsonObject { put("remoteid", "flipboard/user/$uid"); put("type", "user"); put("title", userName(uid)) }) +
            links.mapNotNull { runCatching { Json.parseToJsonElement(it).jsonObject }.getOrNull() }.mapNotNull { link ->
                val name = link["username"]?.jsonPrimitive?.content ?: return@mapNotNull null
                val at = text.indexOf("@$name").takeIf { it >= 0 } ?: return@mapNotNull null
                buildJsonObject {
                    link["remoteid"]?.let { put("remoteid", it) }; put("type", "user"); put("title", name)
                    put("referringText", "@$name"); put("referringTextLoc", JsonArray(listOf(JsonPrimitive(at), JsonPrimitive(name.length + 1))))
                }
            })

    private fun allItems(): List<JsonObject> = map("sections").values.flatMap { it.jsonObject["items"]?.jsonArray.orEmpty() }.map { it.jsonObject }

    private fun flip(uid: String, request: Request): Reply {
        val target = request.param("sectionid") ?: return post(uid, request)
        val magazine = magazines().firstOrNull { it["remoteid"]?.jsonPrimitive?.content == target || it["magazineTarget"]?.jsonPrimitive?.content == request.param("target") }
            ?: return Reply(200, error("no such magazine: $target"))
        val remoteid = magazine["remoteid"]!!.jsonPrimitive.content
        val oid = request.param("oid")?.takeIf { it.isNotEmpty() }
        val url = request.param("url").orEmpty()
        val original = oid?.let { id -> allItems().firstOrNull { it["socialActivityId"]?.jsonPrimitive?.content == id || it["id"]?.jsonPrimitive?.content == id } }
        val page = map("pages")[url]?.jsonObject
        if (original == null && page == null && !url.contains("/v1/upload/")) return Reply(200, error("nothing to flip"))
        val count = map("sections")[remoteid]?.jsonObject?.get("items")?.jsonArray?.size ?: 0
        val item = buildJsonObject {
            put("id", "$remoteid-flip-${count + 1}"); put("socialActivityId", "$remoteid-flip-${count + 1}"); put("type", if (page == null && original == null) "image" else "post")
            put("userid", uid); put("authorDisplayName", userName(uid)); put("description", request.param("text").orEmpty())
            put("dateCreated", System.currentTimeMillis() / 1000)
            (original ?: page)?.let { src -> listOf("title", "sourceURL", "imageURL").forEach { k -> src[k]?.let { put(k, it) } } }
            if (page == null && original == null) put("imageURL", url)
            original?.let { put("refersTo", it) }
        }
        val section = map("sections")[remoteid]?.jsonObject ?: JsonObject(mapOf("feedType" to JsonPrimitive("magazine"), "title" to magazine["title"]!!))
        put("sections", remoteid, JsonObject(section + ("items" to JsonArray(listOf(item) + section["items"]?.jsonArray.orEmpty()))))
        state["magazines"] = JsonArray(magazines().map { if (it == magazine) JsonObject(it + ("lastUpdatedTime" to JsonPrimitive(System.currentTimeMillis()))) else it })
        oid?.let { id ->
            put("flips", id, JsonArray(map("flips")[id]?.jsonArray.orEmpty() + buildJsonObject {
                put("id", "$id-flip-${item["id"]!!.jsonPrimitive.content}"); put("type", "flip"); put("userid", uid); put("authorDisplayName", userName(uid))
                put("sectionLinks", JsonArray(listOf(buildJsonObject { put("remoteid", remoteid); put("type", "magazine"); put("title", magazine["title"]!!) },
                    buildJsonObject { put("remoteid", "flipboard/user/$uid"); put("type", "user") })))
            }))
        }
        return Reply(200, ok())
    }

    /** A flip for another service (a boost, a repost): posted to the user's account there, kept in "posts". */
    private fun post(uid: String, request: Request): Reply {
        val service = request.param("service")
        if (!isConnected(user(uid), service)) return Reply(200, error("Not connected to $service"))
        state["posts"] = JsonArray(list("posts") + buildJsonObject {
            put("userid", uid); put("service", service); put("text", request.param("text").orEmpty())
            request.param("oid")?.takeIf { it.isNotEmpty() }?.let { put("oid", it) } ?: put("url", request.param("url").orEmpty())
        })
        return Reply(200, ok())
    }

    /** What the stand-in knows of a page ("pages"): its title, text, author and image; another URL cannot be read. */
    private fun fetchPage(url: String): Reply {
        val page = map("pages")[url]?.jsonObject ?: return Reply(200, buildJsonObject { put("flus", buildJsonObject { put("url", url); put("ok", false) }) }.toString())
        val flip = buildJsonObject {
            put("url", url)
            listOf("title", "description", "author", "publisherName").forEach { k -> page[k]?.let { put(k, it) } }
            page["imageURL"]?.let { put("images", JsonArray(listOf(buildJsonObject { put("medium", buildJsonObject { put("url", it) }) }))) }
        }
        return Reply(200, buildJsonObject { put("flus", buildJsonObject { put("url", url); put("ok", true) }); put("flip", JsonObject(mapOf(url to flip))) }.toString())
    }

    private fun uploadImage(request: Request): Reply {
        val name = request.param("url")?.substringAfterLast('/') ?: return Reply(200, buildJsonObject { put("ok", false) }.toString())
        uploads[name] = request.rawBody
        return Reply(200, buildJsonObject { put("ok", true); put("value", "${baseUrl}v1/upload/$name") }.toString())
    }

    private fun recommendedFilters(topics: List<String>): List<JsonElement> = topics.flatMap { topic ->
        map("sections")[topic]?.jsonObject?.get("related")?.jsonArray.orEmpty().map { it.jsonPrimitive.content }
    }.distinct().map { id -> buildJsonObject { put("section", id); put("score", 1.0); map("sections")[id]?.jsonObject?.get("title")?.let { put("title", it) } } }

    /** A new magazine of the user, with an empty feed. */
    private fun createMagazine(uid: String, request: Request): Reply {
        val title = request.param("title")?.takeIf { it.isNotBlank() } ?: return Reply(200, error("a magazine needs a title"))
        val id = "magazine/${magazines().size + map("sections").keys.count { it.startsWith("magazine/") } + 1}"
        val now = System.currentTimeMillis()
        val magazine = buildJsonObject {
            put("remoteid", id); put("magazineTarget", "target-$id"); put("title", title); put("ownerid", uid)
            put("description", request.param("description").orEmpty()); put("magazineVisibility", request.param("magazineVisibility") ?: "public")
            put("service", "flipboard"); put("feedType", "magazine"); put("createdTime", now); put("lastUpdatedTime", now)
        }
        state["magazines"] = JsonArray(magazines() + magazine)
        put("sections", id, JsonObject(mapOf("feedType" to JsonPrimitive("magazine"), "title" to JsonPrimitive(title), "items" to JsonArray(emptyList()))))
        return Reply(200, ok("magazine" to magazine))
    }

    /** The owner changes a magazine's settings: the values come in the order of the keys. */
    private fun editMagazineSettings(uid: String, target: String, request: Request): Reply {
        val magazine = magazines().firstOrNull { it["magazineTarget"]?.jsonPrimitive?.content == target || it["remoteid"]?.jsonPrimitive?.content == target }
            ?: return Reply(200, error("no such magazine: $target"))
        if (magazine["ownerid"]?.jsonPrimitive?.content != uid) return Reply(200, error("not your magazine"))
        val settings = request.query["key"].orEmpty().zip(request.query["value"].orEmpty()).toMap()
        val changed = JsonObject(magazine + settings.filterKeys { it in listOf("title", "description", "magazineVisibility") }.mapValues { JsonPrimitive(it.value) })
        state["magazines"] = JsonArray(magazines().map { if (it == magazine) changed else it })
        return Reply(200, ok())
    }

    // --- Managing magazines and boards: deletion, the user's home (carousel favorites) ---
    // The home is a list of sections per user ("favorites": remoteid, title, feedType, service,
    // imageURL) at a version ("favoritesVersion"); a change that names another version is refused,
    // so the app learns the current one and retries.

    private fun manage(uid: String, endpoint: String, request: Request): Reply? = when (endpoint) {
        "curator/destroyMagazine" -> destroyMagazine(uid, request.param("target"))
        "userstate/getCarouselFavorites" -> Reply(200, ok("version" to JsonPrimitive(favoritesVersion(uid)), "sections" to favorites(uid)))
        "userstate/addCarouselFavorites", "userstate/removeCarouselFavorites" -> changeFavorites(uid, endpoint.endsWith("addCarouselFavorites"), request)
        "flipboard/deleteBoards" -> request.query["boardId"].orEmpty().let { ids ->
            state["boards"] = JsonArray(list("boards").filter { b -> b.jsonObject["boardId"]?.jsonPrimitive?.content !in ids && b.jsonObject["remoteid"]?.jsonPrimitive?.content !in ids })
            Reply(200, ok())
        }
        "curator/magazineContributors" -> Reply(200, ok("contributors" to (map("contributors")[request.param("sectionid")] ?: JsonArray(emptyList()))))
        "curator/removeContributor" -> removeContributor(uid, request.param("sectionid").orEmpty(), request.param("contributorid"))
        else -> null
    }

    // --- Group magazines: a board's root topic and the magazines it is associated with; accepting
    // a contributor invite. Invites are tokens per magazine target ("invites"); one accepted makes the
    // user a contributor of that magazine and is used up.

    private fun groupBoard(board: MutableMap<String, JsonElement>, request: Request) {
        request.param("rootTopic")?.let { board["rootTopic"] = JsonObject(mapOf("remoteid" to JsonPrimitive(it), "title" to (board["title"] ?: JsonPrimitive(it)))) }
        val added = request.query["addMagazines"].orEmpty().map { JsonObject(mapOf("remoteid" to JsonPrimitive(it))) }
        if (added.isNotEmpty()) board["magazines"] = JsonArray((board["magazines"]?.jsonArray.orEmpty() + added).distinctBy { it.jsonObject["remoteid"] })
    }

    private fun group(uid: String, endpoint: String, request: Request): Reply? = when (endpoint) {
        "curator/acceptContributorInvite" -> {
            val target = request.param("target").orEmpty()
            val tokens = map("invites")[target]?.jsonArray.orEmpty()
            val magazine = magazines().firstOrNull { it["magazineTarget"]?.jsonPrimitive?.content == target }
            if (magazine == null || JsonPrimitive(request.param("token").orEmpty()) !in tokens) Reply(200, error("This invite is no longer valid"))
            else {
                put("invites", target, JsonArray(tokens - JsonPrimitive(request.param("token").orEmpty())))
                val joined = JsonObject(magazine + ("contributors" to JsonArray((magazine["contributors"]?.jsonArray.orEmpty() + JsonPrimitive(uid)).distinct())))
                state["magazines"] = JsonArray(magazines().map { if (it == magazine) joined else it })
                Reply(200, ok())
            }
        }
        else -> null
    }

    // --- The magazine info sheet: following a magazine's owner ---
    // Whom each user follows is kept per user id ("following").

    private fun magazineInfo(uid: String, endpoint: String, request: Request): Reply? = when (endpoint) {
        "social/follow", "social/unfollow" -> {
            val ids = request.query["serviceUserid"].orEmpty().map { JsonPrimitive(it) }
            val following = map("following")[uid]?.jsonArray.orEmpty()
            put("following", uid, JsonArray(if (endpoint.endsWith("unfollow")) following - ids.toSet() else following + (ids - following.toSet())))
            Reply(200, ok())
        }
        else -> null
    }

    /** The owner takes a contributor (by user id) off the magazine, or a contributor takes themself off. */
    private fun removeContributor(uid: String, sectionId: String, contributorId: String?): Reply {
        val magazine = magazines().firstOrNull { it["remoteid"]?.jsonPrimitive?.content == sectionId } ?: return Reply(200, error("no such magazine: $sectionId"))
        if (magazine["ownerid"]?.jsonPrimitive?.content != uid && contributorId != uid) return Reply(200, error("not your magazine"))
        val contributors = map("contributors")[sectionId]?.jsonArray.orEmpty()
        put("contributors", sectionId, JsonArray(contributors.filter { it.jsonObject["userid"]?.jsonPrimitive?.content != contributorId }))
        return Reply(200, ok())
    }

    private fun destroyMagazine(uid: String, target: String?): Reply {
        val magazine = magazines().firstOrNull { it["magazineTarget"]?.jsonPrimitive?.content == target }
            ?: return Reply(200, error("no such magazine: $target"))
        if (magazine["ownerid"]?.jsonPrimitive?.content != uid) return Reply(200, error("not your magazine"))
        state["magazines"] = JsonArray(magazines() - magazine)
        state["sections"] = JsonObject(map("sections") - magazine["remoteid"]!!.jsonPrimitive.content)
        state["favorites"] = JsonObject(map("favorites").mapValues { (_, home) -> JsonArray(home.jsonArray.filter { it.jsonObject["remoteid"] != magazine["remoteid"] }) })
        return Reply(200, ok())
    }

    /** The user's home, each section under its current title (a magazine's or board's as last edited). */
    private fun favorites(uid: String): JsonArray = JsonArray(map("favorites")[uid]?.jsonArray.orEmpty().map { entry ->
        val id = entry.jsonObject["remoteid"]
        val now = (list("magazines") + list("boards")).firstOrNull { it.jsonObject["remoteid"] == id }?.jsonObject?.get("title")
        if (now == null) entry else JsonObject(entry.jsonObject + ("title" to now))
    })

    /** A section for the home, as the seed's sections or the boards know it (its feed type else from its id). */
    private fun homeEntry(id: String, title: String?, imageURL: String?): JsonObject {
        val known = map("sections")[id]?.jsonObject ?: boards(listOf(id)).firstOrNull()?.jsonObject
        return buildJsonObject {
            put("remoteid", id)
            put("title", title ?: known?.get("title")?.jsonPrimitive?.content)
            put("feedType", known?.get("feedType")?.jsonPrimitive?.content ?: id.substringBefore('/'))
            put("service", "flipboard")
            imageURL?.let { put("imageURL", it) }
        }
    }

    private fun favoritesVersion(uid: String): Int = map("favoritesVersion")[uid]?.jsonPrimitive?.content?.toInt() ?: 0

    private fun changeFavorites(uid: String, add: Boolean, request: Request): Reply {
        if (request.param("version") != favoritesVersion(uid).toString()) return Reply(200, error("home changed"))
        val ids = request.query["sections"].orEmpty() + listOfNotNull(request.param("sectionId"))
        val present = favorites(uid).map { it.jsonObject["remoteid"]?.jsonPrimitive?.content }
        val now = if (add) favorites(uid) + ids.distinct().filter { it !in present }.map { homeEntry(it, request.param("title"), request.param("imageURL")) }
            else favorites(uid).filter { it.jsonObject["remoteid"]?.jsonPrimitive?.content !in ids }
        put("favorites", uid, JsonArray(now))
        put("favoritesVersion", uid, JsonPrimitive(favoritesVersion(uid) + 1))
        return Reply(200, ok("version" to JsonPrimitive(favoritesVersion(uid))))
    }

    /** When the seed's files were last changed: the server's start. */
    private val lastModified = DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC))

    /** Serves a file from the "static" map, with an ETag and Last-Modified; a matching If-None-Match gets 304. */
    private fun staticFile(name: String, request: Request): Reply {
        val file = state["static"]?.jsonObject?.get(name) ?: return Reply(404, error("no such file: $name"))
        val content = if (file is JsonPrimitive && file.isString) file.content else file.toString()
        val etag = "\"" + MessageDigest.getInstance("MD5").digest(content.encodeToByteArray()).joinToString("") { "%02x".format(it) } + "\""
        val headers = mapOf("ETag" to etag, "Last-Modified" to lastModified)
        return if (request.headers["if-none-match"] == etag) Reply(304, "", headers) else Reply(200, content, headers)
    }

    // --- Accounts and sign-in (the start: onboarding, login, sign-up, login links, single sign-on) ---

    /** Login links sent by mail, in order: the app's link with the account's email and a one-time token. */
    val sentLoginLinks = mutableListOf<String>()

    private val accountEndpoints = setOf("flipboard/checkEmail", "flipboard/checkUsername", "flipboard/login", "flipboard/connect",
        "flipboard/requestMagicLink", "flipboard/loginWithMagicLink", "flipboard/updateAccountProfile", "flipboard/uploadImage",
        "flipboard/loginWithSSOWithToken", "sso/token")

    private fun account(endpoint: String, uid: String, request: Request): Reply {
        val users = list("users").map { it.jsonObject }
        fun byLogin(name: String?) = users.firstOrNull { u -> listOf("email", "username").any { u[it]?.jsonPrimitive?.content.equals(name, ignoreCase = true) } }
        val email = request.param("email")
        return when (endpoint) {
            "flipboard/checkEmail" -> Reply(200, when {
                email == null || !Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email) -> error("Not a valid email address")
                byLogin(email) != null -> buildJsonObject { put("success", false); put("errorcode", 3109); put("errormessage", "An account already uses this email address") }.toString()
                else -> ok("valid" to JsonPrimitive(true))
            })
            "flipboard/checkUsername" -> Reply(200, ok("available" to JsonPrimitive(byLogin(request.param("username")).let { it == null || it["userid"]?.jsonPrimitive?.content == uid })))
            "flipboard/login" -> {
                val user = byLogin(request.param("username")) ?: return Reply(200, error("No account has this email or username"))
                if (user["password"]?.jsonPrimitive?.content != request.param("password")) return Reply(200, error("The password is not correct"))
                Reply(200, userInfo(user))
            }
            "flipboard/connect" -> {
                if (email == null || byLogin(email) != null) return Reply(200, error("An account already uses this email address"))
                if ((request.param("password")?.length ?: 0) < 6) return Reply(200, error("The password is too short"))
                val id = (users.maxOfOrNull { it["userid"]!!.jsonPrimitive.content.toLong() } ?: 1000) + 1
                val user = buildJsonObject {
                    put("userid", id); put("email", email); put("password", request.param("password"))
                    put("name", request.param("realName") ?: email.substringBefore('@')); request.param("image")?.let { put("image", it) }
                }
                state["users"] = JsonArray(list("users") + user)
                Reply(200, userInfo(user))
            }
            "flipboard/requestMagicLink" -> {
                val user = byLogin(email) ?: return Reply(200, error("No account has this email address"))
                val token = MessageDigest.getInstance("SHA-256").digest("$email${System.nanoTime()}".encodeToByteArray()).joinToString("") { "%02x".format(it) }.take(24)
                put("loginTokens", token, user["userid"]!!)
                sentLoginLinks += "${Branch.LINK_BASE}?login_link_email=${URLEncoder.encode(email, "UTF-8")}&login_link_token=$token"
                Reply(200, ok())
            }
            "flipboard/loginWithMagicLink" -> {
                val userid = map("loginTokens").remove(request.param("token"))
                val user = users.firstOrNull { it["userid"] == userid && it["email"]?.jsonPrimitive?.content.equals(email, ignoreCase = true) }
                Reply(200, user?.let { userInfo(it) } ?: error("This login link is not valid any more"))
            }
            "flipboard/updateAccountProfile" -> {
                val user = users.firstOrNull { it["userid"]!!.jsonPrimitive.content == uid } ?: return Reply(200, error("Not signed in"))
                val username = request.param("username")?.takeIf { it.isNotEmpty() }
                if (username != null && byLogin(username)?.let { it != user } == true) return Reply(200, error("That username is taken"))
                val changed = JsonObject(user + listOfNotNull(username?.let { "username" to JsonPrimitive(it) },
                    request.param("realName")?.let { "name" to JsonPrimitive(it) }, request.param("image")?.let { "image" to JsonPrimitive(it) },
                    request.param("description")?.let { "description" to JsonPrimitive(it) },
                    request.param("privateProfile")?.let { "privateProfile" to JsonPrimitive(it.toBoolean()) }))
                state["users"] = JsonArray(list("users").map { if (it == user) changed else it })
                Reply(200, userInfo(changed))
            }
            "flipboard/uploadImage" -> {
                avatars += request.rawBody
                Reply(200, ok("result" to JsonPrimitive("${baseUrl}v1/avatar/${avatars.size}")))
            }
            "flipboard/loginWithSSOWithToken" -> {
                val userid = map("ssoTokens")[request.param("access_token")]?.jsonObject?.takeIf { it["service"]?.jsonPrimitive?.content == request.param("service") }?.get("userid")
                Reply(200, users.firstOrNull { it["userid"] == userid }?.let { userInfo(it) } ?: error("The sign-in was not accepted"))
            }
            // the sign-in provider's side: a token for the account that has this service linked
            "sso/token" -> {
                val service = request.param("service")
                val user = users.firstOrNull { u -> u["sso"]?.jsonArray.orEmpty().any { it.jsonPrimitive.content == service } } ?: return Reply(200, error("No account for $service"))
                val token = "$service-${map("ssoTokens").size + 1}-${System.nanoTime()}"
                put("ssoTokens", token, buildJsonObject { put("service", service); put("userid", user["userid"]!!) })
                Reply(200, ok("token" to JsonPrimitive(token), "name" to user["name"]!!, "email" to user["email"]!!))
            }
            else -> Reply(404, error("no such endpoint: $endpoint"))
        }
    }

    private val avatars = mutableListOf<ByteArray>()

    /** The user as the app's UserInfo: its id, its flipboard account and the service accounts connected to it. */
    private fun userInfo(user: JsonObject): String = ok("userid" to user["userid"]!!, "privateProfile" to (user["privateProfile"] ?: JsonPrimitive(false)), "myServices" to JsonArray(listOf(buildJsonObject {
        put("service", "flipboard"); put("userid", user["userid"]!!.jsonPrimitive.content)
        listOf("name" to "name", "username" to "screenname", "email" to "email", "image" to "profileImage", "description" to "description")
            .forEach { (from, to) -> user[from]?.let { put(to, it) } }
    }) + user["services"]?.jsonArray.orEmpty()))

    // --- Account edit and connected services ---

    /**
     * Where the login-page stand-in (stubs/loginpages) is: the web login sends the app's web view
     * there, and native logins and fediverse instances are checked there, as a service would.
     */
    var loginPagesUrl: String? = null

    private val hostEndpoints = setOf("flipboard/updateAccount", "flipboard/changePassword", "flipboard/serviceLogin",
        "flipboard/serviceLoginDone", "flipboard/activityPubInstance", "flipboard/loginWithToken", "users/xauthLogin",
        "social/sectionList", "flipboard/logout", "social/followers", "flipboard/recommendBoards", "flipboard/updateEmail")

    private fun host(endpoint: String, uid: String, request: Request): Reply {
        val user = user(uid) ?: return Reply(200, error("Not signed in"))
        val service = request.param("service")
        val host = request.param("host")?.takeIf { it.isNotEmpty() }
        return when (endpoint) {
            "flipboard/updateAccount" -> {
                val email = request.param("email").orEmpty()
                when {
                    user["password"]?.jsonPrimitive?.content != request.param("password") -> Reply(200, error("The password is not correct"))
                    !Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email) -> Reply(200, error("Not a valid email address"))
                    list("users").any { it != user && it.jsonObject["email"]?.jsonPrimitive?.content.equals(email, true) } ->
                        Reply(200, error("An account already uses this email address"))
                    else -> Reply(200, userInfo(changeUser(user, "email", JsonPrimitive(email))))
                }
            }
            // the email verification prompt: the address to confirm, mailed a confirmation (unverified until then)
            "flipboard/updateEmail" -> {
                val email = request.param("email").orEmpty()
                if (list("users").any { it != user && it.jsonObject["email"]?.jsonPrimitive?.content.equals(email, true) }) Reply(200, error("An account already uses this email address"))
                else { changeUser(user, "email", JsonPrimitive(email)); verificationMails += uid; Reply(200, ok("result" to JsonPrimitive(email))) }
            }
            "flipboard/changePassword" -> when {
                user["password"]?.jsonPrimitive?.content != request.param("password") -> Reply(200, error("The password is not correct"))
                (request.param("newPassword")?.length ?: 0) < 6 -> Reply(200, error("The password is too short"))
                else -> { changeUser(user, "password", JsonPrimitive(request.param("newPassword"))); Reply(200, ok()) }
            }
            // the web login: off to the service's login page, which comes back to serviceLoginDone with a code
            "flipboard/serviceLogin" -> {
                val back = "${baseUrl}v1/flipboard/serviceLoginDone/$uid?service=$service" + (host?.let { "&host=" + encode(it) } ?: "")
                Reply(302, "", mapOf("Location" to "${loginPagesUrl}authorize?service=$service" + (host?.let { "&host=" + encode(it) } ?: "") +
                    "&redirect_uri=" + encode(back) + "&state=$uid"))
            }
            // the page's answer, traded for the account, goes back to the app as the UserInfo of its callback URL
            "flipboard/serviceLoginDone" -> {
                val account = request.param("code")?.let { fetch("token?code=" + encode(it)) }
                val result = if (account == null) buildJsonObject { put("success", false); put("errorcode", 1103) }.toString()
                    else userInfo(connect(user, account))
                Reply(302, "", mapOf("Location" to "flipboard://yoyo?json=" + encode(result)))
            }
            "flipboard/activityPubInstance" -> if (fetch("instance?service=$service&host=" + encode(host.orEmpty())) != null)
                Reply(200, ok("host" to JsonPrimitive(host))) else Reply(200, error("No $service instance is at $host"))
            // a token that the sign-in stand-in gave for this user's account at the service
            "flipboard/loginWithToken" -> {
                val token = map("ssoTokens")[request.param("access_token")]?.jsonObject
                if (token?.get("service")?.jsonPrimitive?.content != service || token?.get("userid") != user["userid"]) Reply(200, error("The sign-in was not accepted"))
                else Reply(200, userInfo(connect(user, buildJsonObject {
                    put("service", service); put("userid", "$service-$uid"); user["username"]?.let { put("username", it) }; user["name"]?.let { put("name", it) }
                })))
            }
            // a native login: the username (under the service's own key) and password, checked at the service
            "users/xauthLogin", "${endpoint.substringBefore('/')}/createSession" -> {
                val loginService = request.param("loginService") ?: endpoint.substringBefore('/')
                val key = state["static"]?.jsonObject?.get("services.json")?.jsonObject?.get("services")?.jsonArray.orEmpty().map { it.jsonObject }
                    .firstOrNull { it["id"]?.jsonPrimitive?.content == loginService }?.get("authenticationUserNameKey")?.jsonPrimitive?.content
                val username = request.param(key ?: "username")
                fetch("session?service=$loginService&username=${encode(username.orEmpty())}&password=${encode(request.param("password").orEmpty())}")
                    ?.let { Reply(200, userInfo(connect(user, it))) } ?: Reply(200, error("The username or password is not correct"))
            }
            // the followers of a user (the seed's "followers": user id to follower ids) and the topics to discover
            "social/followers" -> Reply(200, ok("items" to JsonArray(state["followers"]?.jsonObject?.get(request.param("serviceUserid"))?.jsonArray.orEmpty()
                .mapNotNull { id -> list("users").map { it.jsonObject }.firstOrNull { it["userid"] == id } }
                .map { buildJsonObject { put("userID", it["userid"]!!); put("authorDisplayName", it["name"]!!); put("authorUsername", it["username"]!!) } })))
            "flipboard/recommendBoards" -> Reply(200, ok("results" to JsonArray(map("sections").filterKeys { it.startsWith("topic/") }
                .map { (id, section) -> buildJsonObject { put("remoteid", id); section.jsonObject["title"]?.let { put("title", it) } } })))
            "social/sectionList" -> if (!isConnected(user, service))
                Reply(200, error("Not connected to $service"))
                else Reply(200, state["serviceLists"]?.jsonObject?.get(service)?.jsonObject?.get(request.param("pageKey")?.substringBefore('?'))?.toString() ?: ok("items" to JsonArray(emptyList())))
            "flipboard/logout" -> {
                if (service != null) changeUser(user, "services", JsonArray(user["services"]?.jsonArray.orEmpty().filter { it.jsonObject["service"]?.jsonPrimitive?.content != service }))
                Reply(200, ok())
            }
            else -> Reply(404, error("no such endpoint: $endpoint"))
        }
    }

    /** A GET of the login-page stand-in: its JSON answer, or null when it refused. */
    private fun fetch(path: String): JsonObject? {
        val connection = java.net.URL(loginPagesUrl + path).openConnection() as java.net.HttpURLConnection
        return try {
            if (connection.responseCode == 200) Json.parseToJsonElement(connection.inputStream.readBytes().decodeToString()).jsonObject else null
        } finally {
            connection.disconnect()
        }
    }

    /** The user's account at the service of [account], in place of one it had there. */
    private fun connect(user: JsonObject, account: JsonObject): JsonObject {
        val service = account["service"]!!.jsonPrimitive.content
        val entry = buildJsonObject {
            put("service", service); account["userid"]?.let { put("userid", it) }; account["username"]?.let { put("screenname", it) }
            account["name"]?.let { put("name", it) }
        }
        return changeUser(user, "services", JsonArray(user["services"]?.jsonArray.orEmpty().filter { it.jsonObject["service"]?.jsonPrimitive?.content != service } + entry))
    }

    private fun changeUser(user: JsonObject, key: String, value: JsonElement): JsonObject {
        val changed = JsonObject(user + (key to value))
        state["users"] = JsonArray(list("users").map { if (it == user) changed else it })
        return changed
    }

    private fun encode(value: String) = URLEncoder.encode(value, "UTF-8")

    private fun ok(vararg fields: Pair<String, JsonElement>) = JsonObject(mapOf("success" to JsonPrimitive(true)) + fields).toString()

    private fun error(message: String, code: Int? = null) = buildJsonObject {
        put("success", false)
        put("errormessage", message)
        code?.let { put("errorcode", it) }
    }.toString()
}
