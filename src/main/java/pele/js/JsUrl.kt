/*
 * Turns an absolute http or https string into its canonical href: whatwgHref trims the input,
 * checks the scheme, splits the authority into userinfo, host and port, and cuts the rest into
 * path, query and fragment. Hosts go through parseHost, which sends bracketed text to parseIpv6
 * and everything else through percent-decoding, domainToAscii (which uses the Punycode encoder and
 * decoder) and, when the last label looks numeric, parseIpv4. Each component is then
 * percent-encoded with its own set predicate. No function keeps state between calls.
 * jsDecodeURIComponent stands apart and reads %XX runs as strict UTF-8.
 */
package pele.js

import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.text.Normalizer

/**
 * WHATWG URL parsing for absolute http(s) inputs: UTS#46/Punycode host mapping, IPv4/IPv6 host
 * parsing, and special-scheme serialization with per-component percent-encoding. [whatwgHref]
 * returns the canonical `href`, or null for an invalid input or any scheme other than http(s).
 */

// WHATWG URL C0 / fragment/query/path/userinfo percent-encode sets.
private const val FORBIDDEN_HOST = "\u0000\t\n\r #/:<>?@[\\]^|"

/**
 * Code ≤ 0x20 covers every C0 control plus space; this is used only to trim the two ends of the
 * raw input.
 */
private fun isC0OrSpace(c: Char) = c.code <= 0x20
/**
 * Also true above 0x7E, so DEL and every non-ASCII code point are encoded by every set built on
 * this one.
 */
private fun inC0(cp: Int) = cp < 0x20 || cp > 0x7E
/**
 * Adds space, double quote, '<', '>' and backtick.
 */
private fun inFragment(cp: Int) = inC0(cp) || cp == 32 || cp == 34 || cp == 60 || cp == 62 || cp == 96
/**
 * Adds space, double quote, '#', '<' and '>'; a '#' here would otherwise start a fragment.
 */
private fun inQuery(cp: Int) = inC0(cp) || cp == 32 || cp == 34 || cp == 35 || cp == 60 || cp == 62
/**
 * The query set for http and https also encodes the apostrophe.
 */
private fun inSpecialQuery(cp: Int) = inQuery(cp) || cp == 39
/**
 * Builds on the query set and adds '?', '^', backtick, '{' and '}'.
 */
private fun inPath(cp: Int) =
    inQuery(cp) || cp == 63 || cp == 94 || cp == 96 || cp == 123 || cp == 125
/**
 * Builds on the path set and adds '/', ':', ';', '=', '@', '[', '\', ']' and '|'.
 */
private fun inUserinfo(cp: Int) =
    inPath(cp) || cp == 47 || cp == 58 || cp == 59 || cp == 61 || cp == 64 || cp == 91 || cp == 92 ||
        cp == 93 || cp == 124

/** UTF-8 percent-encode every code point matching [set] (unpaired surrogates read as U+FFFD). */
private fun percentEncode(s: String, set: (Int) -> Boolean): String {
    val sb = StringBuilder(s.length)
    var i = 0
    while (i < s.length) {
        var cp = s.codePointAt(i)
        val len = Character.charCount(cp)
        // codePointAt returns a lone surrogate as its own value; len was taken first, so the loop
        // still advances one char while U+FFFD is what gets written.
        if (cp in 0xD800..0xDFFF) cp = 0xFFFD
        if (!set(cp)) {
            sb.appendCodePoint(cp)
        } else {
            // Bytes are signed, so the masks strip sign extension: é gives bytes C3 A9 and is
            // written as "%C3%A9" with uppercase hex.
            for (b in String(Character.toChars(cp)).toByteArray(Charsets.UTF_8)) {
                sb.append('%').append("0123456789ABCDEF"[(b.toInt() shr 4) and 0xF])
                    .append("0123456789ABCDEF"[b.toInt() and 0xF])
            }
        }
        i += len
    }
    return sb.toString()
}

