package pele.diagrams.journey

import pele.syntaxError
import pele.js.jsSubstring
import pele.js.jsTrim

private const val STATEMENT =
    "'EOF', 'SPACE', 'NEWLINE', 'title', 'acc_title', 'acc_descr', " +
    "'acc_descr_multiline_value', 'section', 'taskName'"

/** Parses [src] into [db]; throws a syntax error at the first unexpected token. */
fun parseJourney(src: String, db: JourneyDb) {
    val tokens = tokenize(src)
    val types = tokens.types
    val texts = tokens.texts
    val starts = tokens.starts
    fun fail(i: Int, expected: String): Nothing {
        // TOKEN_NAMES has "$end" at index 0, but an END token is reported as '1'.
        val got = if (types[i] == T.END) "1" else TOKEN_NAMES[types[i]] // the end marker is reported as 1
        throw syntaxError("journey", src, starts[i], "Expecting $expected, got '$got'")
    }
    // The first token must be the journey keyword, with no leading newline token allowed.
    if (types[0] != T.journey) fail(0, "'journey'") // start must open with journey
    var i = 1
    while (true) {
        val text = texts[i]
        when (types[i]) {
            T.EOF -> return
            T.NEWLINE -> {}
            // Six characters removes "title " from the token text.
            T.title -> db.setDiagramTitle(jsSubstring(text, 6))
            // The value token follows the keyword token, so the index moves past both.
            T.acc_title -> db.setAccTitleText(jsTrim(texts[++i]))
            T.acc_descr -> db.setAccDescriptionText(jsTrim(texts[++i]))
            T.acc_descr_multiline_value -> db.setAccDescriptionText(jsTrim(text))
            T.section -> db.addSection(jsSubstring(text, 8)) // remove "section "
            T.taskName -> {
                // A task name must be followed directly by its data; a bare colon or newline fails
                // here.
                if (types[++i] != T.taskData) fail(i, "'taskData'")
                db.addTask(text, texts[i])
            }
            // anything else cannot start a statement
            else -> fail(i, STATEMENT)
        }
        i += 1
    }
}
