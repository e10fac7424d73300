/*
 * Turns flowchart source into calls on FlowDb. It first rewrites each "}" followed by a line end,
 * then tokenizes the result into three parallel arrays: token codes, texts and start offsets.
 * Local functions share one cursor i and walk those arrays by recursive descent. The header code
 * reads the graph keyword and the direction, document() loops over statements and subgraph blocks,
 * and statement() dispatches on the current token code to the specialised readers. Each reader
 * advances i past what it consumed and reports to db as it goes, so db calls follow source order.
 */
package pele.diagrams.flowchart

import pele.inputOffset
import pele.replacements
import pele.syntaxError
import pele.js.JsRegExp
import pele.js.jsReplace
import pele.js.jsTrim

/**
 * Recursive-descent parser for flowchart source, reporting vertices, links,
 * styles and subgraphs to [FlowDb].
 */
fun parseFlowchart(source: String, db: FlowDb) {
    // Every "}" followed by whitespace and a newline becomes "}\n".
    val src = if ('}' in source) source.jsReplace(RE_BRACE_TRAIL, "}\n") else source
    // Tokens come from the rewritten src, so every offset in ts refers to src rather than source;
    // err() maps offsets back.
    val tok = tokenize(src)
    val tt = tok.types
    val tx = tok.texts
    val ts = tok.starts
    // Every local function reads tt[i] to decide what to do and increments i past each token it
    // consumes.
    var i = 0
    // Shape data read after the last vertex of a node group; see node().
    var pendingShape: String? = null

    // Throws a syntax error located in the original source; the Nothing return type lets callers
    // use it as a value in when-else branches and after failed checks.
    fun err(expected: String): Nothing {
        val t = tt[i]
        // Without a rewrite the token offset is already an offset into source; otherwise
        // inputOffset maps it through the RE_BRACE_TRAIL replacements.
        val errAt = if (src == source) ts[i] else inputOffset(listOf(replacements(source, RE_BRACE_TRAIL, 2)), ts[i])
        // Token code 1 gets an empty message and the true flag instead of an expected-token list.
        if (t == 1) throw syntaxError("flowchart", source, errAt, "", true)
        throw syntaxError("flowchart", source, errAt, "Expecting $expected, got '${TOKEN_NAMES[t]}'")
    }

    // On success returns the token's text and moves past it; on a mismatch the message names the
    // wanted token followed by the extra alternatives in also.
    fun expect(type: kotlin.Int, also: String = ""): String {
        if (tt[i] != type) {
            val exp = "'${TOKEN_NAMES[type]}'" + (if (also != "") ", $also" else "")
            err(exp)
        }
        return tx[i++]
    }

    /** statement separator: SEMI | NEWLINE | EOF */
    fun endStatement(): Int {
        val t = tt[i]
        if (t != 74 && t != 37 && t != 76) err("'SEMI', 'NEWLINE', 'EOF'")
        return i++
    }

    /** concatenation of the run's text */
    fun idString(): String {
        if (!ID[tt[i]]) err("'NODE_STRING'")
        var s = tx[i++]
        while (ID[tt[i]]) s += tx[i++]
        return s
    }

    // Same greedy join as idString but driven by ALPHANUM, which admits code 25 and not code 13.
    fun alphaNum(): String {
        if (!ALPHANUM[tt[i]]) err("'NODE_STRING'")
        var s = tx[i++]
        while (ALPHANUM[tt[i]]) s += tx[i++]
        return s
    }

    // Lists the text tokens as alternatives, since a label that has not yet been closed may
    // continue with them.
    fun closed(type: kotlin.Int): String = expect(type, TEXT_TOKENS)

    /** vertex text; the type is decided by the first token of the run */
    fun text(): FlowText {
        // Only the first token sets the type. A markdown or string token followed by text tokens
        // keeps its own type while the texts are appended.
        val type = when (tt[i]) {
            10 -> "markdown"
            11 -> "string"
            44, 51, 60, 66 -> "text"
            else -> err("'UNICODE_TEXT', 'TEXT', 'TAGSTART', 'TAGEND', 'STR', 'MD_STR'")
        }
        var s = tx[i++]
        while (tt[i] == 44 || tt[i] == 60 || tt[i] == 51 || tt[i] == 66) {
            s += tx[i++]
        }
        return FlowText(s, type)
    }

    fun edgeText(): FlowText {
        // The same scheme as text(), but continuation is limited to codes 42 and 66.
        val type = when (tt[i]) {
            10 -> "markdown"
            11 -> "string"
            42, 66 -> "text"
            else -> err("'EDGE_TEXT', 'STR', 'MD_STR'")
        }
        var s = tx[i++]
        while (tt[i] == 42 || tt[i] == 66) {
            s += tx[i++]
        }
        return FlowText(s, type)
    }

    /** labelText: plain string, markdown string, or a text run (type text) */
    fun labelText(): FlowText {
        val type: String
        when (tt[i]) {
            // Unlike text(), code 11 here yields type "text" rather than "string".
            11 -> type = "text"
            10 -> type = "markdown"
            else -> {
                if (!NO_TAGS[tt[i]]) err("'NODE_STRING', 'STR', 'MD_STR'")
                type = "text"
            }
        }
        var s = tx[i++]
        // Continuation uses NO_TAGS only, so a run may take in space tokens and keyword tokens
        // listed in that table.
        while (NO_TAGS[tt[i]]) s += tx[i++]
        return FlowText(s, type)
    }

    fun shapeData(): String {
        // Consumes the first token without checking it; every caller has already checked that
        // tt[i] is 7.
        var s = tx[i++]
        while (tt[i] == 7) s += tx[i++]
        return s
    }

    /** A vertex id with its optional shape and label. */
    fun vertex(): String {
        // The token right after the id picks the shape. The opener is consumed, the label is read,
        // and the matching closer is required; with no opener the vertex is added with the id
        // alone.
        val id = idString()
        when (tt[i]) {
            45 -> {
                i++
                val label = text()
                closed(43)
                db.addVertex(id, label, "ellipse")
            }
            47 -> {
                i++
                val label = text()
                closed(46)
                db.addVertex(id, label, "stadium")
            }
            49 -> {
                i++
                val label = text()
                closed(48)
                db.addVertex(id, label, "subroutine")
            }
            50 -> {
                i++
                val field = expect(64, "")
                expect(35, "")
                val value = expect(64, "")
                expect(67, "")
                val label = text()
                closed(70)
                // The field/value pair between the opener and the label is passed as a
                // single-entry map.
                db.addVertex(id, label, "rect", null, null, null, linkedMapOf(field to value))
            }
            51 -> {
                i++
                val label = text()
                closed(70)
                db.addVertex(id, label, "odd")
            }
            53 -> {
                i++
                val label = text()
                closed(52)
                db.addVertex(id, label, "cylinder")
            }
            55 -> {
                i++
                val label = text()
                closed(54)
                db.addVertex(id, label, "doublecircle")
            }
            58 -> {
                i++
                val label = text()
                // Opener 58 becomes lean_right when closed by 57 and trapezoid when closed by 56;
                // opener 59 mirrors this.
                if (tt[i] == 57) {
                    i++
                    db.addVertex(id, label, "lean_right")
                } else {
                    closed(56)
                    db.addVertex(id, label, "trapezoid")
                }
            }
            59 -> {
                i++
                val label = text()
                if (tt[i] == 56) {
                    i++
                    db.addVertex(id, label, "lean_left")
                } else {
                    closed(57)
                    db.addVertex(id, label, "inv_trapezoid")
                }
            }
            69 -> {
                i++
                if (tt[i] == 69) {
                    i++
                    val label = text()
                    closed(68)
                    expect(68, "")
                    db.addVertex(id, label, "circle")
                } else {
                    val label = text()
                    closed(68)
                    db.addVertex(id, label, "round")
                }
            }
            71 -> {
                i++
                val label = text()
                closed(70)
                db.addVertex(id, label, "square")
            }
            73 -> {
                i++
                if (tt[i] == 73) {
                    i++
                    val label = text()
                    closed(72)
                    expect(72, "")
                    db.addVertex(id, label, "hexagon")
                } else {
                    val label = text()
                    closed(72)
                    db.addVertex(id, label, "diamond")
                }
            }
            else -> db.addVertex(id)
        }
        return id
    }

    fun styledVertex(): String {
        val id = vertex()
        // An optional class suffix; the class name may be any run of ID tokens.
        if (tt[i] == 34) {
            i++
            db.setClass(id, idString())
        }
        return id
    }

    /** One or more vertices joined by " & ", each optionally followed by shape data. */
    fun node(): List<String> {
        // Resetting pendingShape here keeps shape data from an earlier node from being applied to
        // this one.
        val ids = arrayListOf(styledVertex())
        pendingShape = null
        while (true) {
            // Shape data may follow each vertex of the group.
            val data = if (tt[i] == 7) shapeData() else null
            // With no space after the vertex the group ends, and the last vertex's shape data is
            // left for the caller in pendingShape.
            if (tt[i] != 75) {
                pendingShape = data
                return ids
            }
            do {
                i++
            } while (tt[i] == 75)
            // Trailing spaces are consumed even when no '&' follows. Shape data that is followed
            // by spaces must be followed by '&'.
            if (tt[i] != 36) {
                if (data != null) err("'AMP'")
                return ids
            }
            i++
            if (tt[i] != 75) err("'SPACE'")
            do {
                i++
            } while (tt[i] == 75)
            val next = styledVertex()
            // Shape data read before '&' belongs to the vertex before it. It is applied only after
            // the next vertex has been parsed.
            if (data != null) db.addVertex(ids[ids.size - 1], null, null, null, null, null, null, data)
            ids.add(next)
        }
    }

    // Reads an optional link id (code 31) and then one of two forms. A single link token may be
    // followed by a pipe-delimited label and one optional space. Alternatively a start token, edge
    // text and an end token are given to destructLink as (end, start).
    fun link(): LinkInfo {
        var id: String? = null
        if (tt[i] == 31) id = tx[i++]
        if (tt[i] == 40) {
            val info = db.destructLink(tx[i++])
            if (id != null) info.id = id
            if (tt[i] == 67) {
                i++
                info.text = text()
                closed(67)
                if (tt[i] == 75) i++
            }
            return info
        }
        if (tt[i] == 41) {
            val start = tx[i++]
            val label = edgeText()
            val end = expect(40, "'EDGE_TEXT'")
            val info = db.destructLink(end, start)
            info.text = label
            if (id != null) info.id = id
            return info
        }
        // err never returns, so every path of link() either returns a LinkInfo or throws.
        err("'LINK', 'START_LINK'")
    }

    /** A chain of nodes connected by links; with [collect] all linked ids are returned. */
    fun vertexStatement(collect: Boolean): List<String> {
        // stmt is the group on the left of the next link. After each link the right-hand group
        // becomes the left side of the following one.
        var stmt = node()
        if (pendingShape != null) {
            db.addVertex(stmt[stmt.size - 1], null, null, null, null, null, null, pendingShape)
        }
        var nodes = stmt
        while (true) {
            val t = tt[i]
            if (t != 40 && t != 41 && t != 31) return nodes
            val info = link()
            val next = node()
            if (pendingShape != null) {
                db.addVertex(next[next.size - 1], null, null, null, null, null, null, pendingShape)
            }
            db.addLink(stmt, next, info)
            // Later groups are put in front of earlier ones: for A --> B --> C the list grows from
            // [A] to [B, A] to [C, B, A]. Without collect only the first group is returned.
            if (collect) nodes = next + nodes
            stmt = next
        }
    }

    /** one style entry: a run of style tokens, joined */
    fun style(): String {
        // Code 38 is not in STYLE_PART, so it ends one entry, and stylesOpt uses it to separate
        // entries.
        if (!STYLE_PART[tt[i]]) err("'NODE_STRING', 'NUM', 'COLON', 'BRKT'")
        var s = tx[i++]
        while (STYLE_PART[tt[i]]) s += tx[i++]
        return s
    }

    fun stylesOpt(): MutableList<String> {
        val out = arrayListOf(style())
        while (tt[i] == 38) {
            i++
            out.add(style())
        }
        return out
    }

    fun linkStyleStatement() {
        // Skips the keyword token. After a space come the positions: either a single code-13 token
        // or a list of code-32 tokens separated by code 38.
        i++
        expect(75, "")
        val positions: MutableList<String>
        if (tt[i] == 13) {
            positions = arrayListOf(tx[i++])
        } else {
            positions = arrayListOf(expect(32, "'DEFAULT'"))
            while (tt[i] == 38) {
                i++
                positions.add(expect(32, ""))
            }
        }
        expect(75, "")
        // Without code 15 the rest is a style list. With it comes an interpolation value, which is
        // applied before any styles that follow.
        if (tt[i] != 15) {
            db.updateLink(positions, stylesOpt())
            return
        }
        i++
        expect(75, "")
        val iv = alphaNum()
        if (tt[i] == 75) {
            i++
            val styles = stylesOpt()
            db.updateLinkInterpolate(positions, iv)
            db.updateLink(positions, styles)
        } else {
            db.updateLinkInterpolate(positions, iv)
        }
    }

    /** optional link target and/or tooltip after a click link */
    fun linkTail(id: String, url: String) {
        // Accepted forms after the url: nothing; a space and a target; or a space, a tooltip
        // string and optionally a space and a target. The tooltip is set after the link.
        if (tt[i] != 75) {
            db.setLink(id, url)
            return
        }
        i++
        if (tt[i] == 23) {
            db.setLink(id, url, tx[i++])
            return
        }
        val tooltip = expect(11, "'LINK_TARGET'")
        if (tt[i] == 75) {
            i++
            db.setLink(id, url, expect(23, ""))
        } else {
            db.setLink(id, url)
        }
        db.setTooltip(id, tooltip)
    }

    /** click statement: callback, link or href alternatives */
    fun clickStatement() {
        // The token that selected this statement in statement() is consumed here, and its text
        // supplies the vertex id.
        val id = tx[i++]
        when (tt[i]) {
            8 -> {
                val cbn = tx[i++]
                // A callback may carry one optional code-9 argument and then an optional space and
                // tooltip string.
                val numArg = if (tt[i] == 9) tx[i++] else null
                var tip: String? = null
                if (tt[i] == 75) { i++; tip = expect(11, "") }
                if (numArg != null) db.setClickEvent(id, cbn, numArg) else db.setClickEvent(id, cbn)
                if (tip != null) db.setTooltip(id, tip)
            }
            11 -> { val str = tx[i++]; linkTail(id, str) }
            // This alternative skips its keyword token, then requires a string url before the
            // optional tail.
            18 -> { i++; linkTail(id, expect(11, "")) }
            else -> {
                // Any other token must start an ALPHANUM run, which names the callback.
                val cbn = alphaNum()
                if (tt[i] == 75) {
                    i++
                    val tip = expect(11, "")
                    db.setClickEvent(id, cbn)
                    db.setTooltip(id, tip)
                } else {
                    db.setClickEvent(id, cbn)
                }
            }
        }
    }

    fun subgraphHeader(): Frame {
        // A separator right after the keyword gives an anonymous frame with no id and no title.
        i++ // SUBGRAPH
        when (tt[i]) {
            37, 74, 76 -> { i++; return Frame(null, null, ArrayList(), false) }
        }
        expect(75, "'SEMI', 'NEWLINE', 'EOF'")
        // explicit id or a bare-id title; `id [title]` needs an explicit id
        val id = labelText()
        // The title defaults to the same FlowText as the id unless a bracketed title follows.
        var title: FlowText? = id
        if (tt[i] == 71) {
            i++
            title = text()
            closed(70)
        }
        when (tt[i]) {
            37, 74, 76 -> i++
            else -> err("'SEMI', 'NEWLINE', 'EOF', 'SQS'")
        }
        return Frame(id, title, ArrayList(), false)
    }

    // The result is what document() collects: trimmed text for accessibility entries, NO_ITEMS for
    // style, class and click statements, a DirStatement for directions, and the list of vertex ids
    // for vertex statements.
    fun statement(collect: Boolean): Any {
        val t = tt[i]
        when (t) {
            2 -> {
                i++
                val v = expect(3, "").jsTrim(); db.applyAccTitle(v); return v
            }
            4 -> {
                i++
                val v = expect(5, "").jsTrim(); db.setAccDescription(v); return v
            }
            6 -> {
                val v = tx[i++].jsTrim(); db.setAccDescription(v); return v
            }
            12 -> {
                i++; expect(75, "")
                val id = idString()
                expect(75, "")
                db.addVertex(id, null, null, stylesOpt()); endStatement(); return NO_ITEMS
            }
            14 -> { linkStyleStatement(); endStatement(); return NO_ITEMS }
            16 -> {
                i++; expect(75, "")
                val id = idString(); expect(75, "")
                db.addClass(id, stylesOpt()); endStatement(); return NO_ITEMS
            }
            17 -> {
                i++; expect(75, "")
                val ids = idString(); expect(75, "")
                val styleClass = idString(); db.setClass(ids, styleClass); endStatement(); return NO_ITEMS
            }
            19 -> { clickStatement(); endStatement(); return NO_ITEMS }
            // The token code indexes DIRECTIONS, so 29 becomes "LR". Direction statements take no
            // separator.
            26, 27, 28, 29, 30 -> { i++; return DirStatement(DIRECTIONS[t - 26]) }
            else -> {
                if (!ID[t]) err(STATEMENT_START)
                val node = vertexStatement(collect)
                endStatement()
                return node
            }
        }
    }

    fun document() {
        // Each frame saves the enclosing list and collect flag; at top level collect is false, so
        // nothing is gathered outside subgraphs.
        val stack = ArrayList<Frame>()
        var ctx: MutableList<Any> = ArrayList()
        var collect = false
        fun pushChild(v: Any) { if (collect) ctx.add(v) }
        while (tt[i] != 0) {
            when (tt[i]) {
                // Separator texts are kept as children when inside a subgraph.
                37, 74, 75, 76 -> pushChild(tx[i++])
                21 -> {
                    val f = subgraphHeader()
                    f.list = ctx; f.collect = collect
                    // The frame keeps the outer list, and the body of the new subgraph starts in a
                    // fresh list with collecting turned on.
                    stack.add(f); ctx = ArrayList(); collect = true
                }
                22 -> {
                    // An end with no open subgraph returns without consuming it, so the check
                    // after document() reports the token.
                    val f = stack.removeLastOrNull() ?: return
                    i++
                    val id = db.addSubGraph(f.id, ctx, f.title)
                    // The outer list and flag are restored, and the new subgraph's id from db
                    // becomes a child of the enclosing block.
                    ctx = f.list; collect = f.collect; pushChild(id)
                }
                else -> {
                    val node = statement(collect)
                    // empty statement results are not collected
                    if (collect && (node !is List<*> || node.size > 0)) ctx.add(node)
                }
            }
        }
        // Reaching the end token with frames still open is an error.
        if (stack.size > 0) err("'end'")
    }

    // header: leading separators, the graph keyword, then a direction or none
    while (tt[i] == 75 || tt[i] == 74) i++
    run {
        // The graph keyword is required after any leading separators.
        expect(20, "'SPACE', 'NEWLINE'")
        // Code 24 selects the default direction TB and needs no direction token.
        if (tt[i] == 24) {
            i++
            db.applyDirection("TB")
        } else {
            val dir = expect(25, "'NODIR'")
            val t = tt[i]
            // Spaces after the direction must end in code 74; without spaces the next token must
            // be 37 or 74.
            if (t == 75) {
                do { i++ } while (tt[i] == 75)
                if (tt[i] != 74) err("'NEWLINE', 'SPACE'")
            } else if (t != 37 && t != 74) {
                err("'SEMI', 'NEWLINE', 'SPACE'")
            }
            i++ // the consumed separator
            db.applyDirection(dir)
        }
    }
    document()
    // Anything before the end token that document() stopped on is an error.
    if (tt[i] != 0) err(STATEMENT_START)
}

