package pele.diagrams.railroad

import pele.PeleError
import pele.PeleErrorCode
import pele.PeleErrorInfo
import pele.js.JsRegExp

// Leading whitespace, and a newline with the indentation that follows it.
internal val RE_LEADING = JsRegExp("^\\s+", "g")
internal val RE_INDENT = JsRegExp("\\n\\s+", "g")

// The diagram keyword; the optional group names the notation.
private val RE_KEYWORD = JsRegExp("^\\s*railroad-(ebnf-|abnf-|peg-)?beta", "i")

internal fun notationOf(source: String): String? {
    // The keyword must open the source after optional whitespace; its case does not matter.
    val m = RE_KEYWORD.exec(source) ?: return null
    // No optional group, or an unlisted one, selects the plain railroad notation.
    return when (m.get(1)?.lowercase()) {
        "ebnf-" -> "ebnf"
        "abnf-" -> "abnf"
        "peg-" -> "peg"
        else -> "railroad"
    }
}

@Suppress("UNCHECKED_CAST")
private fun grammar(source: String, notation: String): Pair<Grammar<Rule>, List<RailroadRule>> = when (notation) {
    "ebnf" -> parseEbnf(source).let { it to ebnfRules(it) }
    "abnf" -> parseAbnf(source).let { it to abnfRules(it) }
    "peg" -> parsePeg(source).let { it to pegRules(it) }
    else -> parseIr(source).let { it to irRules(it) }
} as Pair<Grammar<Rule>, List<RailroadRule>>

// Fill [db] from one diagram's source in the given notation.
internal fun populate(db: RailroadDb, source: String, notation: String) {
    val (ast, rules) = grammar(source, notation)
    db.notation = notation
    // Empty header values are skipped, so they never overwrite a value already held by the db.
    if (!ast.accDescr.isNullOrEmpty()) db.setAccDescription(ast.accDescr!!)
    if (!ast.accTitle.isNullOrEmpty()) db.setAccTitleText(ast.accTitle!!)
    if (!ast.title.isNullOrEmpty()) db.setTitleText(ast.title!!)
    rules.forEach(db::addRule)
}

/**
 * Parse a railroad (EBNF/ABNF/PEG/IR) diagram into a [RailroadDb]. A non-empty
 * [title] is set as the db's title.
 */
fun parseRailroad(source: String, title: String? = null): RailroadDb {
    val notation = notationOf(source)
        ?: throw PeleError(
            "No railroad diagram keyword found.", PeleErrorCode.SYNTAX,
            PeleErrorInfo("railroad"),
        )
    val db = RailroadDb()
    // The caller's title is set before populate, so a non-empty title in the source overrides it.
    if (!title.isNullOrEmpty()) db.title = title
    populate(db, source, notation)
    return db
}
