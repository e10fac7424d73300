/*
 * Helpers for class ids. splitName cuts a name at '~' into a class name and a generic part.
 * lookupId applies the digit-prefix rule before splitting. The two regexes match leading
 * whitespace and line breaks followed by indentation.
 */
package pele.diagrams.classdiagram

import pele.js.JsRegExp
import pele.js.charCodeAt
import pele.js.jsSlice

private const val DOM_ID_PREFIX = "classId-"

internal fun splitName(id: String): SplitName {
    val open = id.indexOf('~')
    // A missing '~' or one at index 0 leaves the whole id as the name. Otherwise "List~int~" gives
    // "List" and "int", and the unclosed "List~int" gives the same.
    if (open <= 0) return SplitName(id, "")
    val close = id.indexOf('~', open + 1)
    return SplitName(id.jsSlice(0, open), id.jsSlice(open + 1, if (close == -1) id.length else close))
}

internal val RE_LEADING = JsRegExp("^\\s+", "g")

internal val RE_INDENT = JsRegExp("\\n\\s+", "g")

internal fun lookupId(id: String): String {
    // ids starting with a digit are stored with the DOM id prefix
    val first = id.charCodeAt(0)
    // e.g. "1Foo~T~" becomes "classId-1Foo~T~" and then the class name "classId-1Foo".
    val key = if (first in '0'.code..'9'.code) DOM_ID_PREFIX + id else id
    return splitName(key).className
}
