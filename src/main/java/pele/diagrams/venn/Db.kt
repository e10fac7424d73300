package pele.diagrams.venn

import pele.js.jsSlice
import pele.js.jsTrim

/** Trims, then strips one surrounding double-quote pair if present. */
fun normalizeText(text: String): String {
    var value = jsTrim(text)
    // The length check stops a lone quote character from counting as both the opening and closing
    // quote.
    if (value.length >= 2 && value.startsWith('"') && value.endsWith('"')) {
        // A slice from 1 to -1 drops only the first and last characters, so inner quotes remain.
        value = jsSlice(value, 1, -1)
    }
    return value
}

/** Normalizes and sorts an id list. */
internal fun normalizeIds(ids: List<String>): List<String> =
    ids.map { normalizeText(it) }.sorted()
