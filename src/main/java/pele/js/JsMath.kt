package pele.js

import java.math.BigDecimal
import java.math.BigInteger
import java.math.MathContext
import java.math.RoundingMode
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.sqrt
import kotlin.math.truncate

/** Applies the ECMAScript `Math.round` algorithm (floor(x + 0.5), keeping -0). */
fun jsRound(x: Double): Double {
    // At or above 2^52 every double is already integral, and adding 0.5 could round wrongly.
    if (x.isNaN() || x.isInfinite() || x == 0.0 || abs(x) >= 4503599627370496.0) return x
    // These branches keep the sign of zero that floor(x + 0.5) would lose for -0.5 <= x < 0.
    if (x > 0 && x < 0.5) return 0.0
    if (x >= -0.5 && x < 0) return -0.0
    // Implement the ECMAScript Math.round algorithm explicitly
    return floor(x + 0.5)
}

@JvmName("jsRoundOf")
fun Double.jsRound(): Double = jsRound(this)

/**
 * ECMAScript `Number.prototype.toFixed(digits)`: the fixed-point decimal
 * expansion of the exact binary value, rounded half away from zero.
 */
fun Double.toFixed(digits: Int): String {
    if (this.isNaN()) return "NaN"
    if (abs(this) >= 1e21) return jsStr(this)
    if (this == 0.0) return if (digits <= 0) "0" else "0." + "0".repeat(digits)
    // The exact binary value is rounded, so 1.005 gives "1.00" because it is stored just below
    // 1.005.
    val d = BigDecimal(abs(this)).setScale(digits, RoundingMode.HALF_UP)
    val sign = if (this < 0) "-" else ""
    return sign + d.toPlainString()
}

/**
 * ECMAScript `Number.prototype.toPrecision(precision)`: significant-digit
 * formatting with the spec's fixed/exponential selection rule (`e < -6 ||
 * e >= precision` switches to exponential).
 */
fun Double.toPrecision(precision: Int): String {
    if (this.isNaN()) return "NaN"
    if (this.isInfinite()) return if (this > 0) "Infinity" else "-Infinity"
    if (this == 0.0) return if (precision == 1) "0" else "0." + "0".repeat(precision - 1)
    val sign = if (this < 0) "-" else ""
    // HALF_UP on the exact expansion can carry into a new digit: 9.99 at precision 2 becomes 10,
    // raising e.
    val d = BigDecimal(abs(this)).round(MathContext(precision, RoundingMode.HALF_UP))
    // e is the decimal exponent of the leading digit: 0.0123 rounded to 3 digits has precision 3,
    // scale 4, so e = -2.
    val e = d.precision() - d.scale() - 1
    // The unscaled value may hold fewer than precision digits after rounding, so it is padded to
    // length.
    val digitsStr = d.unscaledValue().toString().padEnd(precision, '0').substring(0, precision)
    return if (e < -6 || e >= precision) {
        val mantissa = if (precision == 1) digitsStr else digitsStr[0] + "." + digitsStr.substring(1)
        sign + mantissa + "e" + (if (e >= 0) "+" else "-") + abs(e)
    } else {
        when {
            e == precision - 1 -> sign + digitsStr
            e >= 0 -> sign + digitsStr.substring(0, e + 1) + "." + digitsStr.substring(e + 1)
            else -> sign + "0." + "0".repeat(-(e + 1)) + digitsStr
        }
    }
}

private val HAS_SHORTEST_TO_STRING = Runtime.version().feature() >= 19

/** ECMAScript `Number::toString` positional formatting from (k digits, exponent n). */
private fun formatJsDigits(sign: String, digits: String, n: Int): String {
    val k = digits.length
    return sign + when {
        // When the digits fit entirely left of the point and n < 22, zeros pad the integer: digits
        // "5", n = 21 gives 5 followed by twenty zeros.
        k <= n && n < 22 -> digits + "0".repeat(n - k)
        1 <= n && n < 22 -> digits.substring(0, n) + "." + digits.substring(n)
        -5 <= n && n < 1 -> "0." + "0".repeat(-n) + digits
        else -> {
            // The exponent is one less than n: digits "123", n = -6 gives "1.23e-7".
            val e = n - 1
            val mantissa = if (k == 1) digits else digits[0] + "." + digits.substring(1)
            mantissa + "e" + (if (e >= 0) "+" else "-") + abs(e)
        }
    }
}

