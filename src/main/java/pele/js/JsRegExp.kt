package pele.js

import java.util.regex.Matcher
import java.util.regex.Pattern

/**
 * JavaScript RegExp object with full flag and property support.
 *
 * Delegates pattern compilation to java.util.regex, supporting:
 * - All standard flags: g, i, m, s, u, y
 * - Properties: source, flags, lastIndex, global, ignoreCase, multiline, dotAll,
 *   unicode, sticky
 * - Methods: test(), exec()
 */
class JsRegExp(
    val source: String,
    val flags: String = "",
) {
    val global = flags.contains('g')
    val sticky = flags.contains('y')
    val ignoreCase = flags.contains('i')
    val multiline = flags.contains('m')
    val unicode = flags.contains('u')
    val dotAll = flags.contains('s')

    /** The compiled java pattern. */
    val pattern: Pattern = compile(source, flags)

    /**
     * The search cursor, stored per thread. Keeping the cursor in a [ThreadLocal] means that state is
     * never shared across threads, so a single regex used concurrently can't scramble its own scan
     * position mid-loop.
     */
    private val lastIndexHolder = ThreadLocal.withInitial { intArrayOf(0) }

    /**
     * Case-folding function for these flags, if any. When set, matching runs over a folded copy of the
     * input instead of the input itself. See [subject].
     */
    private val fold: ((Char) -> Char)? = foldFor(flags)
    /**
     * Created only when a fold exists; holds the last input seen on this thread and its folded
     * copy.
     */
    private val folded: ThreadLocal<Pair<String, String>?>? = if (fold == null) null else ThreadLocal()

    /** The case-folded view of [input] used for matching, memoized per input on this thread. */
    private fun subject(input: String): String {
        val f = fold ?: return input
        val hit = folded!!.get()
        // Compares by reference, so an equal but distinct string is folded again rather than
        // reused.
        if (hit != null && hit.first === input) return hit.second
        val upper = foldInput(input, f)
        folded.set(input to upper)
        return upper
    }

    /**
     * A matcher over [input] searching from [start]. Uses a region with transparent, non-anchoring
     * bounds so lookarounds and anchors still see the whole string. When [fold] is active, the matcher
     * is over the folded subject but regions/offsets are in the original input's coordinates.
     */
    private fun matcher(input: String, start: Int): Matcher =
        pattern.matcher(subject(input)).apply {
            // Offsets are applied to the folded subject using input's length, so this relies on
            // the subject being the same length as input.
            region(start, input.length)
            useTransparentBounds(true)
            useAnchoringBounds(false)
        }

    var lastIndex: Int
        get() = lastIndexHolder.get()[0]
        set(value) { lastIndexHolder.get()[0] = value }

    /**
     * `RegExp.prototype.exec`. Starts at and updates [lastIndex] when global or sticky.
     */
    fun exec(input: String): JsMatch? {
        val updates = global || sticky
        val start = if (updates) lastIndex else 0
        // An out-of-range start resets lastIndex to 0 and fails, e.g. lastIndex 5 on "abc".
        if (start < 0 || start > input.length) {
            if (updates) lastIndex = 0
            return null
        }
        val m = matcher(input, start)
        // With sticky, lookingAt anchors the match at the region start, so a match later in the
        // string does not count.
        val found = if (sticky) m.lookingAt() else m.find()
        if (!found) {
            if (updates) lastIndex = 0
            return null
        }
        // An empty match leaves lastIndex where it was, since end equals start.
        if (updates) lastIndex = m.end()
        return toMatch(m, input)
    }

    /** `RegExp.prototype.test`. */
    fun test(input: String): Boolean =
        if (!global && !sticky) {
            // Doesn't touch lastIndex.
            matcher(input, 0).find()
        } else {
            // The global or sticky path goes through exec, so a call here moves or resets
            // lastIndex.
            exec(input) != null
        }

    /**
     * Match searching from [at] (anchored there when sticky), without touching [lastIndex].
     * Works in input coordinates (offsets/indices are relative to [input]).
     */
    fun matchAt(input: String, at: Int): JsMatch? {
        if (at < 0 || at > input.length) return null
        val m = matcher(input, at)
        val found = if (sticky) m.lookingAt() else m.find()
        return if (found) toMatch(m, input) else null
    }

    /**
     * Match that must start exactly at [at], whatever the sticky flag says. Offsets are in input
     * coordinates.
     */
    internal fun matchSticky(input: String, at: Int): JsMatch? {
        if (at < 0 || at > input.length) return null
        val m = matcher(input, at)
        return if (m.lookingAt()) toMatch(m, input) else null
    }

    /** All successive matches from [from] (input coordinates). lastIndex not consulted. */
    internal fun allMatches(input: String, from: Int = 0): List<JsMatch> {
        val out = ArrayList<JsMatch>()
        var at = from
        // Uses <= so an empty match at the very end of input is still found.
        while (at <= input.length) {
            val m = matcher(input, at)
            val found = if (sticky) m.lookingAt() else m.find()
            if (!found) break
            out.add(toMatch(m, input))
            // Advance past this match; step forward on an empty match to avoid looping forever.
            at = if (m.end() == m.start()) advance(input, m.end()) else m.end()
        }
        return out
    }

    /**
     * Literal (non-$-special) replacement, where the replacement string is taken verbatim.
     * Replaces the first match, or all matches when global.
     */
    internal fun replaceLiteral(input: String, replacement: String): String {
        if (!global) {
            val start = if (sticky) lastIndex else 0
            if (start < 0 || start > input.length) {
                if (sticky) lastIndex = 0
                return input
            }
            val m = matcher(input, start)
            val found = if (sticky) m.lookingAt() else m.find()
            if (!found) {
                if (sticky) lastIndex = 0
                return input
            }
            if (sticky) lastIndex = m.end()
            return input.substring(0, m.start()) + replacement + input.substring(m.end())
        }
        // The global branch ignores the incoming lastIndex, always scans from 0, and leaves
        // lastIndex at 0.
        lastIndex = 0
        val m = matcher(input, 0)
        var sb: StringBuilder? = null
        var last = 0
        var at = 0
        while (at <= input.length) {
            // One matcher is reused and only its region is moved, so the transparent and
            // non-anchoring bounds set earlier remain in effect.
            m.region(at, input.length)
            val found = if (sticky) m.lookingAt() else m.find()
            if (!found) break
            // The builder is allocated only on the first match, so when nothing matches the same
            // input instance is returned.
            if (sb == null) sb = StringBuilder(input.length)
            sb.append(input, last, m.start()).append(replacement)
            last = m.end()
            at = if (m.end() == m.start()) advance(input, m.end()) else m.end()
        }
        if (sb == null) return input
        return sb.append(input, last, input.length).toString()
    }

    /** Advance one position from [at] in [input]; a whole surrogate pair in unicode mode. */
    private fun advance(input: String, at: Int): Int {
        // In unicode mode the step skips a whole surrogate pair, so a match never starts between
        // its two halves.
        if (unicode && at + 1 < input.length && input[at].isHighSurrogate() && input[at + 1].isLowSurrogate()) return at + 2
        return at + 1
    }

    /**
     * Flags are printed exactly as given, without sorting or removing duplicates.
     */
    override fun toString(): String = "/$source/$flags"
}
