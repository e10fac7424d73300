package pele.diagrams.sequence

import pele.PeleError
import pele.PeleErrorCode
import pele.PeleErrorInfo
import pele.js.JsRegExp
import pele.js.jsEntries
import pele.js.jsReplace
import pele.js.jsSlice
import pele.js.jsTrim
import pele.js.toCodePointStrings

private val RE_WRAP = JsRegExp("^:?wrap:")
private val RE_NOWRAP = JsRegExp("^:?nowrap:")
private val RE_WRAP_PREFIX = JsRegExp("^:?(?:no)?wrap:")
// Function-form CSS color start.
private val RE_BOX_FUNCTION = JsRegExp("^(?:rgba?|hsla?)\\s*\\(")
private val RE_LINE_TERMINATOR = JsRegExp("[\\r\u2028\u2029]")
// Leading run of word characters.
private val RE_WORD = JsRegExp("^\\w*")

internal val RE_LEADING = JsRegExp("^\\s+", "g")
internal val RE_INDENT = JsRegExp("\\n\\s+", "g")

internal fun fail(message: String): Nothing =
    throw PeleError(message, PeleErrorCode.SEMANTIC, PeleErrorInfo("sequence"))

// Strip a leading :wrap:/:nowrap:/wrap:/nowrap: prefix; wrap is true with :wrap:, false with :nowrap:, and
// null otherwise.
internal fun extractWrap(raw: String): SeqText {
    val text = raw.jsTrim()
    val wrap = when {
        RE_WRAP.test(text) -> true
        RE_NOWRAP.test(text) -> false
        else -> null
    }
    // The prefix is stripped only when a wrap marker was found, so text like "wrapper" keeps its
    // first word.
    return SeqText(if (wrap == null) text else text.jsReplace(RE_WRAP_PREFIX, "").jsTrim(), wrap)
}

// Split a leading box color from the rest of the text: a whole rgb()/hsl() function up to the last ')',
// or else the leading word. Null when a line terminator is in the way.
internal fun splitBox(str: String): Pair<String, String>? {
    val fn = RE_BOX_FUNCTION.exec(str)
    // The last ')' must come after the function start. Otherwise the word path below takes over.
    // For example, "rgb(1, 2, 3) Box" gives ("rgb(1, 2, 3)", " Box").
    if (fn != null && str.lastIndexOf(')') >= fn.value.length) {
        // Only the text after the function start is checked for line terminators here.
        if (RE_LINE_TERMINATOR.test(str.jsSlice(fn.value.length))) return null
        val end = str.lastIndexOf(')')
        return str.jsSlice(0, end + 1) to str.jsSlice(end + 1)
    }
    if (RE_LINE_TERMINATOR.test(str)) return null
    // \w* always matches, possibly empty, so a leading space gives ("", str).
    val word = RE_WORD.exec(str)!!.value
    return word to str.jsSlice(word.length)
}

// JS-style enumerable entries: a string yields index → code point, a map its entries, a list index → item.
@Suppress("UNCHECKED_CAST")
internal fun entries(value: Any?): List<Pair<String, Any?>> = when (value) {
    is String -> value.toCodePointStrings().mapIndexed { i, c -> i.toString() to c }
    is Map<*, *> -> jsEntries(value as Map<String, Any?>)
    is List<*> -> value.mapIndexed { i, v -> i.toString() to v }
    else -> emptyList()
}
