package pele.diagrams.gantt

import pele.js.JsRegExp
import pele.js.charCodeAt
import pele.js.jsSlice
import pele.util.isSpace

// Hand-written lexer for gantt diagrams: a small state machine in which
// accTitle/accDescr bodies, href, call and click arguments switch the state,
// while ordinary text is matched by keyword regexes or plain text runs.

// Lexer states
private const val NONE = 0
private const val ACC_TITLE = 1
private const val ACC_DESCR = 2
private const val ACC_DESCR_MULTILINE = 3
private const val CALL_ARGS = 5
private const val CALL_ARGS2 = 6
private const val HREF = 4
private const val CLICK_ARGS = 7

private val RE_ACC_TITLE = JsRegExp("accTitle\\s*:\\s*", "iy")
private val RE_ACC_DESCR = JsRegExp("accDescr\\s*:\\s*", "iy")
private val RE_ACC_DESCR_ML = JsRegExp("accDescr\\s*\\{\\s*", "iy")
private val RE_HREF = JsRegExp("href\\s+\"", "iy")
private val RE_CALL = JsRegExp("call\\s+", "iy")
private val RE_CLICK = JsRegExp("click\\s+", "iy")
private val RE_EMPTY_CALL = JsRegExp("\\(\\s*\\)", "y")
private val RE_WEEKDAY = JsRegExp("weekday\\s+(monday|tuesday|wednesday|thursday|friday|saturday|sunday)\\b", "iy")
private val DAYS = listOf("monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday")
private val RE_WEEKEND = JsRegExp("weekend\\s+(?:(friday)|saturday)\\b", "iy")
private val RE_DATE = JsRegExp("\\d\\d\\d\\d-\\d\\d-\\d\\d\\b", "y")
private val RE_BARE_TITLE = JsRegExp("title[^\\S\\r\\n]*(?=[\\r\\n]|$)", "iy")

// Keyword rules keyed by the lowercased first character, tried in order.
private val KEYWORDS = mapOf<Int, List<Pair<JsRegExp, Int>>>(
    'a'.code to listOf(
        JsRegExp("axisFormat\\s[^#\\n;]+", "iy") to 17,
        JsRegExp("accDescription\\s[^#\\n;]+", "iy") to 33,
    ),
    'g'.code to listOf(JsRegExp("gantt\\b", "iy") to 13),
    'd'.code to listOf(JsRegExp("dateFormat\\s[^#\\n;]+", "iy") to 14),
    'i'.code to listOf(
        JsRegExp("inclusiveEndDates\\b", "iy") to 15,
        JsRegExp("includes\\s[^#\\n;]+", "iy") to 19,
    ),
    't'.code to listOf(
        JsRegExp("topAxis\\b", "iy") to 16,
        JsRegExp("tickInterval\\s[^#\\n;]+", "iy") to 18,
        JsRegExp("todayMarker\\s[^\\n;]+", "iy") to 21,
        JsRegExp("title[^\\S\\r\\n][^\\n]+", "iy") to 32,
    ),
    'e'.code to listOf(JsRegExp("excludes\\s[^#\\n;]+", "iy") to 20),
    's'.code to listOf(JsRegExp("section\\s[^\\n]+", "iy") to 34),
)

