// Stand-in for the Spotify Web API and the Last.fm API: one small HTTP server on 127.0.0.1 (a free port) that
// answers the routes the app calls from the catalog in catalog.json beside this file, which the ACRCloud stand-in
// reads too; every picture is cover.png. Point AppConfig.spotifyApiBase and AppConfig.lastFmApiBase at baseUrl.
package musiccatalog

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder

object Catalog {
    private val data by lazy {
        JSONObject(Catalog::class.java.getResourceAsStream("/musiccatalog/catalog.json")!!.bufferedReader().readText())
    }
    val artists get() = list("artists")
    val albums get() = list("albums")
    val tracks get() = list("tracks")

    fun artist(id: String) = artists.firstOrNull { it.getString("id") == id }
    fun album(id: String) = albums.firstOrNull { it.getString("id") == id }
    fun artistNames(track: JSONObject) = ids(track.getJSONArray("artists")).map { artist(it)!!.getString("name") }

    private fun list(key: String) = data.getJSONArray(key).let { a -> List(a.length()) { a.getJSONObject(it) } }
    fun ids(a: JSONArray) = List(a.length()) { a.getString(it) }
}

class MusicApiServer {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val baseUrl get() = "http://127.0.0.1:${server.address.port}"

    /** Every path and query asked of the server, oldest first. */
    val requests: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    fun start(): MusicApiServer {
        server.createContext("/") { exchange -> exchange.use { answer(it) } }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    private fun answer(exchange: HttpExchange) {
        // Answers without checking any Authorization header, while Spotify's Web API rejects
        // requests lacking a bearer token with 401.
        requests += exchange.requestURI.toString()
        val path = exchange.requestURI.path.trimEnd('/').split('/').drop(1)
        val query = (exchange.requestURI.rawQuery ?: "").split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        if (path.firstOrNull() == "img") {
            // Every artist and album picture is the same plain placeholder square.
            val png = javaClass.getResourceAsStream("cover.png")!!.readBytes()
            exchange.responseHeaders.add("Content-Type", "image/png")
            exchange.sendResponseHeaders(200, png.size.toLong())
            exchange.responseBody.write(png)
            return
        }
        val body: JSONObject? = when {
            // api_key is not checked, while Last.fm refuses calls without a valid api_key.
            path == listOf("2.0") && query["method"] == "artist.getInfo" -> lastFmArtist(query["artist"] ?: "")
            path.size == 3 && path[0] == "v1" && path[1] == "tracks" ->
                Catalog.tracks.firstOrNull { it.getString("id") == path[2] }?.let { track(it) }
            // The type parameter is ignored and only tracks come back, and limit is not capped,
            // unlike Spotify, which requires type and allows at most 50.
            path == listOf("v1", "search") -> search(query["query"] ?: query["q"] ?: "", query["limit"]?.toIntOrNull() ?: 20)
            path.size == 3 && path[0] == "v1" && path[1] == "artists" -> Catalog.artist(path[2])?.let { artist(it) }
            // Every catalog track by the artist is listed, whereas Spotify returns at most ten top
            // tracks.
            path.size == 4 && path[0] == "v1" && path[1] == "artists" && path[3] == "top-tracks" ->
                Catalog.artist(path[2])?.let { a -> JSONObject().put("tracks", JSONArray(Catalog.tracks
                    .filter { a.getString("id") in Catalog.ids(it.getJSONArray("artists")) }.map { track(it) })) }
            path.size == 3 && path[0] == "v1" && path[1] == "albums" -> Catalog.album(path[2])?.let { album(it, true) }
            else -> null
        }
        val bytes = (body ?: JSONObject().put("error", JSONObject().put("status", 404).put("message", "Non existing id")))
            .toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(if (body == null) 404 else 200, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    /** isrc:CODE finds that recording; other text finds the tracks whose artists and name hold every word. */
    private fun search(text: String, limit: Int): JSONObject {
        val found = Catalog.tracks.filter { t ->
            if (text.startsWith("isrc:")) t.getString("isrc") == text.removePrefix("isrc:")
            else { val words = (Catalog.artistNames(t) + t.getString("name")).joinToString(" ").lowercase()
                text.lowercase().split(' ', '-').filter { it.isNotBlank() }.all { it in words } }
        }.take(limit)
        return JSONObject().put("tracks", JSONObject().put("items", JSONArray(found.map { track(it) })))
    }

    private fun images(path: String) = JSONArray().put(JSONObject().put("url", baseUrl + path).put("height", 640).put("width", 640))

    private fun artistRefs(ids: List<String>) =
        JSONArray(ids.map { id -> JSONObject().put("id", id).put("name", Catalog.artist(id)!!.getString("name")) })

    private fun artist(a: JSONObject) =
        JSONObject().put("id", a.getString("id")).put("name", a.getString("name")).put("images", images(a.getString("image")))

    private fun simpleTrack(t: JSONObject) = JSONObject().put("id", t.getString("id")).put("name", t.getString("name"))
        .put("artists", artistRefs(Catalog.ids(t.getJSONArray("artists"))))
        .put("preview_url", if (t.isNull("preview_url")) JSONObject.NULL else baseUrl + t.getString("preview_url"))

    private fun track(t: JSONObject) = simpleTrack(t)
        .put("album", album(Catalog.album(t.getString("album"))!!, false))
        .put("external_ids", JSONObject().put("isrc", t.getString("isrc")))

    private fun album(a: JSONObject, withTracks: Boolean): JSONObject {
        val json = JSONObject().put("id", a.getString("id")).put("name", a.getString("name"))
            .put("album_type", a.getString("album_type")).put("release_date", a.getString("release_date"))
            .put("images", images(a.getString("image"))).put("artists", artistRefs(listOf(a.getString("artist"))))
        if (withTracks) json.put("tracks", JSONObject().put("items", JSONArray(Catalog.tracks
            .filter { it.getString("album") == a.getString("id") }.map { simpleTrack(it) })))
        return json
    }

    /** Last.fm's artist.getInfo: the artist and its bio, or an error body for a name it doesn't know. */
    private fun lastFmArtist(name: String): JSONObject {
        val a = Catalog.artists.firstOrNull { it.getString("name").equals(name, ignoreCase = true) }
            ?: return JSONObject().put("error", 6).put("message", "The artist you supplied could not be found")
        return JSONObject().put("artist", JSONObject().put("name", a.getString("name"))
            .put("bio", JSONObject().put("summary", a.getString("bio")).put("content", a.getString("bio"))))
    }
}