// ---- UTS#46 (nontransitional) + Punycode ----

private fun digit(d: Int) = if (d < 26) 'a' + d else '0' + (d - 26)

/**
 * RFC 3492 encoding of one label. For "ü" the delta is (0xFC − 0x80) × 1 = 124, which is written
 * as the digits 19, 3 and 0, giving "tda".
 */
private fun punycode(label: String): String {
    val input = label.codePoints().toArray()
    val out = StringBuilder()
    // Basic (ASCII) code points are copied first, in their original order.
    for (c in input) if (c < 0x80) out.append(c.toChar())
    val b = out.length
    var h = b
    // The '-' delimiter is written only when at least one basic code point exists.
    if (b > 0) out.append('-')
    var n = 0x80
    var delta = 0L
    var bias = 72
    val len = input.size
    while (h < len) {
        var m = Int.MAX_VALUE
        // Finds the smallest code point not yet handled that is at least n.
        for (c in input) if (c >= n && c < m) m = c
        // Skipping from n to m costs (m − n) steps for each of the h + 1 insertion positions.
        delta += (m - n).toLong() * (h + 1); n = m
        for (c in input) {
            if (c < n) delta++
            if (c == n) {
                var q = delta
                var k = 36
                while (true) {
                    // The threshold t is clamped to 1..26 from the current bias.
                    val t = if (k <= bias) 1 else if (k >= bias + 26) 26 else k - bias
                    if (q < t) break
                    out.append(digit((t + (q - t) % (36 - t)).toInt()))
                    q = (q - t) / (36 - t); k += 36
                }
                out.append(digit(q.toInt()))
                // The first adaptation after the basic code points uses the damped form.
                bias = adapt(delta, h + 1, h == b)
                delta = 0; h++
            }
        }
        delta++; n++
    }
    return out.toString()
}

/**
 * RFC 3492 bias adaptation. A first delta is divided by 700 and later deltas by 2, then scaled by
 * the number of points so far.
 */
private fun adapt(d0: Long, numPoints: Int, first: Boolean): Int {
    var d = if (first) d0 / 700 else d0 / 2
    d += d / numPoints
    var k = 0
    while (d > 455) { d /= 35; k += 36 }
    return (k + 36 * d / (d + 38)).toInt()
}

private fun isIgnored(cp: Int) = cp == 0x00AD || cp == 0x034F || cp == 0x200B || cp == 0x2060 ||
    cp == 0xFEFF || cp in 0x180B..0x180F || cp in 0xFE00..0xFE0F || cp in 0x1BCA0..0x1BCA3 ||
    cp in 0xE0100..0xE01EF

/** True for a disallowed scalar: control, line/paragraph separator, unassigned (Cn), private-use
 *  (Co), surrogate or format (combining marks are allowed). */
private fun isDisallowed(cp: Int): Boolean {
    // Decides by general category alone. domainToAscii applies this only to non-ASCII mapped text,
    // but to every code point of a decoded xn-- label.
    val type = Character.getType(cp)
    return type == Character.CONTROL.toInt() || type == Character.LINE_SEPARATOR.toInt() ||
        type == Character.PARAGRAPH_SEPARATOR.toInt() || type == Character.UNASSIGNED.toInt() ||
        type == Character.PRIVATE_USE.toInt() || type == Character.SURROGATE.toInt() ||
        type == Character.FORMAT.toInt()
}

/**
 * Covers categories Mn, Mc and Me; domainToAscii rejects a label that begins with one.
 */
private fun isMark(cp: Int): Boolean {
    val type = Character.getType(cp)
    return type == Character.NON_SPACING_MARK.toInt() || type == Character.COMBINING_SPACING_MARK.toInt() ||
        type == Character.ENCLOSING_MARK.toInt()
}

