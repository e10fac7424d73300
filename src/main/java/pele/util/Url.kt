/*
 * Cleans user-supplied URLs before they go into rendered markup. sanitizeUrl unwraps the input
 * twice: one copy is percent-decoded on each round and the other keeps its escapes. It judges the
 * scheme on the decoded copy but returns the kept copy, or about:blank. linkUrl and imageUrl test
 * a scheme allowlist on both the raw and the unwrapped form, following the RenderOptions switches
 * and overrides. internalLink and linked build on linkUrl, and linked also appends each emitted
 * link to the caller's list.
 */
package pele.util

import pele.LinkInfo
import pele.RenderOptions
import pele.js.JsRegExp
import pele.js.fromCharCode
import pele.js.jsDecodeURIComponent
import pele.js.jsMatchGlobal
import pele.js.jsNumber
import pele.js.jsReplace
import pele.js.jsTrim
import pele.js.jsTrimStart
import pele.js.toInt32
import pele.js.whatwgHref
import pele.svg.esc
import pele.svg.stripInvalidXml
import pele.text.decodeEntities

private const val BLANK = "about:blank"

private val RE_INVALID_PROTOCOL = JsRegExp("^([^\\w]*)(javascript|data|vbscript)", "im")
private val RE_HTML_ENTITIES = JsRegExp("&#(\\w+)(^\\w|;)?", "g")
private val RE_HTML_CTRL_ENTITY = JsRegExp("&(newline|tab);", "gi")
private val RE_CTRL = JsRegExp(
    "[\\u0000-\\u001F\\u007F-\\u009F\u2000-\u200d\ufeff\\uD800-\\uDFFF\\uFFFE\\uFFFF]",
    "gimu"
)
private val RE_SCHEME = JsRegExp("^.+(:|&colon;)", "gim")
private val RE_WS_ESCAPE = JsRegExp("(\\\\|%5[cC])((%(6[eE]|72|74))|[nrt])", "g")
private val RE_BACKSLASH = JsRegExp("\\\\", "g")

/**
 * If decoding throws on a malformed escape, the string is returned unchanged.
 */
private fun decode(uri: String): String = try {
    jsDecodeURIComponent(uri)
} catch (e: Exception) {
    uri
}

/**
 * A non-numeric capture becomes NaN and then code 0, and only the low 16 bits are kept, so "65601"
 * gives 65601 and 0xFFFF = 65, which is "A".
 */
private fun charFromCode(dec: String): String = fromCharCode(toInt32(jsNumber(dec)) and 0xFFFF)

// Strips control characters, numeric entities and escaped whitespace until nothing
// more matches; gives up with null after 32 rounds.
private fun unwrap(url: String, percent: Boolean): String? {
    // In percent mode the input is decoded once before the first round as well as after each
    // round.
    var out = if (percent) decode(url.jsTrim()) else url.jsTrim()
    var rounds = 0
    do {
        rounds++
        if (rounds > 32) return null
        // RE_CTRL runs a second time because decoded entities can produce new control characters.
        out = out
            .jsReplace(RE_CTRL, "")
            .jsReplace(RE_HTML_ENTITIES) { charFromCode(it[1]!!) }
            .jsReplace(RE_HTML_CTRL_ENTITY, "")
            .jsReplace(RE_CTRL, "")
            .jsReplace(RE_WS_ESCAPE, "")
            .jsTrim()
        if (percent) out = decode(out)
    } while ((out.jsMatchGlobal(RE_CTRL)
            ?: out.jsMatchGlobal(RE_HTML_ENTITIES)
            ?: out.jsMatchGlobal(RE_HTML_CTRL_ENTITY)
            ?: out.jsMatchGlobal(RE_WS_ESCAPE)
            )?.isNotEmpty() == true)
    return out
}

