package pele.util

/** A key together with a length. */
internal class SplitKey(val key: String, val length: Int)