/** Punycode decode (RFC 3492, overflow-checked); null on any malformation/overflow. */
private fun punycodeDecode(input: String): String? {
    val out = ArrayList<Int>()
    // Everything before the last '-' is the basic part. A leading '-' (b == 0) is not skipped, and
    // because it is not a digit, the decode returns null.
    val b = input.lastIndexOf('-')
    if (b > 0) for (k in 0 until b) {
        if (input[k].code >= 0x80) return null
        out.add(input[k].code)
    }
    var n = 0x80
    var i = 0L
    var bias = 72
    // With no delimiter, the whole input is digits.
    var pos = if (b > 0) b + 1 else 0
    while (pos < input.length) {
        val oldi = i
        var w = 1L
        var k = 36
        // Reads one variable-length integer; running out of input partway through is a
        // malformation.
        while (true) {
            if (pos >= input.length) return null
            val c = input[pos++]
            val d = when (c) {
                in 'a'..'z' -> c - 'a'
                in 'A'..'Z' -> c - 'A'
                in '0'..'9' -> c - '0' + 26
                else -> return null
            }
            i += d * w
            // Caps i at Int.MAX_VALUE so that later toInt conversions cannot wrap.
            if (i > Int.MAX_VALUE) return null
            val t = if (k <= bias) 1 else if (k >= bias + 26) 26 else k - bias
            if (d < t) break
            w *= (36 - t)
            if (w > Int.MAX_VALUE) return null
            k += 36
        }
        // An insertion can land at any of out.size + 1 positions.
        val len = out.size + 1
        // Inlines adapt, with oldi == 0 playing the role of "first". Decoding "tda" gives i = 19 +
        // 3·35 = 124 and then bias 0.
        var delta = if (oldi == 0L) (i - oldi) / 700 else (i - oldi) / 2
        delta += delta / len
        var kk = 0
        while (delta > 455) { delta /= 35; kk += 36 }
        bias = (kk + 36 * delta / (delta + 38)).toInt()
        // i / len advances the code point and i % len picks the slot, so for "tda" n becomes 0x80
        // + 124 = 0xFC ('ü') at position 0.
        n += (i / len).toInt()
        if (n > 0x10FFFF) return null
        i %= len
        out.add(i.toInt(), n)
        i++
    }
    val sb = StringBuilder()
    for (o in out) sb.appendCodePoint(o)
    return sb.toString()
}

/** UTS#46 ToASCII of a whole domain; null if any label fails. */
private fun domainToAscii(domain: String): String? {
    // Taken before any mapping; only an input with non-ASCII characters gets its xn-- labels
    // decoded and checked below.
    val asciiOnly = domain.all { it.code < 0x80 }
    val kept = StringBuilder()
    var i = 0
    while (i < domain.length) {
        val cp = domain.codePointAt(i)
        if (!isIgnored(cp)) kept.appendCodePoint(cp)
        i += Character.charCount(cp)
    }
    // NFKC folds compatibility forms such as fullwidth letters to their plain forms.
    var d = Normalizer.normalize(kept, Normalizer.Form.NFKC)
    // The ideographic, fullwidth and halfwidth ideographic full stops all become '.' before the
    // split into labels.
    d = d.replace('\u3002', '.').replace('\uFF0E', '.').replace('\uFF61', '.')
    // Lowercasing is applied to the text between ß characters, with each ß put back between the
    // pieces.
    d = d.jsSplit("\u00DF").joinToString("\u00DF") { it.lowercase() }
    // Normalizes to NFC again after lowercasing.
    d = Normalizer.normalize(d, Normalizer.Form.NFC)
    if (d.codePoints().anyMatch { it >= 0x80 && isDisallowed(it) }) return null
    // Empty labels survive the split, so a trailing dot in "a.b." is kept in the output.
    val labels = d.split(".")
    val result = ArrayList<String>(labels.size)
    for (label in labels) {
        if (label.isNotEmpty() && isMark(label.codePointAt(0))) return null
        if (!asciiOnly && label.startsWith("xn--")) {
            if (label.any { it.code >= 0x80 }) return null
            val decoded = punycodeDecode(label.substring(4)) ?: return null
            // A valid xn-- label must decode to something that contains at least one non-ASCII
            // code point.
            if (decoded.isEmpty() || decoded.all { it.code < 0x80 }) return null
            if (isMark(decoded.codePointAt(0)) || decoded.codePoints().anyMatch { isDisallowed(it) }) return null
            if (decoded != Normalizer.normalize(decoded, Normalizer.Form.NFC)) return null
            if (decoded != decoded.lowercase()) return null
        }
        // An ASCII label is kept as is; any other label is encoded, so "ü" becomes "xn--tda".
        result.add(if (label.all { it.code < 0x80 }) label else "xn--" + punycode(label))
    }
    val out = result.joinToString(".")
    // The result is empty when every character was ignored, as with a lone soft hyphen.
    return out.ifEmpty { null }
}