/** Membership table indexed by token code. */
private fun table(vararg tokens: Int): BooleanArray {
    // Sized for codes 0 to 76; a code of 77 or more would throw when the table is built.
    val t = BooleanArray(77)
    for (k in tokens) t[k] = true
    return t
}

/**
 * Tokens allowed in vertex ids and class names.
 */
private val ID: BooleanArray = table(32, 64, 63, 65, 13, 38, 35, 36, 33, 39, 66)

private val ALPHANUM: BooleanArray = table(32, 66, 64, 25, 63, 65, 38, 35, 36, 33, 39)

/**
 * Continuation set for labelText; it includes 75, so a subgraph id run can take in spaces.
 */
private val NO_TAGS: BooleanArray =
    table(32, 64, 75, 65, 36, 66, 35, 39, 33, 12, 14, 16, 17, 19, 20, 25, 21, 22, 63, 61, 41)

/**
 * Includes 75, so spaces stay inside one style entry.
 */
private val STYLE_PART: BooleanArray = table(32, 64, 35, 75, 33, 12)

private const val TEXT_TOKENS = "'UNICODE_TEXT', 'TEXT', 'TAGSTART'"

/**
 * document() skips empty list results, so statements that return this add no children.
 */
private val NO_ITEMS: List<String> = emptyList()

/**
 * The "g" flag makes jsReplace rewrite every match, not only the first.
 */
private val RE_BRACE_TRAIL = JsRegExp("}\\s*\\n", "g")

/**
 * Order matters: index = token code minus 26.
 */
private val DIRECTIONS = listOf("TB", "BT", "RL", "LR", "TD")

/** The expected-tokens string reported where a statement should start. */
private const val STATEMENT_START =
    "'SEMI', 'NEWLINE', 'SPACE', 'EOF', 'subgraph', 'acc_title', 'acc_descr', " +
        "'acc_descr_multiline_value', 'STYLE', 'LINKSTYLE', 'CLASSDEF', 'CLASS', 'CLICK', 'NODE_STRING'"
