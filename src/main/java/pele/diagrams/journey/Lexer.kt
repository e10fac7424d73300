package pele.diagrams.journey

import pele.diagrams.common.ScanTokens
import pele.diagrams.common.accessibility
import pele.diagrams.common.keywordAt
import pele.diagrams.common.skipTrivia
import pele.js.charCodeAt
import pele.js.jsSlice
import pele.util.isSpace
import pele.util.isWord

/** Token names indexed by token number, used in error messages. */
val TOKEN_NAMES: List<String> = listOf(
    "\$end",
    "EOF",
    "INVALID",
    "NEWLINE",
    "journey",
    "title",
    "acc_title",
    "acc_title_value",
    "acc_descr",
    "acc_descr_value",
    "acc_descr_multiline_value",
    "section",
    "taskName",
    "taskData",
    ":",
)

/** End of a text run from [from]: stops at '#', newline, ';' or, if [colon], ':'. */
private fun textEnd(src: String, from: Int, colon: Boolean): Int {
    val n = src.length
    var e = from
    while (e < n) {
        val c = src.charCodeAt(e)
        if (c == 35 || c == 10 || c == 59 || (colon && c == 58)) break
        e++
    }
    return e
}

fun tokenize(src: String): ScanTokens {
    val n = src.length
    val ts = ArrayList<Int>()
    val xs = ArrayList<String>()
    val ss = ArrayList<Int>()
    val out = ScanTokens(ts, xs, ss)
    var p = 0
    fun emit(t: Int, endAt: Int) {
        ts.add(t); xs.add(jsSlice(src, p, endAt)); ss.add(p); p = endAt
    }

    while (true) {
        p = skipTrivia(src, p)
        if (p >= n) break
        val c = src.charCodeAt(p)
        // newline run, maximal in one go
        if (c == 0x0A) {
            var e = p + 1
            // Consecutive newlines collapse into one token, so blank lines cost the parser a
            // single step.
            while (src.charCodeAt(e) == 0x0A) e++
            emit(T.NEWLINE, e); continue
        }
        if (keywordAt(src, p, "journey") && !isWord(src.charCodeAt(p + "journey".length))) {
            emit(T.journey, p + "journey".length); continue
        }
        if (keywordAt(src, p, "title")) {
            // an empty title eats its trivia but never its line ending
            var e = p + "title".length
            // Spaces and tabs are skipped but a newline stops the scan, so "title" on its own line
            // emits nothing and leaves the newline for the next token.
            while (src.charCodeAt(e) != 0x0A && isSpace(src.charCodeAt(e))) e++
            if (e == n || src.charCodeAt(e) == 0x0A) { p = e; continue }
            // The title text starts one character past the keyword, so that character must be
            // whitespace other than a carriage return.
            if (src.charCodeAt(p + "title".length) != 0x0D && isSpace(src.charCodeAt(p + "title".length))) {
                e = textEnd(src, p + "title".length + 1, false)
                // The emitted text includes the "title " prefix, which the parser cuts off.
                if (e > p + "title".length + 1) { emit(T.title, e); continue }
            }
        }
        // accessibility statements; returns p when none starts here
        val accEnd = accessibility(src, p, out, T.acc_title)
        if (accEnd != p) { p = accEnd; continue }
        if (keywordAt(src, p, "section") && isSpace(src.charCodeAt(p + "section".length))) {
            // A colon also ends a section name, so "section A: B" yields only "section A".
            val e = textEnd(src, p + "section".length + 1, true)
            if (e > p + "section".length + 1) { emit(T.section, e); continue }
        }
        when (c) {
            0x3A -> { // ':' followed by text is task data, alone a bare colon token
                val e = textEnd(src, p + 1, false)
                emit(if (e > p + 1) T.taskData else T.colon, if (e > p + 1) e else p + 1); continue
            }
            // A semicolon is tokenized alone as INVALID, which no statement accepts, so it becomes
            // a syntax error.
            0x3B -> { emit(T.INVALID, p + 1); continue }
        }
        // task name: up to the next ':', '#', ';' or newline
        emit(T.taskName, textEnd(src, p + 1, true))
    }
    // EOF is added only when the last token ends before the input does, or nothing was emitted;
    // END always follows.
    if (ss.isEmpty() || ss[ss.size - 1] < n) emit(T.EOF, n)
    emit(T.END, n)
    return out
}
