package pele.text

import pele.js.JsRegExp
import pele.js.fromCodePoint
import pele.js.jsNumber
import pele.js.jsParseInt
import pele.js.jsReplace
import pele.js.jsSplit

private const val NAMED = "amp:38,lt:60,gt:62,quot:34,apos:39,nbsp:160,shy:173,iexcl:161,cent:162,pound:163,curren:164,yen:165,sect:167,copy:169,laquo:171,not:172,reg:174,deg:176,plusmn:177,sup2:178,sup3:179,micro:181,para:182,middot:183,sup1:185,raquo:187,frac14:188,frac12:189,frac34:190,iquest:191,times:215,divide:247,ndash:8211,mdash:8212,lsquo:8216,rsquo:8217,sbquo:8218,ldquo:8220,rdquo:8221,bdquo:8222,dagger:8224,Dagger:8225,bull:8226,hellip:8230,permil:8240,prime:8242,Prime:8243,lsaquo:8249,rsaquo:8250,euro:8364,trade:8482,larr:8592,uarr:8593,rarr:8594,darr:8595,harr:8596,lArr:8656,uArr:8657,rArr:8658,dArr:8659,hArr:8660,forall:8704,part:8706,exist:8707,empty:8709,nabla:8711,isin:8712,notin:8713,ni:8715,prod:8719,sum:8721,minus:8722,radic:8730,infin:8734,and:8743,or:8744,cap:8745,cup:8746,int:8747,there4:8756,sim:8764,cong:8773,asymp:8776,ne:8800,equiv:8801,le:8804,ge:8805,sub:8834,sup:8835,sube:8838,supe:8839,oplus:8853,otimes:8855,perp:8869,sdot:8901,loz:9674,spades:9824,clubs:9827,hearts:9829,diams:9830,check:10003,cross:10007,AMP:38,LT:60,GT:62,QUOT:34,lsqb:91,rsqb:93,lcub:123,rcub:125,verbar:124,VerticalLine:124,midast:42,DiacriticalGrave:96,Hat:94,UnderBar:95,equals:61,colon:58,semi:59,num:35,percnt:37,lpar:40,rpar:41,lbrack:91,rbrack:93,lbrace:123,rbrace:125,vert:124,sol:47,bsol:92,quest:63,excl:33,ast:42,plus:43,comma:44,period:46,dollar:36,commat:64,grave:96,hat:94,lowbar:95,tilde:126,Alpha:913,Beta:914,Gamma:915,Delta:916,Epsilon:917,Zeta:918,Eta:919,Theta:920,Iota:921,Kappa:922,Lambda:923,Mu:924,Nu:925,Xi:926,Omicron:927,Pi:928,Rho:929,Sigma:931,Tau:932,Upsilon:933,Phi:934,Chi:935,Psi:936,Omega:937,alpha:945,beta:946,gamma:947,delta:948,epsilon:949,zeta:950,eta:951,theta:952,iota:953,kappa:954,lambda:955,mu:956,nu:957,xi:958,omicron:959,pi:960,rho:961,sigmaf:962,sigma:963,tau:964,upsilon:965,phi:966,chi:967,psi:968,omega:969"

/**
 * Named HTML entities we decode, parsed once, lazily, from the `name:codepoint` table above.
 */
private val named: Map<String, String> by lazy {
    val map = HashMap<String, String>()
    for (pair in NAMED.jsSplit(",")) {
        val at = pair.indexOf(':')
        val key = pair.substring(0, at)
        // Each entry holds exactly one colon, so the key is the text before it and the code point
        // the text after it; a duplicate name keeps the later entry.
        map[key] = fromCodePoint(intArrayOf(jsNumber(pair.substring(at + 1)).toInt()))
    }
    map
}

/**
 * Case-sensitive: "AMP" and "amp" are separate entries, and a name missing from the table gives
 * null.
 */