// ---- the WHATWG URL parser ----

/** ParseIPv4Number; null on failure, else the value (≤ 2^40 so callers can range-check). */
private fun parseIpv4Number(s: String): Long? {
    if (s.isEmpty()) return null
    var input = s
    var radix = 10
    when {
        // A "0x" or "0X" prefix means hex; "0x" alone leaves an empty string and yields 0.
        input.length >= 2 && (input.startsWith("0x") || input.startsWith("0X")) -> { input = input.substring(2); radix = 16 }
        // A leading zero means octal, so "010" is 8.
        input.length >= 2 && input.startsWith("0") -> { input = input.substring(1); radix = 8 }
    }
    if (input.isEmpty()) return 0L
    // Character.digit also accepts non-ASCII digits, so the code-point test keeps only ASCII ones.
    for (c in input) if (Character.digit(c, radix) < 0 || c.code >= 0x80) return null
    // Clamp to 2^40: still fails every range check, but always fits in a Long.
    return BigInteger(input, radix).min(BigInteger.valueOf(1L shl 40)).toLong()
}

private fun endsInNumber(host: String): Boolean {
    val parts = host.split(".").toMutableList()
    // A single trailing empty label is dropped unless it is the only part.
    if (parts.last().isEmpty()) { if (parts.size == 1) return false; parts.removeAt(parts.size - 1) }
    val last = parts.last()
    // An all-decimal last label counts as numeric, and so does anything parseIpv4Number accepts,
    // such as "0x1f". A host like "example.1" is therefore sent to parseIpv4, which rejects it.
    if (last.isNotEmpty() && last.all { it in '0'..'9' }) return true
    return parseIpv4Number(last) != null
}

private fun parseIpv4(host: String): String? {
    val parts = host.split(".").toMutableList()
    // One trailing dot is allowed, as in "1.2.3.4.".
    if (parts.last().isEmpty() && parts.size > 1) parts.removeAt(parts.size - 1)
    if (parts.size > 4) return null
    val numbers = ArrayList<Long>()
    for (p in parts) {
        val n = parseIpv4Number(p) ?: return null
        numbers.add(n)
    }
    // Every part except the last must fit in one byte.
    for (i in 0 until numbers.size - 1) if (numbers[i] > 255) return null
    var limit = 1L
    // The last part fills the bytes the others leave, so its limit is 256^(5 - parts); with two
    // parts that is 256^3, so 1.65536 gives 1.1.0.0.
    for (i in 0 until 5 - numbers.size) limit *= 256
    if (numbers.last() >= limit) return null
    var ipv4 = numbers.last()
    for (i in 0 until numbers.size - 1) {
        var f = 1L
        // Part i fills byte 3 − i from the top, so "0x7f.1" gives 127·256^3 + 1, which is
        // 127.0.0.1.
        for (k in 0 until 3 - i) f *= 256
        ipv4 += numbers[i] * f
    }
    // Writes the bytes high to low in decimal.
    return (0..3).reversed().joinToString(".") { ((ipv4 shr (8 * it)) and 0xFF).toString() }
}

