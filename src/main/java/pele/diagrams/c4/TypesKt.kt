package pele.diagrams.c4

/**
 * A named macro argument, written `$key="value"`: the key is the name without its `$`, and both
 * parts arrive trimmed. Db's named() routes it by key to a known field or the extra map.
 */
class C4Named(val key: String, val value: String)