private fun lookup(name: String): String? = named[name]

/** The code point as text if it is decodable, otherwise [fallback] (the raw reference). */
private fun codePoint(n: Double, fallback: String): String =
    if (n > 0.0 && n <= 0x10FFFF && (n < 0xD800 || n > 0xDFFF)) fromCodePoint(intArrayOf(n.toInt())) else fallback

// Every entity shape in one pass: &#dec; &#xHEX; &name;.
private val RE_ENTITY = JsRegExp("&(?:#(\\d+)|#[xX]([0-9a-fA-F]+)|(\\w+));", "g")

// A placeholder for an entity reference: OPEN, an extra U+00B0 for a numeric reference, the
// name or digits, then CLOSE.
private const val OPEN = "\uFB02\u00B0"
private const val CLOSE = "\u00B6\u00DF"
private val RE_PLACEHOLDER = JsRegExp(OPEN + "\u00B0?(\\w+)" + CLOSE, "g")

/**
 * Rebuilds each placeholder as a reference, copying all text between placeholders unchanged; a
 * placeholder without a closing pair is kept as written.
 */
private fun restorePlaceholders(text: String): String {
    val out = StringBuilder()
    var last = 0
    var from = text.indexOf(OPEN)
    while (from != -1) {
        // Only a U+00B6 directly followed by U+00DF closes the placeholder.
        val stop = text.indexOf('\u00B6', from + OPEN.length)
        if (stop == -1) break
        if (stop + 1 < text.length && text[stop + 1] == '\u00DF') {
            val numeric = from + OPEN.length < text.length && text[from + OPEN.length] == '\u00B0'
            out.append(text, last, from).append(if (numeric) "&#" else "&")
            // Skips the extra U+00B0 of a numeric placeholder, so OPEN, U+00B0, "38", CLOSE
            // becomes "&#38;".
            val start = from + if (numeric) OPEN.length + 1 else OPEN.length
            // An empty name or digit run gives "&;" or "&#;", which the decoding pass leaves as
            // written.
            if (start < stop) out.append(text, start, stop)
            out.append(';')
            last = stop + CLOSE.length
        }
        // Resuming after the U+00B6 rather than past CLOSE lets a stray U+00B6 be skipped without
        // losing a placeholder that begins right after it.
        from = text.indexOf(OPEN, stop + 1)
    }
    // When nothing was restored the input string is returned itself, with no copy.
    return if (last == 0) text else out.toString() + text.substring(last)
}

/** Swap placeholders for their `#name;` form. */
fun writtenCodes(text: String): String =
    if (!text.contains(CLOSE)) text else jsReplace(text, RE_PLACEHOLDER, "#$1;")

/**
 * Decode HTML character references to text: named (from [named]), decimal, and hexadecimal,
 * decoded one level only (`&amp;#amp;` makes the literal `&#amp;`). Placeholders are first
 * restored to references. Unknown references, and numeric references that are invalid, out of
 * range in [1, 0x10FFFF], or a surrogate, are left as written. Stateless, so it is safe from
 * any thread.
 */
fun decodeEntities(textIn: String): String {
    var text = textIn
    // Restoring first lets placeholders decode in the same single pass as written references.
    if (text.contains(CLOSE)) text = restorePlaceholders(text)
    // Text with no ampersand cannot hold a reference, so the regex pass is skipped.
    if (!text.contains('&')) return text
    return jsReplace(text, RE_ENTITY) { m ->
        val dec = m.get(1)
        val hex = m.get(2)
        val name = m.get(3)
        when {
            // Decimal digits of any length parse to a Double, so a huge value fails the range
            // check rather than overflowing an Int.
            !dec.isNullOrEmpty() -> codePoint(jsNumber(dec), m.value)
            !hex.isNullOrEmpty() -> codePoint(jsParseInt(hex, 16), m.value)
            else -> lookup(name!!) ?: m.value
        }
    }
}
