/*
 * Holds frame state: an object flag, pointer, key list, ranges by key, and mutable key, from and
 * index.
 */
package pele.diagrams.usecase

/**
 * The object property needs backticks because object is a Kotlin keyword.
 */
internal class Frame(
    val `object`: Boolean,
    val pointer: String,
    val keys: MutableList<String>,
    val ranges: MutableMap<String, IntArray>,
    var key: String,
    var from: Int,
    var index: Int,
)
