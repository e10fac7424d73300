package pele.text

import pele.MathMarkup
import pele.js.jsStr

private val state = ThreadLocal.withInitial { MathState(null, HashMap()) }

/** Run [run] with [math] active; typeset results are cached across the whole run. */
fun <T> withMath(math: MathResolver?, run: () -> T): T {
    val outer = state.get()
    state.set(MathState(math, HashMap()))
    try {
        return run()
    } finally {
        state.set(outer)
    }
}

/** Whether a math resolver is active. */
fun mathActive(): Boolean = state.get().resolver != null

private fun valid(size: Double): Boolean = !size.isNaN() && !size.isInfinite() && size > 0.0

/** Typeset [tex] at [size] through the active resolver, memoized per render. Null when there is
 *  no active resolver, the resolver gives null, or the dimensions are not finite and positive. */
fun typeset(tex: String, size: Double): MathMarkup? {
    val s = state.get()
    val resolver = s.resolver ?: return null
    // The size comes first, separated by a newline, so one source typeset at two sizes is cached
    // twice.
    val key = jsStr(size) + "\n" + tex
    // containsKey rather than a null check, so a cached null result is reused without asking the
    // resolver again.
    if (s.found.containsKey(key)) return s.found[key]
    val result =
        resolver(tex, size)
            ?.takeIf { valid(it.width) && valid(it.height) }
    // Rejected or null results are cached too, so a failing source is tried only once per run.
    s.found[key] = result
    return result
}

/** Run [run] with the active resolver disabled, restoring it afterwards. */
fun <T> withoutMath(run: () -> T): T {
    val s = state.get()
    if (s.resolver == null) return run()
    val outer = s.resolver
    // The resolver is cleared on the shared state, so typeset gives null inside run while its
    // cache stays intact for afterwards.
    s.resolver = null
    try {
        return run()
    } finally {
        s.resolver = outer
    }
}
