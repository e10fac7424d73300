/*
 * Turns a d3-style format spec into a number-formatting closure. The spec is parsed once, and each
 * call formats the absolute value by type, may trim trailing zeros, groups integer digits, then
 * prepends sign and optional '$'.
 */
package pele.diagrams.treemap

import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode

import pele.js.JsMatch
import pele.js.JsRegExp
import pele.js.jsNumber
import pele.js.jsRound
import pele.js.jsSlice
import pele.js.jsStr
import pele.js.jsReplace
import pele.js.toFixed
import pele.js.toPrecision

private val RE_SPEC: JsRegExp = JsRegExp("^(?:.?[<>=^])?([-+( ])?(\\$)?0?\\d*(,)?(?:\\.(\\d+))?(~)?([a-zA-Z%])?$")
private val RE_ZEROS: JsRegExp = JsRegExp("\\.?0+$")

/** THOUSANDS GROUP: splits a digit string into groups of three separated by ','. */
private fun group(digits: String): String {
    var out = ""
    var i = digits.length
    while (i > 0) {
        // Takes three digits at a time from the right: "1234567" gives "567", then "234,567", then
        // "1,234,567".
        out = jsSlice(digits, maxOf(0, i - 3), i) + (if (out.isNotEmpty()) ",$out" else "")
        i -= 3
    }
    return out
}

/** TO EXPONENTIAL: JS-style e+/- exponent formatting with the given digit count. */
private fun toExponential(value: Double, digits: Int): String {
    if (value.isNaN()) return "NaN"
    if (value.isInfinite()) return "Infinity"
    if (value == 0.0) return (if (digits > 0) "0." + "0".repeat(digits) else "0") + "e+0"
    // Rounds the exact binary value to digits+1 significant digits; 1234.5 with digits 2 gives
    // unscaled 123, scale -1, so e = 3-(-1)-1 = 3 and "1.23e+3".
    val rounded = BigDecimal(value).round(MathContext(digits + 1, RoundingMode.HALF_UP))
    val e = rounded.precision() - rounded.scale() - 1
    var s = rounded.unscaledValue().toString().padEnd(digits + 1, '0').substring(0, digits + 1)
    val mantissa = if (digits > 0) s[0].toString() + "." + s.substring(1) else s
    return mantissa + "e" + (if (e >= 0) "+" else "-") + Math.abs(e)
}

/**
 * Builds a `(number) => string` formatter for a d3-style format spec
 * (e.g. "," and "$0,0"); an unparsable spec falls back to ",".
 */
public fun formatter(spec: String): (Double) -> String {
    // "$0,0" is rewritten to "$,", and an unmatched spec falls back to ",".
    val m = RE_SPEC.exec(if (spec == "$0,0") "$," else spec) ?: RE_SPEC.exec(",")!!
    val plus = m.get(1) == "+"
    val comma = m.get(3) != null
    val precision: Double? = m.get(4)?.let { minOf(jsNumber(it), 20.0) }
    val type = m.get(6) ?: ""
    return { value ->
        var suffix = ""
        val a = Math.abs(value)
        var body = when (type) {
            "%" -> {
                suffix = "%"
                (a * 100).toFixed(precision?.toInt() ?: 6)
            }
            "d" -> jsRound(a).toFixed(0)
            "e" -> toExponential(a, precision?.toInt() ?: 6)
            "f" -> a.toFixed(precision?.toInt() ?: 6)
            else -> jsStr(jsNumber(a.toPrecision(maxOf(1.0, precision ?: 12.0).toInt())))
        }
        // With '~', a fraction loses trailing zeros: "1.500" becomes "1.5", "2.000" becomes "2".
        if (!m.get(5).isNullOrEmpty() && body.contains('.') && !body.contains('e')) body = jsReplace(body, RE_ZEROS, "")
        if (comma && !body.contains('e')) {
            val dot = body.indexOf('.')
            // Only the integer part is grouped; exponent forms are left ungrouped.
            body = if (dot == -1) group(body) else group(jsSlice(body, 0, dot)) + jsSlice(body, dot)
        }
        // The sign comes from the original value because body was built from its absolute value.
        val s1 = if (value < 0) "-" else if (plus) "+" else ""
        s1 + (m.get(2) ?: "") + body + suffix
    }
}
