package pele.text

/**
 * Each thread keeps its own state; outside withIcons the resolver is null, so iconMarkup gives
 * empty markup.
 */
private val state = ThreadLocal.withInitial { IconState(null, HashMap()) }

/** Run [run] with [icons] active; resolved markup is cached across the whole run. */
fun <T> withIcons(icons: IconResolver?, run: () -> T): T {
    val outer = state.get()
    // The outer state is saved and put back in finally, so nested runs neither share nor leak
    // their caches, even on exceptions.
    state.set(IconState(icons, HashMap()))
    try {
        return run()
    } finally {
        state.set(outer)
    }
}

/** The art markup for [name], or the empty string when unresolved. */
fun iconMarkup(name: String): String {
    val s = state.get()
    if (s.resolver == null) return ""
    var markup = s.found[name]
    if (markup == null) {
        // Unresolved names are cached as empty markup too.
        markup = s.resolver(name) ?: ""
        s.found[name] = markup
    }
    return markup
}