fun sanitizeUrl(url: String): String {
    if (url.isEmpty()) return BLANK
    val decoded = unwrap(url, true)
    val kept = unwrap(url, false)
    if (decoded.isNullOrEmpty() || kept.isNullOrEmpty()) return BLANK
    // Relative paths skip the scheme check and keep their escapes.
    if (decoded[0] == '.' || decoded[0] == '/') return kept

    val scheme = decoded.jsTrimStart().jsMatchGlobal(RE_SCHEME) ?: return kept
    val protocol = scheme[0]!!.lowercase().jsTrim()
    if (RE_INVALID_PROTOCOL.test(protocol)) return BLANK
    val normalized = kept.jsTrimStart().jsReplace(RE_BACKSLASH, "/")
    // A port makes the protocol contain "://", so such input returns here without whatwgHref.
    if (protocol == "mailto:" || protocol.contains("://")) return normalized
    // An http(s) URL that whatwgHref cannot produce an href for falls back to about:blank.
    if (protocol == "http:" || protocol == "https:") return whatwgHref(normalized) ?: BLANK
    return normalized
}

fun safeUrl(url: String): String = sanitizeUrl(decodeEntities(url))

@JvmName("safeUrlOf")
fun String.safeUrl(): String = safeUrl(this)

private val LINK_SCHEMES = listOf("http", "https", "mailto", "tel")
private val IMAGE_SCHEMES = listOf("http", "https")

private val RE_SCHEME_NAME = JsRegExp("^([a-z][a-z0-9+.-]*):", "i")
private val RE_NETWORK_PATH = JsRegExp("^[\\\\/]{2}")
private val RE_TAB_BREAK = JsRegExp("[\\t\\n\\r]", "g")
private val RE_LEADING_CTRL = JsRegExp("^[\\x00-\\x20]+")

// Rejects network-path references and any scheme outside the allowlist.
private fun allowed(url: String, schemes: List<String>): Boolean {
    if (RE_NETWORK_PATH.test(url)) return false
    // Input with no scheme is treated as relative and allowed.
    val m = RE_SCHEME_NAME.exec(url) ?: return true
    return m[1]!!.lowercase() in schemes
}

private fun allow(url: String, schemes: List<String>): String? {
    val mangled = unwrap(url, true) ?: return null
    // Both forms are checked, so a scheme written with entities or percent escapes is judged too,
    // but the original is returned.
    if (!allowed(url, schemes) || !allowed(mangled, schemes)) return null
    return url
}

fun linkUrl(url: String, options: RenderOptions): String? {
    // Only an explicit false disables links, and a custom list replaces the defaults rather than
    // adding to them.
    if (options.links == false) return null
    return allow(url, options.linkSchemes ?: LINK_SCHEMES)
}

fun imageUrl(url: String, options: RenderOptions): String? {
    if (options.images == false) return null
    return allow(url, options.imageSchemes ?: IMAGE_SCHEMES)
}

// The name must be linkable both after sanitizing and in the form a browser would see it.
fun internalLink(name: String, options: RenderOptions): Boolean {
    val url = sanitizeUrl(name)
    if (url != BLANK && linkUrl(url, options) != null) {
        // Tabs, newlines and leading characters up to space are removed to match what the browser
        // reads.
        val seen = stripInvalidXml(name).jsReplace(RE_TAB_BREAK, "").jsReplace(RE_LEADING_CTRL, "")
        return linkUrl(seen, options) != null
    }
    return false
}

fun linked(
    body: String,
    url: String,
    id: String,
    links: MutableList<LinkInfo>,
    options: RenderOptions,
    attrs: String = ""
): String {
    val href = linkUrl(url, options) ?: return body
    links.add(LinkInfo(id, href, false))
    // Only href is escaped; body and attrs are inserted raw, so attrs must begin with a space.
    return "<a href=\"" + esc(href) + "\"" + attrs + relAttr(options) + ">" + body + "</a>"
}

fun relAttr(options: RenderOptions): String {
    // A null rel falls back to noopener, and an empty string leaves out the attribute.
    val rel = options.linkRel ?: "noopener"
    return if (rel.isNotEmpty()) " rel=\"" + esc(rel) + "\"" else ""
}
