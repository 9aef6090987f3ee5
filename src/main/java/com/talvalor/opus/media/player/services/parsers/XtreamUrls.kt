package com.talvalor.opus.media.player.services.parsers

import java.io.ByteArrayOutputStream
import java.net.URI

object XtreamUrls {
    fun playerApiUrl(
        base: String,
        username: String,
        password: String,
        action: String? = null,
        additionalQueryItems: List<Pair<String, String>> = emptyList()
    ): String {
        // Query order is fixed: username and password first, then action if given, then the extra
        // items in their list order.
        val queryItems = mutableListOf("username" to username, "password" to password)
        if (action != null) queryItems.add("action" to action)
        queryItems.addAll(additionalQueryItems)
        return endpointUrl(base, "player_api.php", queryItems)
    }

    fun xmltvUrl(base: String, username: String, password: String): String {
        return endpointUrl(base, "xmltv.php", listOf("username" to username, "password" to password))
    }

    fun endpointUrl(base: String, endpoint: String, queryItems: List<Pair<String, String>>): String {
        val normalizedBase = if (base.startsWith("http")) base else "http://$base"
        val uri = parseUri(normalizedBase)
        val scheme = uri?.scheme
        val host = uri?.host

        // Reached when URI.create throws or the parsed URI has no scheme or host.
        if (uri == null || scheme == null || host == null) {
            return fallbackUrl(normalizedBase, endpoint, queryItems)
        }

        val port = if (uri.port == -1) defaultPort(scheme) else uri.port
        // rawPath keeps percent escapes, so an encoded path segment reaches the output unchanged.
        val path = normalizedBasePath(uri.rawPath.orEmpty(), port)
        val endpointPath = appendPathComponent(path, endpoint)
        val query = queryItems.joinToString("&") { (name, value) ->
            "${encodeQuery(name)}=${encodeQuery(value)}"
        }

        return "$scheme://$host:$port$endpointPath?$query"
    }

    /**
     * Names and values go in without encoding, and only one trailing slash is removed from base.
     */
    fun fallbackUrl(base: String, endpoint: String, queryItems: List<Pair<String, String>>): String {
        val cleanBase = base.removeSuffix("/")
        val query = queryItems.mapIndexed { index, (name, value) ->
            "${if (index == 0) "?" else "&"}$name=$value"
        }.joinToString("")
        return "$cleanBase/$endpoint$query"
    }

    fun parse(rawValue: String, fallback: ParsedXtreamUrl): ParsedXtreamUrl {
        val normalizedValue = if (rawValue.startsWith("http")) rawValue else "http://$rawValue"
        val uri = parseUri(normalizedValue)
        val scheme = uri?.scheme
        val host = uri?.host

        if (uri == null || scheme == null || host == null) {
            return fallback
        }

        val port = if (uri.port == -1) defaultPort(scheme) else uri.port
        // The decoded path is used both for the base path and for the playlist credential lookup.
        val path = uri.path.orEmpty()
        val query = parseQuery(uri.rawQuery)
        val (username, password) = resolveCredentials(query, path)

        // The returned base always carries an explicit port, like the URLs endpointUrl builds.
        return ParsedXtreamUrl(
            "$scheme://$host:$port${normalizedBasePath(path, port)}",
            username ?: fallback.username,
            password ?: fallback.password
        )
    }

    // Looks for credentials in the query, then in a nested "query" parameter, then in a /playlist/<user>/<pass> path.
    private fun resolveCredentials(query: Map<String, String>, decodedPath: String): Pair<String?, String?> {
        var username = query["username"]
        var password = query["password"]

        // The nested "query" value was already decoded by parseQuery and is split again as its own
        // query string.
        if (username == null || password == null) {
            val nested = query["query"]?.let(::parseQuery).orEmpty()
            username = username ?: nested["username"]
            password = password ?: nested["password"]
        }

        if (username == null || password == null) {
            val playlistCredentials = playlistPathCredentials(decodedPath)
            username = username ?: playlistCredentials?.first
            password = password ?: playlistCredentials?.second
        }

        return username to password
    }

    fun normalizedBasePath(rawPath: String, port: Int?): String {
        if (rawPath.isEmpty()) return ""

        // For "/iptv/player_api.php" the result is "/iptv"; matching is case-insensitive and cuts
        // at the first occurrence.
        var path = rawPath.substringBeforeIgnoreCase("/player_api.php")
        path = path.substringBeforeIgnoreCase("/xmltv.php")

        path = when {
            // Everything from the first "/playlist/" on is dropped, so "/a/playlist/u/p" becomes
            // "/a".
            path.contains("/playlist/", ignoreCase = true) -> path.substringBeforeIgnoreCase("/playlist/")
            path.endsWith("/playlist", ignoreCase = true) -> path.dropLast("/playlist".length)
            else -> path
        }

        // With port 8080, "/:8080" becomes "" and "/:8080/x" becomes "/x".
        path = removingLegacyPortPathArtifact(path, port)
        if (path.isEmpty()) return ""

        if (!path.startsWith("/")) path = "/$path"
        // Trailing slashes are trimmed repeatedly: "/a//" becomes "/a"; a lone "/" is kept here
        // and mapped to "" below.
        while (path.length > 1 && path.endsWith("/")) {
            path = path.dropLast(1)
        }
        return if (path == "/") "" else path
    }