/**
 * Formats a double the way JavaScript's `Number.prototype.toString` does:
 * shortest round-trip digits, plain digits for integral values below 2^53,
 * and ECMAScript's positional/exponential format decision instead of the
 * JVM's ("1.2345E7" → "12345000").
 */
fun jsStr(x: Double): String {
    if (x.isNaN()) return "NaN"
    if (x == 0.0) return "0" // covers -0.0 too
    if (x == Double.POSITIVE_INFINITY) return "Infinity"
    if (x == Double.NEGATIVE_INFINITY) return "-Infinity"
    val ax = abs(x)
    // Integral magnitudes below 2^53 print as plain integers, so 1e15 gives
    // "1000000000000000" instead of exponent form.
    if (ax < 9007199254740992.0 && x == truncate(x)) return x.toLong().toString()
    // Only normal magnitudes take this path; subnormals go to the fallback even on newer JDKs.
    if (HAS_SHORTEST_TO_STRING && ax >= 2.2250738585072014E-308) {
        val s = ax.toString() // shortest round-trip on JDK ≥ 19
        val e = s.indexOf('E')
        if (e >= 0) {
            // The JVM writes one digit before the point, so s[0] is the lead digit and
            // s.substring(2, e) the fraction; "1.0E22" gives digits "1".
            val frac = s.substring(2, e)
            val digits = if (frac == "0") s.substring(0, 1) else s[0] + frac
            // The JVM exponent counts from the first digit and n counts digits left of the point,
            // hence +1: "1.2345E7" gives n = 8 and prints "12345000".
            return formatJsDigits(if (x < 0) "-" else "", digits, s.substring(e + 1).toInt() + 1)
        }
        // Without an 'E' the JVM plain form already matches JS for 1e-3 <= |x| < 1e7.
        return if (x < 0) "-$s" else s
    }
    return jsStrFallback(x) // subnormals and pre-19 JDKs
}

@JvmName("jsStrOf")
fun Double.jsStr(): String = jsStr(this)

/**
 * Pre-19 core behind [jsStr]: the smallest precision whose rounding of x's
 * exact decimal expansion converts back to x yields the shortest digits.
 */
@Suppress("NestedBlockDepth")
internal fun jsStrFallback(x: Double): String {
    if (x.isNaN()) return "NaN"
    if (x == 0.0) return "0"
    if (x == Double.POSITIVE_INFINITY) return "Infinity"
    if (x == Double.NEGATIVE_INFINITY) return "-Infinity"
    val ax = abs(x)
    if (ax < 9007199254740992.0 && x == truncate(x)) return x.toLong().toString()
    val exact = BigDecimal(ax)
    var digits = ""
    var n = 0
    // 17 significant digits always round-trip a double, so the loop always sets digits before it
    // ends.
    for (p in 1..17) {
        val r = exact.round(MathContext(p, RoundingMode.HALF_EVEN))
        // Rounding that converts back to a different double is skipped until a precision rounds
        // exactly back to ax.
        if (r.toDouble() != ax) continue
        val stripped = r.stripTrailingZeros()
        digits = stripped.unscaledValue().toString()
        // n is the digit count left of the decimal point: 0.00125 is unscaled 125, scale 5, so n =
        // -2.
        n = digits.length - stripped.scale()
        break
    }
    return formatJsDigits(if (x < 0) "-" else "", digits, n)
}

/** ECMAScript `Number::toString` for an already-integral number, which is an [Int]. */
fun jsStr(x: Int): String = x.toString()

/**
 * ECMAScript StringNumericLiteral → Number. Unlike Kotlin's `toDoubleOrNull`,
 * only JavaScript's own literal grammar is accepted: `Number(" 0x1A ")` = 26,
 * `Number(".5")` = 0.5, `Number("0b101")` = 5 and `Number("Infinity")` =
 * Infinity. Leading zeros never make a decimal look legacy-octal ("0o17" is
 * octal 15); a blank string yields 0 and trailing garbage yields NaN.
 */