private fun parseIpv6(input: String): String? {
    val address = IntArray(8)
    var pieceIndex = 0
    var compress = -1
    var p = 0
    val n = input.length
    // Returns null past the end, which stands for end of input.
    fun at(i: Int) = if (i < n) input[i] else null
    val first0 = at(0)
    // A leading ':' must be part of "::". The compression point is then piece 1, after the empty
    // first piece.
    if (first0 != null && first0 == ':') {
        if (at(1) == null || at(1)!! != ':') return null
        p += 2; pieceIndex++; compress = pieceIndex
    }
    while (at(p) != null) {
        // A ninth piece is too many.
        if (pieceIndex == 8) return null
        if (at(p) == ':') {
            // Only one "::" is allowed.
            if (compress != -1) return null
            p++; pieceIndex++; compress = pieceIndex
            continue
        }
        var value = 0
        var length = 0
        // Reads up to four ASCII hex digits.
        while (length < 4 && at(p) != null && Character.digit(at(p)!!, 16) >= 0 && at(p)!!.code < 0x80) {
            value = value * 16 + Character.digit(at(p)!!, 16); p++; length++
        }
        // A '.' turns the current piece into the start of a dotted IPv4 tail, so the digits just
        // read are reread as decimal.
        if (at(p) == '.') {
            if (length == 0) return null
            p -= length
            // The IPv4 tail needs the last two pieces.
            if (pieceIndex > 6) return null
            var numbersSeen = 0
            while (at(p) != null) {
                var ipv4Piece = -1
                if (numbersSeen > 0) {
                    if (at(p) == '.' && numbersSeen < 4) p++ else return null
                }
                if (at(p) == null) return null
                val c0 = at(p)!!
                if (c0 !in '0'..'9') return null
                while (at(p) != null && at(p)!! in '0'..'9') {
                    val number = at(p)!! - '0'
                    // A number that starts with 0 may not continue, so "01" is rejected.
                    if (ipv4Piece == -1) ipv4Piece = number
                    else if (ipv4Piece == 0) return null
                    else ipv4Piece = ipv4Piece * 10 + number
                    if (ipv4Piece > 255) return null
                    p++
                }
                // Two dotted numbers make one 16-bit piece, hence the advance after the 2nd and
                // 4th numbers.
                address[pieceIndex] = address[pieceIndex] * 256 + ipv4Piece
                numbersSeen++
                if (numbersSeen == 2 || numbersSeen == 4) pieceIndex++
            }
            if (numbersSeen != 4) return null
            break
        } else if (at(p) == ':') {
            // A ':' after a piece must be followed by another piece.
            p++
            if (at(p) == null) return null
        } else if (at(p) != null) return null
        address[pieceIndex] = value
        pieceIndex++
    }
    // Shifts the pieces written after the compression point to the end. For "1::2", address
    // [1,2,0,…] becomes [1,0,0,0,0,0,0,2].
    if (compress != -1) {
        var swaps = pieceIndex - compress
        pieceIndex = 7
        while (pieceIndex != 0 && swaps > 0) {
            val t = address[pieceIndex]; address[pieceIndex] = address[compress + swaps - 1]
            address[compress + swaps - 1] = t; pieceIndex--; swaps--
        }
    } else if (pieceIndex != 8) return null
    // compress = the LONGEST zero run (ties → first), len ≥ 2 to compress; -1 if none
    var bestStart = -1; var bestLen = 1
    var i = 0
    while (i < 8) {
        if (address[i] == 0) {
            var j = i; while (j < 8 && address[j] == 0) j++
            if (j - i > bestLen) { bestStart = i; bestLen = j - i }
            i = j
        } else i++
    }
    val sb = StringBuilder("[")
    var ignore0 = false
    for (k in 0 until 8) {
        if (ignore0 && address[k] == 0) continue
        ignore0 = false
        // The preceding piece already wrote its ':', so only index 0 needs "::". [1,0,0,0,0,0,0,2]
        // serializes as "[1::2]".
        if (bestStart == k) { sb.append(if (k == 0) "::" else ":"); ignore0 = true; continue }
        // Lowercase hex without leading zeros.
        sb.append(Integer.toHexString(address[k]))
        if (k != 7) sb.append(':')
    }
    return sb.append(']').toString()
}

