/*
 * Parses Gantt diagram source into calls on a GanttBuilder, walking tokenize's parallel lists of
 * token types, texts and start offsets with one cursor. The gantt keyword must come first. After
 * that, each statement opens with a token marked in STARTS_LINE and consumes its own follow-up
 * tokens. end() then checks that the next token could open another statement, so no terminator
 * token is consumed.
 */
package pele.diagrams.gantt

import pele.syntaxError
import pele.js.jsSlice
import pele.js.jsTrim

private val WEEKDAY_NAMES =
    listOf("monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday")

/**
 * Expected-token text quoted in the error whenever a statement must start.
 */
private const val LINE =
    "'EOF', 'SPACE', 'NL', 'weekday_monday', 'weekday_tuesday', 'weekday_wednesday', 'weekday_thursday', " +
    "'weekday_friday', 'weekday_saturday', 'weekday_sunday', 'weekend_friday', 'weekend_saturday', " +
    "'dateFormat', 'inclusiveEndDates', 'topAxis', 'axisFormat', 'tickInterval', 'excludes', 'includes', " +
    "'todayMarker', 'title', 'acc_title', 'acc_descr', 'acc_descr_multiline_value', 'section', " +
    "'taskTxt', 'click'"

/**
 * Indexed by token type, one entry for each T constant from 0 to 38, and true for tokens that may
 * begin a statement; 22..30 are the seven weekday and two weekend tokens.
 */
private val STARTS_LINE: BooleanArray = BooleanArray(39).also {
    for (t in 22..30) it[t] = true
    for (t in listOf(
        T.EOF, T.NL, T.dateFormat, T.inclusiveEndDates, T.topAxis,
        T.axisFormat, T.tickInterval, T.excludes, T.includes, T.todayMarker,
        T.title, T.acc_title, T.acc_descr, T.acc_descr_multiline_value, T.section,
        T.taskTxt, T.click,
    )) it[t] = true
}

/** Populate [db] from a Gantt diagram source. Throws a "gantt" syntax error on failure. */
fun parseGantt(src: String, db: GanttBuilder) {
    val toks = tokenize(src)
    val types = toks.types
    val vals = toks.texts
    val starts = toks.starts
    var pos = 0

    // Reports the token under the cursor at its source offset; T.END gets a fixed name rather than
    // its TOKEN_NAMES entry.
    fun fail(expected: String): Nothing {
        val tok = types[pos]
        val tokName = if (tok == T.END) "1" else TOKEN_NAMES[tok]
        throw syntaxError("gantt", src, starts[pos], "Expecting $expected, got '$tokName'")
    }

    // Checks without consuming; callers read vals[pos] and advance themselves.
    fun expect(type: Int) { if (types[pos] != type) fail("'${TOKEN_NAMES[type]}'") }

    // Peeks, never consumes: the next token must be able to open a statement; also appends
    // optional tokens that could still have followed, so the message names them too.
    fun end(also: String = "") { if (!STARTS_LINE[types[pos]]) fail(LINE + also) }

    expect(T.gantt)
    pos++
    while (true) {
        val tok = types[pos]
        val value = vals[pos]
        if (!STARTS_LINE[tok]) fail(LINE)
        pos++
        when (tok) {
            T.EOF -> {
                // Input ends only on EOF directly followed by END; any other EOF acts as a line
                // break.
                if (types[pos] == T.END) return
                end()
            }
            T.NL -> {}
            // The token text still holds the keyword, and each slice offset is the keyword length
            // plus one separator, e.g. "dateFormat YYYY-MM-DD".jsSlice(11) gives "YYYY-MM-DD".
            T.dateFormat -> { end(); db.setDateFormat(value.jsSlice(11)) }
            T.inclusiveEndDates -> { end(); db.enableInclusiveEndDates() }
            T.topAxis -> { end(); db.TopAxis() }
            T.axisFormat -> { end(); db.setAxisFormat(value.jsSlice(11)) }
            T.tickInterval -> { end(); db.setTickInterval(value.jsSlice(13)) }
            T.excludes -> { end(); db.setExcludes(value.jsSlice(9)) }
            T.includes -> { end(); db.setIncludes(value.jsSlice(9)) }
            T.todayMarker -> { end(); db.setTodayMarker(value.jsSlice(12)) }
            T.weekend_friday -> { end(); db.setWeekend("friday") }
            T.weekend_saturday -> { end(); db.setWeekend("saturday") }
            T.title -> { end(); db.setDiagramTitle(value.jsSlice(6)) }
            T.section -> { end(); db.addSection(value.jsSlice(8)) }
            T.taskTxt -> {
                // A task takes two tokens: taskTxt holds the name and the required taskData holds
                // its data.
                expect(T.taskData)
                val data = vals[pos]
                pos++
                end()
                db.addTask(value, data)
            }
            T.acc_title -> {
                expect(T.acc_title_value)
                val title = vals[pos]
                pos++
                end()
                db.setAccTitle(title.jsTrim())
            }
            T.acc_descr -> {
                expect(T.acc_descr_value)
                val desc = vals[pos]
                pos++
                end()
                db.setAccDescription(desc.jsTrim())
            }
            T.acc_descr_multiline_value -> { end(); db.setAccDescription(value.jsTrim()) }
            T.click -> {
                var cbName: String? = null
                var cbArgs: String? = null
                var href: String? = null
                // Accepts callbackname, optional callbackargs, optional href; or href, then
                // optional callbackname with optional callbackargs.
                if (types[pos] == T.callbackname) {
                    cbName = vals[pos]
                    pos++
                    if (types[pos] == T.callbackargs) {
                        cbArgs = vals[pos]
                        pos++
                    }
                    if (types[pos] == T.href) {
                        href = vals[pos]
                        pos++
                        end()
                    } else {
                        end(if (cbArgs == null) ", 'callbackargs', 'href'" else ", 'href'")
                    }
                } else if (types[pos] == T.href) {
                    href = vals[pos]
                    pos++
                    if (types[pos] == T.callbackname) {
                        cbName = vals[pos]
                        pos++
                        if (types[pos] == T.callbackargs) {
                            cbArgs = vals[pos]
                            pos++
                            end()
                        } else {
                            end(", 'callbackargs'")
                        }
                    } else {
                        end(", 'callbackname'")
                    }
                } else {
                    fail("'callbackname', 'href'")
                }
                // Both calls use the click token's text; a line with a callback and an href makes
                // both.
                if (cbName != null) db.setClickEvent(value, cbName, cbArgs)
                if (href != null) db.setLink(value, href)
            }
            else -> { // the seven weekday_* tokens
                // Only weekday_monday..weekday_sunday reach here, since every other STARTS_LINE
                // token has a case; e.g. weekday_wednesday (24) minus weekday_monday (22) gives
                // index 2, "wednesday".
                end()
                db.setWeekday(WEEKDAY_NAMES[tok - T.weekday_monday])
            }
        }
    }
}
