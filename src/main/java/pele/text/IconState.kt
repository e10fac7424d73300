package pele.text

/**
 * Per-render icon state: the resolver and the markup it has produced so far, by icon name.
 * One instance is active for the duration of a render (see [withIcons]).
 */
internal class IconState(val resolver: IconResolver?, val found: MutableMap<String, String>)