/**
 * Also forbids all C0 controls, '%' and DEL in a domain.
 */
private fun isForbiddenDomain(c: Char) =
    FORBIDDEN_HOST.indexOf(c) >= 0 || c.code <= 0x1F || c == '%' || c.code == 0x7F

private fun parseHost(input: String): String? {
    if (input.startsWith("[")) {
        if (!input.endsWith("]")) return null
        return parseIpv6(input.substring(1, input.length - 1))
    }
    // Any '%' left undecoded stays in the string and is caught by the forbidden check.
    val decoded = String(percentDecodeBytes(input), Charsets.UTF_8) // lossy: malformed → U+FFFD
    val ascii = domainToAscii(decoded) ?: return null
    // Checked after decoding and mapping, so "a%2Fb" decodes to "a/b" and is rejected.
    if (ascii.any { isForbiddenDomain(it) }) return null
    // A host whose last label is numeric must parse as IPv4 in full, or the whole host fails.
    return if (endsInNumber(ascii)) parseIpv4(ascii) else ascii
}

/** Percent-decode [s] as UTF-8 bytes; a '%' not followed by two hex digits is kept as is. */
private fun percentDecodeBytes(s: String): ByteArray {
    val bytes = s.toByteArray(Charsets.UTF_8)
    val out = ByteArrayOutputStream(bytes.size)
    var i = 0
    while (i < bytes.size) {
        val b = bytes[i]
        // The test needs i + 2 < size, so a '%' without two following bytes, like a trailing
        // "%4", is kept as is.
        if (b.toInt() == '%'.code && i + 2 < bytes.size) {
            val h = Character.digit(bytes[i + 1].toInt().toChar(), 16)
            val l = Character.digit(bytes[i + 2].toInt().toChar(), 16)
            // Non-ASCII bytes are negative, so the sign tests keep only ASCII hex digits. For
            // example, "%41" becomes byte 0x41.
            if (h >= 0 && l >= 0 && bytes[i + 1] >= 0 && bytes[i + 2] >= 0) {
                out.write((h shl 4) or l); i += 3; continue
            }
        }
        out.write(b.toInt()); i++
    }
    return out.toByteArray()
}

/**
 * The dot may also appear encoded as "%2e", in either case.
 */
private fun isSingleDot(s: String) = s == "." || s.equals("%2e", ignoreCase = true)
private fun isDoubleDot(s: String) =
    s == ".." || s.equals(".%2e", ignoreCase = true) || s.equals("%2e.", ignoreCase = true) ||
        s.equals("%2e%2e", ignoreCase = true)

/** The WHATWG URL href of an absolute http(s) [raw], or null if it is invalid or uses any other
 *  scheme. */