fun jsNumber(raw: String): Double {
    val s = raw.jsTrim()
    if (s.isEmpty()) return 0.0
    when (s) {
        "Infinity", "+Infinity" -> return Double.POSITIVE_INFINITY
        "-Infinity" -> return Double.NEGATIVE_INFINITY
    }
    // Radix literals take no sign, so "-0x1A" falls through and fails the decimal pattern as NaN.
    if (RE_RADIX.matches(s)) {
        val radix = when (s[1].lowercaseChar()) {
            'x' -> 16
            'o' -> 8
            else -> 2
        }
        // BigInteger keeps long literals exact until the final conversion to double.
        return s.substring(2).toBigInteger(radix).toDouble()
    }
    if (!RE_DECIMAL.matches(s)) return Double.NaN // covers underscores, hex-float suffixes, 0x-with-sign, …
    return s.toDouble() // the grammar was already matched exactly, nothing Kotlin-extra left to accept
}

// ECMA StrUnsignedDecimalLiteral with an optional sign (toDouble() alone would
// also accept the f/d suffixes and hex floats, which would diverge from JS)
private val RE_DECIMAL = Regex("^[+-]?(?:[0-9]+\\.?[0-9]*|\\.[0-9]+)(?:[eE][+-]?[0-9]+)?$")
private val RE_RADIX = Regex("^0[xX][0-9a-fA-F]+$|^0[oO][0-7]+$|^0[bB][01]+$")

/** ECMAScript ToNumber over the supported value model (the `+x` unary operator). */
fun jsNumber(value: Any?): Double = when (value) {
    null -> 0.0
    is Double -> value
    is Number -> value.toDouble()
    is Boolean -> if (value) 1.0 else 0.0
    is String -> jsNumber(value)
    else -> Double.NaN
}

/** ECMAScript `parseFloat`: longest valid StrDecimalLiteral prefix (cf. [jsParseInt]). */
fun jsParseFloat(raw: String): Double {
    val m = RE_PARSE_FLOAT.find(raw) ?: return Double.NaN
    val num = m.groupValues[1]
    return when (num) {
        "+Infinity", "Infinity" -> Double.POSITIVE_INFINITY
        "-Infinity" -> Double.NEGATIVE_INFINITY
        else -> num.toDouble()
    }
}

@JvmName("jsParseFloatOf")
fun String.jsParseFloat(): Double = jsParseFloat(this)

/** ECMAScript `parseInt`: leading whitespace, sign, radix detection from the "0x"/"0X" prefix, longest digit prefix; NaN if none. */
fun jsParseInt(raw: String, radix: Int = 0): Double {
    var s = raw.jsTrimStart()
    var sign = 1.0
    if (s.startsWith("-")) {
        sign = -1.0; s = s.substring(1)
    } else if (s.startsWith("+")) {
        s = s.substring(1)
    }
    var r = radix
    var stripPrefix = true
    if (r != 0) {
        // An explicit radix outside 2..36 yields NaN, while 0 means auto-detect.
        if (r < 2 || r > 36) return Double.NaN
        if (r != 16) stripPrefix = false
    } else {
        r = 10
    }
    if (stripPrefix && (s.startsWith("0x") || s.startsWith("0X"))) {
        s = s.substring(2)
        r = 16
    }
    var end = 0
    // Character.digit also accepts non-ASCII digits, so the code check keeps only ASCII.
    while (end < s.length && Character.digit(s[end], r) != -1 && s[end].code < 128) end++
    if (end == 0) return Double.NaN
    val digits = s.substring(0, end)
    // BigDecimal keeps long decimal strings exact before the single rounding to double.
    val value = if (r == 10) BigDecimal(digits).toDouble() else BigInteger(digits, r).toDouble()
    return sign * value
}

// ECMA StrDecimalLiteral prefixed by optional whitespace/line terminators
private val RE_PARSE_FLOAT = Regex(
    "^[\\u0009-\\u000D\\u0020\\u00A0\\u1680\\u2000-\\u200A\\u2028\\u2029\\u202F\\u205F\\u3000\\uFEFF]*" +
            "([-+]?(?:Infinity|[0-9]+(?:\\.[0-9]*)?(?:[eE][-+]?[0-9]+)?|\\.[0-9]+(?:[eE][-+]?[0-9]+)?))",
)

/** ECMAScript ToInt32. */
fun toInt32(x: Double): Int {
    if (x.isNaN() || x.isInfinite()) return 0
    val t = truncate(x)
    if (abs(t) < 2147483648.0) return t.toInt()
    // Values beyond the Int range wrap modulo 2^32: 4294967297.0 gives 1, and 2147483648.0 gives
    // Int.MIN_VALUE.
    val m = t % 4294967296.0
    return (if (m < 0) m + 4294967296.0 else m).toLong().toInt()
}

