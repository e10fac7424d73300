package pele.js

/** A regex match. [value] is the full match (group 0); capture groups start at 1, as in JS. */
class JsMatch(val index: Int, val input: String, val groups: List<String?>) {
    /**
     * Group 0 is assumed non-null; an empty groups list or null first group throws here.
     */
    val value: String get() = groups[0]!!
    val end: Int get() = index + value.length
    /**
     * Out-of-range group numbers give null instead of throwing.
     */
    operator fun get(i: Int): String? = groups.getOrNull(i)
    val size: Int get() = groups.size
}