fun whatwgHref(raw: String): String? {
    // 1. strip leading/trailing C0 control + space; the rest lose tab/LF/CR anywhere
    var start = 0; var end = raw.length
    // Trims C0 controls and spaces from both ends only; interior tabs, LFs and CRs are removed on
    // the next line.
    while (start < end && isC0OrSpace(raw[start])) start++
    while (end > start && isC0OrSpace(raw[end - 1])) end--
    val input = raw.substring(start, end).filter { it != '\t' && it != '\n' && it != '\r' }
    // 2. scheme: letter + [ALPHA digit + -.]* then ':'
    val colon = input.indexOf(':')
    // Catches both a missing ':' and a leading ':', so "example.com" without a scheme is rejected.
    if (colon <= 0) return null // no scheme or an empty one
    val scheme = input.substring(0, colon)
    // isLetterOrDigit accepts non-ASCII letters, so the code < 0x80 tests are needed.
    if (!scheme[0].isLetter() || scheme[0].code >= 0x80 ||
        !scheme.all { it.code < 0x80 && (it.isLetterOrDigit() || it == '+' || it == '-' || it == '.') }) return null
    val protocol = scheme.lowercase()
    if (protocol != "http" && protocol != "https") return null // only http and https are accepted
    // 3. authority: everything after "scheme:"; skip any leading run of '/' or '\' (special)
    var p = colon + 1
    // Any number of slashes or backslashes is skipped, so "http:example.com" and
    // "http:\\example.com" both reach the host.
    while (p < input.length && (input[p] == '/' || input[p] == '\\')) p++
    var authEnd = p
    // The authority runs to the first '/', '\', '?' or '#'.
    while (authEnd < input.length && "/\\?#".indexOf(input[authEnd]) < 0) authEnd++
    var authority = input.substring(p, authEnd)
    var username = String()
    var password = String()
    // The last '@' splits userinfo from host, so "a@b@c" gives host "c" and username "a%40b".
    val at = authority.lastIndexOf('@')
    if (at != -1) {
        val credentials = authority.substring(0, at)
        authority = authority.substring(at + 1)
        // The first ':' splits username from password; later colons stay in the password as "%3A".
        val sep = credentials.indexOf(':')
        username = percentEncode(if (sep == -1) credentials else credentials.substring(0, sep), ::inUserinfo)
        password = if (sep == -1) String() else percentEncode(credentials.substring(sep + 1), ::inUserinfo)
        if (authority.isEmpty()) return null          // userinfo without a host → invalid
    }
    // 4. host:port split (a ':' inside [..] is IPv6-internal, not the port separator)
    var hostPart = authority; var port = String()
    // run is inline, so the return null inside it returns from whatwgHref.
    run {
        var bracket = false; var portAt = -1
        for (i in authority.indices) {
            if (authority[i] == '[') bracket = true
            if (authority[i] == ']') bracket = false
            // Tracks brackets so that the colons of "[::1]:8080" are not taken as the port
            // separator.
            if (authority[i] == ':' && !bracket) { portAt = i; break }
        }
        if (portAt != -1) { hostPart = authority.substring(0, portAt); port = authority.substring(portAt + 1)
            if (!port.all { it in '0'..'9' }) return null } // an empty port is allowed
    }
    if (hostPart.isEmpty()) return null               // a host is required for http/https
    val host = parseHost(hostPart) ?: return null
    // port → decimal, elided when it matches the scheme default (80/443)
    var hrefPort = String()
    if (port.isNotEmpty()) {
        // Leading zeros are stripped, so "0080" becomes "80", which equals the http default and is
        // dropped.
        val stripped = port.trimStart('0').ifEmpty { "0" }
        // The length test runs first so toInt cannot overflow on a long digit string.
        if (stripped.length > 5 || stripped.toInt() > 65535) return null
        val default = if (protocol == "http") 80 else 443
        if (stripped.toInt() != default) hrefPort = ":" + stripped
    }
    // 5. path / query / fragment (raw, post-host); special: '\' is a path separator
    var rest = input.substring(authEnd); var fragment: String? = null; var query: String? = null
    // The fragment is cut first, so a '?' after '#' stays in the fragment.
    val hash = rest.indexOf('#'); if (hash != -1) { fragment = rest.substring(hash + 1); rest = rest.substring(0, hash) }
    val q = rest.indexOf('?'); if (q != -1) { query = rest.substring(q + 1); rest = rest.substring(0, q) }
    // dot-segments: '/' and '\' both separate path segments
    val segments = ArrayList<String>()
    if (rest.isNotEmpty()) {
        // After the query and fragment are removed, rest is empty or starts with a separator,
        // which substring(1) drops.
        val parts = rest.substring(1).split('/', '\\')
        for ((i, part) in parts.withIndex()) {
            val last = i == parts.size - 1
            // ".." pops one segment and, if it is last, leaves a trailing slash: "/a/b/.." gives
            // segments [a, ""], which is "/a/".
            if (isDoubleDot(part)) { if (segments.isNotEmpty()) segments.removeAt(segments.size - 1); if (last) segments.add(String()) }
            else if (isSingleDot(part)) { if (last) segments.add(String()) }
            else segments.add(percentEncode(part, ::inPath))
        }
    }
    // An empty path serializes as "/".
    val path = "/" + segments.joinToString("/")
    // 6. serialize
    return protocol + "://" + (if (username.isNotEmpty() || password.isNotEmpty())
        username + (if (password.isNotEmpty()) ":" + password else "") + "@" else "") +
        host + hrefPort + path +
        (if (query != null) "?" + percentEncode(query, ::inSpecialQuery) else "") +
        (if (fragment != null) "#" + percentEncode(fragment, ::inFragment) else "")
}