    fun appendPathComponent(path: String, component: String): String {
        return when {
            // An empty base path yields "/player_api.php"; "/a" yields "/a/player_api.php".
            path.isEmpty() -> "/$component"
            path.endsWith("/") -> "$path$component"
            else -> "$path/$component"
        }
    }

    fun parseQuery(rawQuery: String?): Map<String, String> {
        if (rawQuery.isNullOrEmpty()) return emptyMap()
        val result = HashMap<String, String>()
        rawQuery.split('&').forEach { pair ->
            if (pair.isEmpty()) return@forEach
            val name = percentDecode(pair.substringBefore('='))
            // A pair without '=' maps its name to an empty string; only the first '=' splits, so
            // "a=b=c" gives a to "b=c".
            val value = if (pair.contains('=')) percentDecode(pair.substringAfter('=')) else ""
            // For a repeated name the first value wins: "a=1&a=2" keeps a to "1".
            result.putIfAbsent(name, value)
        }
        return result
    }

    fun encodeQuery(value: String): String {
        return buildString {
            // Works per UTF-8 byte; bytes of non-ASCII characters are negative, so their chars
            // fall outside the unreserved ranges and are escaped, e.g. "é" becomes "%C3%A9" and a
            // space "%20".
            for (byte in value.toByteArray(Charsets.UTF_8)) {
                val char = byte.toInt().toChar()
                if (char.isUnreserved()) {
                    append(char)
                } else {
                    append('%')
                    append(byte.toUByte().toString(16).padStart(2, '0').uppercase())
                }
            }
        }
    }

    // Returns the input unchanged if it contains a malformed percent sequence.
    fun percentDecode(value: String): String {
        // With no '%' the input is returned as is, without a copy.
        if ('%' !in value) return value

        val output = ByteArrayOutputStream(value.length)
        var index = 0
        while (index < value.length) {
            val char = value[index]
            if (char == '%') {
                // Takes up to two characters after '%'; a trailing "%4" gives only one and the
                // whole input is returned undecoded.
                val hex = value.substring(index + 1, minOf(index + 3, value.length))
                val decoded = hex.takeIf { it.length == 2 }?.toIntOrNull(16) ?: return value
                output.write(decoded)
                index += 3
                continue
            }

            // Plain characters are written as UTF-8 bytes so they join decoded escape bytes in one
            // stream, decoded once at the end: "caf%C3%A9" gives "café".
            output.write(char.toString().toByteArray(Charsets.UTF_8))
            index++
        }

        return output.toString(Charsets.UTF_8.name())
    }

    // Strips a "/:<port>" path segment left behind by malformed server addresses.
    private fun removingLegacyPortPathArtifact(path: String, port: Int?): String {
        val port = port ?: return path
        val legacyPortPath = "/:$port"
        return when {
            path == legacyPortPath -> ""
            path.startsWith("$legacyPortPath/") -> path.substring(legacyPortPath.length)
            else -> path
        }
    }

    private fun playlistPathCredentials(decodedPath: String): Pair<String, String>? {
        val components = decodedPath.split('/').filter { it.isNotEmpty() }
        val playlistIndex = components.indexOfFirst { it.equals("playlist", ignoreCase = true) }
        // Two components must follow "playlist": "/playlist/u/p" gives u and p, "/playlist/u"
        // gives null.
        if (playlistIndex == -1 || components.size <= playlistIndex + 2) return null

        // The path arrives decoded already, so a second decode would change a literal "%41".
        return components[playlistIndex + 1] to components[playlistIndex + 2]
    }

    private fun parseUri(value: String): URI? {
        return try {
            URI.create(value)
        } catch (_: IllegalArgumentException) {
            null
        }
    }

    private fun defaultPort(scheme: String): Int {
        // Any scheme other than https, case-insensitively, maps to 80.
        return if (scheme.equals("https", ignoreCase = true)) 443 else 80
    }

    private fun String.substringBeforeIgnoreCase(delimiter: String): String {
        val index = indexOf(delimiter, ignoreCase = true)
        return if (index == -1) this else substring(0, index)
    }

    /**
     * Only these ASCII characters pass through encodeQuery unescaped.
     */
    private fun Char.isUnreserved(): Boolean {
        return this in 'A'..'Z' ||
            this in 'a'..'z' ||
            this in '0'..'9' ||
            this == '-' ||
            this == '.' ||
            this == '_' ||
            this == '~'
    }
}