/** ECMAScript ToUint32 (as a non-negative double). */
fun toUint32(x: Double): Double = (toInt32(x).toLong() and 0xFFFFFFFFL).toDouble()

fun toUint32(x: Int): Double = (x.toLong() and 0xFFFFFFFFL).toDouble()

@JvmName("toUint32Of")
fun Int.toUint32(): Double = toUint32(this)

/**
 * Int multiplication wraps modulo 2^32, matching the 32-bit result of Math.imul.
 */
fun jsImul(a: Int, b: Int): Int = a * b

fun isInteger(x: Double): Boolean = x.isFinite() && x == floor(x)


/** JavaScript `Math.max` (varargs); NaN-propagating, ±0-aware. */
fun jsMax(vararg values: Double): Double = values.fold(Double.NEGATIVE_INFINITY) { a, b -> jsMax(a, b) }
/**
 * Math.max returns NaN if either operand is NaN and ranks +0 above -0.
 */
fun jsMax(a: Double, b: Double): Double = Math.max(a, b)

/** JavaScript `Math.min` (varargs); NaN-propagating, ±0-aware. */
fun jsMin(vararg values: Double): Double = values.fold(Double.POSITIVE_INFINITY) { a, b -> jsMin(a, b) }
fun jsMin(a: Double, b: Double): Double = Math.min(a, b)

fun truthy(n: Double): Boolean = n != 0.0 && !n.isNaN() // only ±0 and NaN are falsy numbers

@JvmName("truthyOf")
fun Double.truthy(): Boolean = truthy(this)

/**
 * Overflow- and underflow-safe `Math.hypot`: every operand scaled by the
 * largest magnitude, so hypot(1e200, 1e200) gives 1.414e200 where the naive
 * sqrt of the direct sum of squares is Infinity, and 1e-200 no longer flushes
 * to 0. Infinity anywhere wins over NaN; an empty call is +0, a single
 * operand gives its absolute value.
 */
fun jsHypot(vararg values: Double): Double {
    var max = 0.0
    var nan = false
    val abs = DoubleArray(values.size)
    for (i in values.indices) {
        val v = abs(values[i])
        if (v.isNaN()) nan = true else if (v > max) max = v
        abs[i] = v
    }
    // Infinity is checked before NaN so hypot(Infinity, NaN) gives Infinity.
    if (max == Double.POSITIVE_INFINITY) return Double.POSITIVE_INFINITY
    if (nan) return Double.NaN
    if (max == 0.0) return 0.0
    // Kahan-compensated: a plain sum loses a summand too small to move the
    // running total at all
    var sum = 0.0
    var compensation = 0.0
    for (v in abs) {
        // Each operand divided by max lies in [0, 1], so squares cannot overflow.
        val n = v / max
        val summand = n * n - compensation
        val preliminary = sum + summand
        // The compensation collects the part of the summand lost in the rounding of this addition.
        compensation = preliminary - sum - summand
        sum = preliminary
    }
    return sqrt(sum) * max
}

/** Three-way comparison sign of a subtraction, the JS relational-operator idiom. */
fun cmp(d: Double): Int = if (d > 0) 1 else if (d < 0) -1 else 0

/** JS logical OR for numbers (-0 is falsy). */
inline infix fun Double.jsOr(b: () -> Double): Double = if (this != 0.0 && !this.isNaN()) this else b()

/** JavaScript truthiness over the supported value model. */
fun isTruthy(v: Any?): Boolean = when (v) {
    null -> false
    is Boolean -> v
    is Double -> truthy(v)
    is Number -> truthy(v.toDouble())
    is String -> v.isNotEmpty()
    else -> true
}

@JvmName("isTruthyOf")
fun Any?.isTruthy(): Boolean = isTruthy(this)

/** ECMAScript ToString over the supported value model; lists join like arrays. */
fun jsString(value: Any?): String = when (value) {
    null -> "null"
    is String -> value
    is Double -> jsStr(value)
    is Float -> jsStr(value.toDouble())
    is Number -> jsStr(value.toDouble())
    is Boolean -> value.toString()
    is List<*> -> value.joinToString(",") { if (it == null) "" else jsString(it) }
    is Map<*, *> -> "[object Object]"
    else -> value.toString()
}

@JvmName("jsStringOf")
fun Any?.jsString(): String = jsString(this)
