package pele.js

/** Whether a string key is a JS array index ("0".."4294967294" with no leading zeros). */
internal fun isArrayIndex(key: String): Boolean {
    if (key.isEmpty() || key.length > 10) return false
    if (key == "0") return true
    if (key[0] !in '1'..'9') return false
    for (c in key) if (c !in '0'..'9') return false
    // Above 10 digits every key was rejected, so toLong cannot overflow; the cap 4294967295 itself
    // is excluded, matching the largest index "4294967294".
    return key.toLong() < 4294967295L
}

/**
 * JavaScript object key order for [map.keys]: array-index keys first in ascending numeric order,
 * then the rest in insertion order.
 */
internal fun <V : Any> jsKeys(map: Map<String, V>): List<String> {
    val keys = map.keys
    // With no index keys, insertion order already is JS order, so the filter and sort are skipped.
    if (keys.none(::isArrayIndex)) return keys.toList()
    val indexKeys = keys.filter(::isArrayIndex).sortedBy { it.toLong() }
    val otherKeys = keys.filterNot(::isArrayIndex)
    return indexKeys + otherKeys
}

internal fun <V : Any> jsEntries(map: Map<String, V>): List<Pair<String, V>> =
    jsKeys(map).map { it to map.getValue(it) }

/** Rebuild a map in JS key order. */
internal fun <V : Any> jsOrdered(map: Map<String, V>): LinkedHashMap<String, V> {
    // Capacity is twice the size, so the map is not rehashed while it is filled.
    val out = LinkedHashMap<String, V>(map.size * 2)
    for (k in jsKeys(map)) out[k] = map.getValue(k)
    return out
}

/** JSON.parse for the subset the runtime feeds to the host. */
internal fun jsonParse(text: String): Any? = JsonParser(text).parseAll()