fun tokenize(src: String): Tokens {
    val n = src.length
    val types = ArrayList<Int>()
    val texts = ArrayList<String>()
    val starts = ArrayList<Int>()
    var state = NONE
    var p = 0
    fun emit(type: Int, s: Int, e: Int) {
        types.add(type)
        texts.add(src.jsSlice(s, e))
        starts.add(s)
        p = e
    }
    fun at(re: JsRegExp): Int {
        // The regexes use the sticky flag, so setting lastIndex to p anchors the match at the
        // cursor; on success lastIndex is the match end.
        re.lastIndex = p
        return if (re.test(src)) re.lastIndex else -1
    }
    fun until(ch: Char, from: Int): Int = src.indexOf(ch, from).let { if (it == -1) n else it }

    // Dispatch on the current char; returns true when a state or token was produced.
    fun keyword(c: Int): Boolean {
        var e: Int
        // OR-ing 0x20 folds ASCII uppercase letters onto lowercase, so `AccTitle` and `accTitle`
        // reach the same branch, matching the case-insensitive regexes.
        when (c or 0x20) {
            'a'.code -> {
                e = at(RE_ACC_TITLE); if (e >= 0) { state = ACC_TITLE; emit(3, p, e); return true }
                e = at(RE_ACC_DESCR); if (e >= 0) { state = ACC_DESCR; emit(5, p, e); return true }
                // The multiline opener emits no token; only the body and the skipped closing brace
                // follow.
                e = at(RE_ACC_DESCR_ML); if (e >= 0) { state = ACC_DESCR_MULTILINE; p = e; return true }
            }
            'c'.code -> {
                e = at(RE_CALL); if (e >= 0) { state = CALL_ARGS; p = e; return true }
                e = at(RE_CLICK); if (e >= 0) { state = CLICK_ARGS; p = e; return true }
            }
            'h'.code -> { e = at(RE_HREF); if (e >= 0) { state = HREF; p = e; return true } }
            't'.code -> { e = at(RE_BARE_TITLE); if (e >= 0) { p = e; return true } } // a bare `title` at end of line is skipped
            'w'.code -> {
                RE_WEEKDAY.lastIndex = p
                val d = RE_WEEKDAY.exec(src)
                if (d != null) {
                    // The captured day name is lowercased before lookup, so DAYS order fixes the
                    // token types: monday is 22 through sunday at 28.
                    emit(22 + DAYS.indexOf(d[1]!!.lowercase()), p, RE_WEEKDAY.lastIndex); return true
                }
                RE_WEEKEND.lastIndex = p
                val w = RE_WEEKEND.exec(src)
                if (w != null) {
                    // Group 1 only captures friday, so `weekend friday` yields 29 and `weekend
                    // saturday` yields 30.
                    emit(if (w[1] != null) 29 else 30, p, RE_WEEKEND.lastIndex); return true
                }
            }
        }
        // Rules are tried in list order and the first match wins, so a longer keyword must precede
        // any rule whose pattern is its prefix.
        KEYWORDS[c or 0x20]?.forEach { (re, type) -> e = at(re); if (e >= 0) { emit(type, p, e); return true } }
        return false
    }

    while (p < n) {
        val c = src.charCodeAt(p)
        when (state) {
            // single-line accTitle/accDescr bodies: one token up to end of line
            ACC_TITLE, ACC_DESCR -> {
                val type = if (state == ACC_TITLE) 4 else 6
                state = NONE
                // state is reset before emitting, so the body is always exactly one token even
                // when it is empty at end of line.
                emit(type, p, until('\n', p))
            }
            // multiline accDescr{..}: one token up to '}', then that '}' is skipped
            ACC_DESCR_MULTILINE -> {
                if (c == '}'.code) { state = NONE; p++ }
                else emit(7, p, until('}', p))
            }
            // href content up to the closing '"', then that '"' is skipped
            HREF -> {
                if (c == '"'.code) { state = NONE; p++ }
                else emit(9, p, until('"', p))
            }
            // callback name up to '('; an empty `()` ends the call, otherwise arguments follow
            CALL_ARGS -> {
                if (c == '('.code) {
                    // `(` followed only by whitespace and `)` closes the call at once, so no empty
                    // argument token is produced.
                    val e = at(RE_EMPTY_CALL)
                    if (e >= 0) { state = NONE; p = e }
                    else { state = CALL_ARGS2; p++ }
                } else emit(10, p, until('(', p))
            }
            // callback arguments up to ')', then that ')' is skipped
            CALL_ARGS2 -> {
                if (c == ')'.code) { state = NONE; p++ }
                else emit(11, p, until(')', p))
            }
            // click: id up to whitespace
            CLICK_ARGS -> {
                if (c.isSpace()) { state = NONE; p++ }
                else { var e = p + 1; while (e < n && !src.charCodeAt(e).isSpace()) e++; emit(12, p, e) }
            }
            else -> when {
                // a single '%' skips the rest of the line and the following newlines,
                // `%%` is a line comment, `%%{` opens a directive and ends lexing
                c == '%'.code -> {
                    if (src.charCodeAt(p + 1) != '%'.code) {
                        var e = until('\n', p + 1)
                        // charCodeAt past the end yields -1 rather than throwing, so this scan
                        // stops at the end of input.
                        while (src.charCodeAt(e) == '\n'.code) e++
                        p = e
                    } else if (src.charCodeAt(p + 2) == '{'.code) {
                        emit(2, p, p + 3)
                        // A zero-width token of type 1 at p follows the directive opener, and
                        // lexing returns without the end-of-input value token or end marker.
                        emit(1, p, p)
                        return Tokens(types, texts, starts)
                    } else p = until('\n', p + 2)
                }
                // a run of newlines is one token; other whitespace is skipped
                c == '\n'.code -> {
                    var e = p + 1
                    // A run such as "\n\n\n" becomes one token of type 8 spanning three
                    // characters.
                    while (src.charCodeAt(e) == '\n'.code) e++
                    emit(8, p, e)
                }
                c.isSpace() -> { p++; while (p < n && src.charCodeAt(p).isSpace()) p++ }
                keyword(c) -> Unit
                // yyyy-mm-dd date
                c in '0'.code..'9'.code && at(RE_DATE) >= 0 -> emit(31, p, p + 10)
                // a colon starts a text value running to end of line or a '#'/';';
                // a lone colon is its own token
                c == ':'.code -> {
                    var e = p + 1
                    while (e < n) {
                        val ch = src.charCodeAt(e)
                        if (ch == '\n'.code || ch == '#'.code || ch == ';'.code) break
                        e++
                    }
                    // ":" alone gives type 37; ": x" gives type 36 with the colon included in the
                    // text.
                    emit(if (e > p + 1) 36 else 37, p, e)
                }
                // plain text up to end of line or the next colon
                else -> emit(35, p, run {
                    var e = p + 1
                    // Plain text stops at a colon so the colon branch can take over the value on
                    // the next pass.
                    while (e < n) { val ch = src.charCodeAt(e); if (ch == '\n'.code || ch == ':'.code) break; e++ }
                    e
                })
            }
        }
    }
    // at end of input a pending state still yields its (empty) value token
    val type = when (state) {
        ACC_TITLE -> 4
        ACC_DESCR -> 6
        ACC_DESCR_MULTILINE -> 7
        HREF -> 9
        CALL_ARGS -> 10
        CALL_ARGS2 -> 11
        CLICK_ARGS -> 12
        else -> 38
    }
    // Emitted even in the NONE state (type 38) at offset n with empty text, so the token before
    // the end marker is always zero-width.
    emit(type, n, n)
    // end marker
    types.add(0)
    texts.add("")
    starts.add(n)
    return Tokens(types, texts, starts)
}