/**
 * JS `decodeURIComponent`: every `%XX` run is read as UTF-8, reserved characters included. Bad hex,
 * a cut-off sequence, invalid UTF-8 or an encoded surrogate throws [IllegalArgumentException] (the
 * JS URIError).
 */
fun jsDecodeURIComponent(s: String): String {
    // With no '%', the input is returned unchanged.
    if (s.indexOf('%') < 0) return s
    val sb = StringBuilder(s.length)
    var i = 0
    val n = s.length
    // The byte of the "%XX" at k, or a URIError.
    fun byteAt(k: Int): Int {
        // Requires both hex characters to exist, so a trailing "%4" throws.
        if (k + 2 >= n || s[k] != '%') throw IllegalArgumentException("URI malformed")
        val h = Character.digit(s[k + 1], 16)
        val l = Character.digit(s[k + 2], 16)
        // Character.digit accepts non-ASCII digits, so the code-point tests keep only ASCII hex.
        if (h < 0 || l < 0 || s[k + 1].code >= 0x80 || s[k + 2].code >= 0x80) throw IllegalArgumentException("URI malformed")
        return (h shl 4) or l
    }
    while (i < n) {
        val c = s[i]
        if (c != '%') {
            sb.append(c); i++
            continue
        }
        val b = byteAt(i)
        i += 3
        if (b < 0x80) {
            sb.append(b.toChar())
            continue
        }
        // The lead byte gives the sequence length; a bare continuation byte or anything from 0xF8
        // up throws.
        val count = when {
            b and 0xE0 == 0xC0 -> 2
            b and 0xF0 == 0xE0 -> 3
            b and 0xF8 == 0xF0 -> 4
            else -> throw IllegalArgumentException("URI malformed")
        }
        // Keeps the lead byte's payload bits: 0x1F, 0x0F or 0x07 for 2, 3 or 4 bytes.
        var cp = b and (0xFF shr (count + 1))
        for (k in 1 until count) {
            if (i >= n) throw IllegalArgumentException("URI malformed")
            val next = byteAt(i)
            // Each following byte must be a continuation byte (10xxxxxx). "%C3%A9" gives (0x03 shl
            // 6) or 0x29, which is 0xE9 ('é').
            if (next and 0xC0 != 0x80) throw IllegalArgumentException("URI malformed")
            cp = (cp shl 6) or (next and 0x3F)
            i += 3
        }
        // The smallest code point each length may encode; "%C0%80" decodes to 0 < 0x80 and throws.
        val least = when (count) { 2 -> 0x80; 3 -> 0x800; else -> 0x10000 }
        // Overlong forms, encoded surrogates and code points past U+10FFFF are not UTF-8.
        if (cp < least || cp > 0x10FFFF || cp in 0xD800..0xDFFF) throw IllegalArgumentException("URI malformed")
        // appendCodePoint writes a surrogate pair for code points above U+FFFF.
        sb.appendCodePoint(cp)
    }
    return sb.toString()
}
