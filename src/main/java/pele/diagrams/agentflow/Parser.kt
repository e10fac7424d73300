package pele.diagrams.agentflow

import kotlin.jvm.internal.Ref
import pele.inputOffset
import pele.replacements
import pele.syntaxError
import pele.js.JsRegExp
import pele.js.jsReplace
import pele.js.jsSlice
import pele.js.jsTrim
import pele.js.jsTrimEnd

// Hand-written recursive-descent parser for agentflow source -> AgentflowDb. It tokenizes
// `source` and walks the token stream.
//
// The cursor `i` is a Ref.IntRef shared by all helpers, so every token read advances it
// explicitly. A failed expectation throws a syntax error, so the helpers never return
// after reporting one.

// Token-type membership sets (indices into the shared token table).
private val ID = table(34, 67, 65, 68, 13, 40, 37, 38, 35, 41, 69)
private val ALPHANUM = table(34, 69, 67, 27, 65, 68, 40, 37, 38, 35, 41)
private val NO_TAGS = table(34, 67, 78, 68, 38, 69, 37, 41, 35, 12, 14, 16, 17, 19, 20, 27, 21, 22, 23, 24, 65, 63, 43)
private val STYLE_PART = table(34, 67, 37, 78, 35, 12)
private val SEPARATOR = table(77, 39, 79, 66) // NEWLINE, SEMI, EOF, COMMENT

private const val TEXT_TOKENS = "'UNICODE_TEXT', 'TEXT', 'TAGSTART'"
private const val SEPARATORS = "'COMMENT', 'SEMI', 'NEWLINE', 'EOF'"

// Result of statements that add nothing to the enclosing item list.
private val NO_ITEMS: List<String> = emptyList()
// Horizontal whitespace between a '}' and the end of its line is dropped before tokenizing.
private val RE_BRACE_TRAIL = JsRegExp("}[^\\S\\n]*\\n", "g")

private val DIRECTIONS: List<String> = listOf("TB", "BT", "RL", "LR", "TD")

// The statement-start token set, used in the "Expecting ..." list of the error raised
// for an unexpected token at statement position.
private const val STATEMENT_START = "'COMMENT', 'SEMI', 'NEWLINE', 'SPACE', 'EOF', " +
    "'flow', 'global', 'connector', 'acc_title', 'acc_descr', 'acc_descr_multiline_value', " +
    "'STYLE', 'LINKSTYLE', 'CLASSDEF', 'CLASS', 'CLICK', 'NODE_STRING'"

// Builds a boolean membership table over the 80 token types from the listed indices.
private fun table(vararg tokens: Int) = BooleanArray(80).also { t -> for (k in tokens) t[k] = true }

fun parseAgentflow(source: String, db: AgentflowDb, raw: Boolean = false) {
    // `raw` skips the brace-trailing cleanup.
    val src = if (raw || '}' !in source) source else jsReplace(source, RE_BRACE_TRAIL, "}\n")
    val toks = tokenize(src)
    val k = toks.types; val x = toks.texts; val s = toks.starts; val lc = toks.locs
    val i = Ref.IntRef()
    val pendingData = Ref.ObjectRef<String?>()               // shape data a node leaves for its caller
    val dla = Ref.IntRef(); val dlb = Ref.IntRef()
    // Leading spaces, newlines and comments are skipped before the header keyword (token 20),
    // which is required.
    while (k[i.element] == 78 || k[i.element] == 77 || k[i.element] == 66) i.element++   // leading spaces, newlines, comments
    expect(k, i, x, s, src, source, 20, "'SPACE', 'NEWLINE', 'COMMENT'")
    // Token 26 means no direction was given, so the diagram defaults to TB.
    if (k[i.element] == 26) { i.element++; db.applyDirection("TB") }
    else { val d = expect(k, i, x, s, src, source, 27, "'NODIR'")
        when (k[i.element]) {
            // After a direction, spaces must end in a newline; the i.element++ below then consumes
            // that newline or the single separator.
            78 -> { do { i.element++ } while (k[i.element] == 78); if (k[i.element] != 77) fail(k, i, s, src, source, "'NEWLINE', 'SPACE'") }  // spaces, then a newline
            39, 77, 66 -> {}
            else -> fail(k, i, s, src, source, "'COMMENT', 'SEMI', 'NEWLINE', 'SPACE'")
        }
        i.element++
        db.applyDirection(d)
    }
    document(k, i, db, x, lc, s, src, source, dla, dlb, pendingData)
    // The document loop stops at an unmatched 'end'; any token other than end of input is reported
    // as an unexpected statement start.
    if (k[i.element] != 0) fail(k, i, s, src, source, STATEMENT_START)
}

// Reports a syntax error at the offending token. Offsets are expressed in the original
// source -- remapped via the `replacements` of the brace-trailing cleanup when that
// transform ran; at the end of input the offset points just past the last text that
// isn't a trailing separator.
private fun fail(k: List<Int>, i: Ref.IntRef, s: List<Int>, src: String, source: String, expected: String): Nothing {
    val t = k[i.element]
    var p = s[i.element]
    when (t) {
        0, 79 -> {                  // end of input | EOF
            var j = i.element
            // Walks back over trailing comments, newlines, spaces and EOF, so an error at end of
            // input points just after the last real text, with trailing whitespace trimmed too.
            while (j > 0 && TRAILING[k[j - 1]]) j--
            p = jsTrimEnd(jsSlice(src, 0, s[j])).length
        }
    }
    // Offsets are remapped only when the brace cleanup changed the text; an equal string means no
    // replacement ran, so `p` already indexes the original source.
    val mapped = if (src == source) p else inputOffset(listOf(replacements(source, RE_BRACE_TRAIL, 2)), p)
    // Token type 1 gets an error with an empty expected list and the final flag set, unlike every
    // other token type.
    if (t == 1) throw syntaxError("agentflow", source, mapped, "", true)
    throw syntaxError("agentflow", source, mapped, "Expecting " + expected + ", got '" + TOKEN_NAMES[t] + "'")
}

// Tokens skipped backwards when locating the end of input: COMMENT, NEWLINE, SPACE and EOF.
private val TRAILING = table(66, 77, 78, 79)

// Location from the first token's start line/column to the last token's end line/column,
// read from the token position arrays.
private fun span(lc: List<Int>, a: Int, b: Int) = Loc(lc[4 * a], lc[4 * a + 1], lc[4 * b + 2], lc[4 * b + 3])

private fun expect(k: List<Int>, i: Ref.IntRef, x: List<String>, s: List<Int>, src: String, source: String, type: Int, also: String = ""): String {
    if (k[i.element] != type) fail(k, i, s, src, source, "'" + TOKEN_NAMES[type] + "'" + if (also == "") "" else ", " + also)
    return x[i.element++]
}

// a statement ends at a newline, ';', a comment or EOF
private fun separator(k: List<Int>, i: Ref.IntRef, s: List<Int>, src: String, source: String) {
    if (!SEPARATOR[k[i.element]]) fail(k, i, s, src, source, SEPARATORS)
    i.element++
}

// vertex identifiers: a run of ID tokens glued together
private fun idString(k: List<Int>, i: Ref.IntRef, x: List<String>, s: List<Int>, src: String, source: String): String {
    if (!ID[k[i.element]]) fail(k, i, s, src, source, "'NODE_STRING'")
    var v = x[i.element++]
    while (ID[k[i.element]]) v += x[i.element++]
    return v
}

// a run of ALPHANUM tokens glued together
private fun alphanum(k: List<Int>, i: Ref.IntRef, x: List<String>, s: List<Int>, src: String, source: String): String {
    if (!ALPHANUM[k[i.element]]) fail(k, i, s, src, source, "'NODE_STRING'")
    var v = x[i.element++]
    while (ALPHANUM[k[i.element]]) v += x[i.element++]
    return v
}

// label text: a string, a markdown string or a run of plain text tokens
private fun text(k: List<Int>, i: Ref.IntRef, x: List<String>, s: List<Int>, src: String, source: String): FlowText {
    val type = when (k[i.element]) {
        11 -> "string"
        10 -> "markdown"
        46, 62, 53, 69 -> "text"
        else -> fail(k, i, s, src, source, "'UNICODE_TEXT', 'TEXT', 'TAGSTART', 'TAGEND', 'STR', 'MD_STR'")
    }
    var v = x[i.element++]
    while (k[i.element] == 46 || k[i.element] == 62 || k[i.element] == 53 || k[i.element] == 69) v += x[i.element++]
    return FlowText(v, type)
}

// the closing token of a vertex shape's text
private fun closed(k: List<Int>, i: Ref.IntRef, x: List<String>, s: List<Int>, src: String, source: String, type: Int) {
    expect(k, i, x, s, src, source, type, TEXT_TOKENS)
}

// edge label text: EDGE_TEXT run | STR | MD_STR
private fun edgeText(k: List<Int>, i: Ref.IntRef, x: List<String>, s: List<Int>, src: String, source: String): FlowText {
    val type = when (k[i.element]) {
        11 -> "string"
        10 -> "markdown"
        44, 69 -> "text"
        else -> fail(k, i, s, src, source, "'EDGE_TEXT', 'STR', 'MD_STR'")
    }
    var v = x[i.element++]
    while (k[i.element] == 44 || k[i.element] == 69) v += x[i.element++]
    return FlowText(v, type)
}

// label/subgraph text without tags: NODE_STRING | STR | MD_STR
private fun textNoTags(k: List<Int>, i: Ref.IntRef, x: List<String>, s: List<Int>, src: String, source: String): FlowText {
    val type: String = when (k[i.element]) {
        11 -> "text"         // STR
        10 -> "markdown"     // MD_STR
        else -> {
            if (!NO_TAGS[k[i.element]]) fail(k, i, s, src, source, "'NODE_STRING', 'STR', 'MD_STR'")
            "text"
        }
    }
    var v = x[i.element++]
    while (NO_TAGS[k[i.element]]) v += x[i.element++]
    return FlowText(v, type)
}

// Joins a run of SHAPE_DATA tokens, recording the index of its first and last token.
private fun shapeData(dataFrom: Ref.IntRef, i: Ref.IntRef, x: List<String>, k: List<Int>, dataTo: Ref.IntRef): String {
    dataFrom.element = i.element;
    var v = x[i.element++]
    while (k[i.element] == 7) { v += x[i.element++] }
    // The index points at the last SHAPE_DATA token, not one past it, so span() can read that
    // token's end position.
    dataTo.element = i.element - 1   // last SHAPE_DATA token
    return v
}

// Gives the vertex the shape data and its location, and extends the vertex's mapping.
private fun attach(db: AgentflowDb, lc: List<Int>, id: String, data: String, a: Int, b: Int) {
    val loc = span(lc, a, b)
    db.addVertex(id, null, null, null, null, null, null, data, loc)
    db.extendVertexMapping(id, loc)
}

// Gives a subgraph or connector the shape data of its header, without a mapping entry.
private fun attachData(db: AgentflowDb, lc: List<Int>, id: String, frame: Frame) {
    if (frame.data == null) return
    db.addVertex(id, null, null, null, null, null, null, frame.data, span(lc, frame.dataFrom, frame.dataTo))
}

// one vertex: an id with an optional shape and label
private fun vertex(i: Ref.IntRef, k: List<Int>, db: AgentflowDb, x: List<String>, s: List<Int>, src: String, source: String, lc: List<Int>): String {
    val na = i.element
    val vid = idString(k, i, x, s, src, source)
    // optional shape: without one the vertex keeps the default shape
    var vs: FlowText? = null
    var shape: String? = null
    var vp: Map<String, String>? = null
    when (k[i.element]) {
        47 -> { i.element++; vs = text(k, i, x, s, src, source); closed(k, i, x, s, src, source, 45); shape = "ellipse" }
        49 -> { i.element++; vs = text(k, i, x, s, src, source); closed(k, i, x, s, src, source, 48); shape = "stadium" }
        51 -> { i.element++; vs = text(k, i, x, s, src, source); closed(k, i, x, s, src, source, 50); shape = "subroutine" }
        // The property key and value are the NODE_STRING tokens on either side of token 37; the
        // label follows the marker token 70.
        52 -> { i.element++; val c = expect(k, i, x, s, src, source, 67); expect(k, i, x, s, src, source, 37); val t = expect(k, i, x, s, src, source, 67); expect(k, i, x, s, src, source, 70); vs = text(k, i, x, s, src, source); closed(k, i, x, s, src, source, 73); vp = mapOf(c to t); shape = "rect" }   // a property pair, then the label
        53 -> { i.element++; vs = text(k, i, x, s, src, source); closed(k, i, x, s, src, source, 73); shape = "odd" }
        55 -> { i.element++; vs = text(k, i, x, s, src, source); closed(k, i, x, s, src, source, 54); shape = "cylinder" }
        57 -> { i.element++; vs = text(k, i, x, s, src, source); closed(k, i, x, s, src, source, 56); shape = "doublecircle" }
        // The same opening token closes with token 59 to give lean_right, or with token 58 to give
        // a trapezoid; the branch below mirrors this.
        60 -> { i.element++; vs = text(k, i, x, s, src, source); if (k[i.element] == 59) { i.element++; shape = "lean_right" } else { closed(k, i, x, s, src, source, 58); shape = "trapezoid" } }
        61 -> { i.element++; vs = text(k, i, x, s, src, source); if (k[i.element] == 58) { i.element++; shape = "lean_left" } else { closed(k, i, x, s, src, source, 59); shape = "inv_trapezoid" } }
        // A doubled opening token needs a doubled closing token, giving a circle; a single one
        // gives a round shape.
        72 -> { i.element++                  // single or doubled opening token
            if (k[i.element] == 72) { i.element++; vs = text(k, i, x, s, src, source); closed(k, i, x, s, src, source, 71); expect(k, i, x, s, src, source, 71); shape = "circle" }
            else { vs = text(k, i, x, s, src, source); closed(k, i, x, s, src, source, 71); shape = "round" }
        }
        74 -> { i.element++; vs = text(k, i, x, s, src, source); closed(k, i, x, s, src, source, 73); shape = "square" }
        76 -> { i.element++                  // single or doubled opening token
            if (k[i.element] == 76) { i.element++; vs = text(k, i, x, s, src, source); closed(k, i, x, s, src, source, 75); expect(k, i, x, s, src, source, 75); shape = "hexagon" }
            else { vs = text(k, i, x, s, src, source); closed(k, i, x, s, src, source, 75); shape = "diamond" }
        }
        else -> {}   // none
    }
    if (vp != null) db.addVertex(vid, vs, shape, null, null, null, vp)
    else if (shape != null) db.addVertex(vid, vs, shape)
    else db.addVertex(vid)
    // The mapping always spans from the id to the last token of the shape, or only the id when
    // there is no shape.
    db.addVertexMapping(vid, vs, shape, span(lc, na, i.element - 1))
    return vid
}

// a vertex with an optional attached class (`:::` idString)
private fun styledVertex(k: List<Int>, i: Ref.IntRef, db: AgentflowDb, x: List<String>, s: List<Int>, src: String, source: String, lc: List<Int>): String {
    val vid = vertex(i, k, db, x, s, src, source, lc)
    if (k[i.element] == 36) {
        i.element++
        db.setClass(vid, idString(k, i, x, s, src, source))
    }
    return vid
}

// node := vertex (shapeData? SPACE+ '&' SPACE+ vertex)* shapeData? -- one vertex plus '&' siblings;
// shape data after the last vertex is handed back in pendingData, the caller attaches it.
private fun node(pendingData: Ref.ObjectRef<String?>, k: List<Int>, i: Ref.IntRef, dla: Ref.IntRef, dlb: Ref.IntRef, db: AgentflowDb, x: List<String>, s: List<Int>, src: String, source: String, lc: List<Int>): List<String> {
    val nodes = ArrayList<String>()
    // pendingData is cleared at the start, so a caller never sees data left over from an earlier
    // node.
    nodes.add(styledVertex(k, i, db, x, s, src, source, lc)); pendingData.element = null
    while (true) {
        val t = k[i.element]
        val data: String? = if (t == 7) shapeData(dla, i, x, k, dlb) else null
        // The data span is copied now because a later shapeData call in this loop overwrites dla
        // and dlb before the attach happens.
        val a = dla.element; val b = dlb.element
        // Without a following space the node ends here; the last shape data, if any, is handed
        // back in pendingData for the caller to attach to the last vertex.
        if (k[i.element] != 78) { pendingData.element = data; return nodes }   // SPACE
        do { i.element++ } while (k[i.element] == 78)
        if (k[i.element] != 38) {    // AMP
            // Shape data followed by spaces must be followed by '&'; otherwise the data would have
            // no vertex to attach to, so this is a syntax error rather than a return.
            if (data != null) fail(k, i, s, src, source, "'AMP'")
            return nodes
        }
        i.element++
        if (k[i.element] != 78) fail(k, i, s, src, source, "'SPACE'")   // AMP SPACE+
        do { i.element++ } while (k[i.element] == 78)
        val next = styledVertex(k, i, db, x, s, src, source, lc)
        // The shape data read before the '&' belongs to the vertex before it, and is attached only
        // after the next vertex parses, so a failure there attaches nothing.
        if (data != null) attach(db, lc, nodes[nodes.size - 1], data, a, b)   // shape data belongs to the previous vertex
        nodes.add(next)
    }
}

// One edge: an optional EDGE_ID, then either a LINK with an optional label between PIPE
// tokens, or a START_LINK, an edge label and the closing LINK.
private fun link(k: List<Int>, i: Ref.IntRef, x: List<String>, db: AgentflowDb, s: List<Int>, src: String, source: String): LinkInfo {
    var id: String? = null
    if (k[i.element] == 33) { id = x[i.element++] }   // EDGE_ID
    when (k[i.element]) {
        42 -> {                             // LINK
            val info = db.destructLink(x[i.element++])
            if (id != null) info.id = id
            if (k[i.element] == 70) { i.element++
                info.text = text(k, i, x, s, src, source)
                closed(k, i, x, s, src, source, 70)
                if (k[i.element] == 78) i.element++   // one trailing SPACE
            }
            return info
        }
        43 -> {                             // START_LINK edgeText LINK
            val linkTypeStr = x[i.element++]
            val et = edgeText(k, i, x, s, src, source)
            val info = db.destructLink(expect(k, i, x, s, src, source, 42, "'EDGE_TEXT'"), linkTypeStr)
            info.text = et
            if (id != null) info.id = id
            return info
        }
        else -> fail(k, i, s, src, source, "'LINK', 'START_LINK'")
    }
}

// A statement of vertices and edges: node (link node)*. Adds each edge between the
// neighbouring nodes and returns the vertex ids, later nodes first.
private fun vertexStatement(i: Ref.IntRef, pendingData: Ref.ObjectRef<String?>, dla: Ref.IntRef, dlb: Ref.IntRef, k: List<Int>, db: AgentflowDb, x: List<String>, s: List<Int>, src: String, source: String, lc: List<Int>): List<String> {
    val na = i.element
    var stmt = node(pendingData, k, i, dla, dlb, db, x, s, src, source, lc)
    // The first node's trailing shape data goes to its last vertex, using the span that shapeData
    // just recorded in dla and dlb.
    pendingData.element?.let { attach(db, lc, stmt[stmt.size - 1], it, dla.element, dlb.element) }
    var last = stmt
    while (k[i.element] == 42 || k[i.element] == 43 || k[i.element] == 33) {   // LINK | START_LINK | EDGE_ID
        val lk = link(k, i, x, db, s, src, source)
        val next = node(pendingData, k, i, dla, dlb, db, x, s, src, source, lc)
        pendingData.element?.let { attach(db, lc, next[next.size - 1], it, dla.element, dlb.element) }
        // Edges join neighbouring nodes only: with "a & b --> c" both a and b are linked to c,
        // because addLink receives the whole id lists.
        db.addLink(stmt, next, lk)
        // The edge span always starts at the statement's first token `na`, so every edge of a
        // chain maps to the text from the chain's start up to the node just read.
        db.addEdgeMapping(stmt, next, lk, span(lc, na, i.element - 1))
        // Prepends the newer node's ids, so the returned list holds the last node's vertices first
        // and the first node's last; for "a --> b --> c" it is [c, b, a].
        last = next + last
        stmt = next
    }
    return last
}

// One style: a run of STYLE_PART tokens glued together.
private fun style(k: List<Int>, i: Ref.IntRef, x: List<String>, s: List<Int>, src: String, source: String): String {
    if (!STYLE_PART[k[i.element]]) fail(k, i, s, src, source, "'NODE_STRING', 'NUM', 'COLON', 'BRKT'")
    var v = x[i.element++]
    while (STYLE_PART[k[i.element]]) v += x[i.element++]
    return v
}

// style (',' style)* -- the commas separate the styles and are not part of them
private fun stylesOpt(k: List<Int>, i: Ref.IntRef, x: List<String>, s: List<Int>, src: String, source: String): MutableList<String> {
    val list = ArrayList<String>(); list.add(style(k, i, x, s, src, source))
    while (k[i.element] == 40) { i.element++; list.add(style(k, i, x, s, src, source)) }
    return list
}

// LINKSTYLE SPACE (DEFAULT | NUM (',' NUM)*) SPACE styles
// LINKSTYLE SPACE (DEFAULT | NUM (',' NUM)*) SPACE INTERPOLATE SPACE alphanum (SPACE styles)?
private fun linkStyleStatement(i: Ref.IntRef, k: List<Int>, x: List<String>, db: AgentflowDb, s: List<Int>, src: String, source: String) {
    i.element++   // LINKSTYLE
    expect(k, i, x, s, src, source, 78)   // SPACE
    val ids = ArrayList<String>()
    if (k[i.element] == 13) {             // DEFAULT
        ids.add(x[i.element++])
    } else {
        ids.add(expect(k, i, x, s, src, source, 34, "'DEFAULT'"))   // NUM
        while (k[i.element] == 40) { i.element++; ids.add(expect(k, i, x, s, src, source, 34)) }   // (',' NUM)*
    }
    expect(k, i, x, s, src, source, 78)   // SPACE
    // Without INTERPOLATE the rest of the line is plain styles; with it, the interpolation is
    // applied before any styles that follow.
    if (k[i.element] != 15) { db.updateLink(ids, stylesOpt(k, i, x, s, src, source)) ; return }   // styles
    i.element++
    expect(k, i, x, s, src, source, 78)   // SPACE
    val interpolate = alphanum(k, i, x, s, src, source)
    if (k[i.element] == 78) {
        i.element++
        val styl = stylesOpt(k, i, x, s, src, source)
        db.updateLinkInterpolate(ids, interpolate)
        db.updateLink(ids, styl)
    } else {
        db.updateLinkInterpolate(ids, interpolate)
    }
}

// the rest of a click link: (SPACE (LINK_TARGET | STR (SPACE LINK_TARGET)?))?
private fun linkTail(k: List<Int>, i: Ref.IntRef, db: AgentflowDb, x: List<String>, s: List<Int>, src: String, source: String, id: String, href: String) {
    if (k[i.element] != 78) { db.setLink(id, href) ; return }
    i.element++
    if (k[i.element] == 25) { val target = x[i.element++]; db.setLink(id, href, target); return }   // LINK_TARGET
    // A STR here is taken as the tooltip, and a link target may follow it after one space.
    val tip = expect(k, i, x, s, src, source, 11, "'LINK_TARGET'")   // tooltip
    if (k[i.element] == 78) { i.element++; db.setLink(id, href, expect(k, i, x, s, src, source, 25)) }   // SPACE LINK_TARGET
    else db.setLink(id, href)
    db.setTooltip(id, tip)
}

// CLICK id CALLBACKNAME CALLBACKARGS? (SPACE STR)?      /* callback, optional tooltip */
// CLICK id STR linkTail                                 /* link */
// CLICK id HREF STR linkTail                            /* link */
// CLICK id alphanum (SPACE STR)?                        /* callback, optional tooltip */
private fun clickStatement(x: List<String>, i: Ref.IntRef, k: List<Int>, db: AgentflowDb, s: List<Int>, src: String, source: String) {
    val id = x[i.element++]
    when (k[i.element]) {
        18 -> { i.element++; linkTail(k, i, db, x, s, src, source, id, expect(k, i, x, s, src, source, 11)) }   // HREF STR
        8 -> {                                  // callback name
            val callback = x[i.element++]
            val hasArgs = k[i.element] == 9                      // callback arguments
            val args = if (hasArgs) x[i.element++] else null
            var tip: String? = null
            // A callback may be followed by one space and a STR tooltip; the tooltip is set after
            // the click event.
            if (k[i.element] == 78) { i.element++; tip = expect(k, i, x, s, src, source, 11, "") }   // SPACE STR
            if (hasArgs) db.setClickEvent(id, callback, args) else db.setClickEvent(id, callback)
            if (tip != null) db.setTooltip(id, tip)
        }
        11 -> { val url = x[i.element++]       // STR: the link
            linkTail(k, i, db, x, s, src, source, id, url)
        }
        else -> {
            val call = alphanum(k, i, x, s, src, source)
            if (k[i.element] == 78) { i.element++; val tip = expect(k, i, x, s, src, source, 11, ""); db.setClickEvent(id, call); db.setTooltip(id, tip) }   // SPACE STR
            else db.setClickEvent(id, call)
        }
    }
}

// header := SPACE textNoTags ('[' text ']')? SHAPE_DATA?, followed by a separator
// (which is left for the caller to consume)
private fun header(k: List<Int>, i: Ref.IntRef, dla: Ref.IntRef, dlb: Ref.IntRef, x: List<String>, s: List<Int>, src: String, source: String, star: Int): Frame {
    expect(k, i, x, s, src, source, 78, SEPARATORS)   // SPACE
    val id = textNoTags(k, i, x, s, src, source)
    var label = FlowText("", "text")
    if (k[i.element] == 74) {           // bracketed title
        i.element++
        label = text(k, i, x, s, src, source)
        closed(k, i, x, s, src, source, 73)
    }
    val data = if (k[i.element] == 7) shapeData(dla, i, x, k, dlb) else null   // SHAPE_DATA
    if (!SEPARATOR[k[i.element]]) fail(k, i, s, src, source, "'COMMENT', 'SEMI', 'NEWLINE', 'EOF', 'SHAPE_DATA'")
    return Frame(false, star, id, label, data, dla.element, dlb.element, ArrayList(), false)
}

// One statement. A vertex statement returns its vertex ids, a connector its id, an
// accessibility statement its value and a direction a DirStatement; the other
// statements return NO_ITEMS.
private fun statement(k: List<Int>, i: Ref.IntRef, db: AgentflowDb, x: List<String>, s: List<Int>, src: String, source: String, dla: Ref.IntRef, dlb: Ref.IntRef, lc: List<Int>, pendingData: Ref.ObjectRef<String?>): Any {
    val t = k[i.element]
    when (t) {
        12 -> { i.element++                 // STYLE
            expect(k, i, x, s, src, source, 78)   // SPACE
            val id = idString(k, i, x, s, src, source)
            expect(k, i, x, s, src, source, 78)   // SPACE
            db.addVertex(id, null, null, stylesOpt(k, i, x, s, src, source))   // styles
            separator(k, i, s, src, source); return NO_ITEMS
        }
        14 -> { // LINKSTYLE
            linkStyleStatement(i, k, x, db, s, src, source)
            separator(k, i, s, src, source); return NO_ITEMS
        }
        16 -> { i.element++                 // CLASSDEF
            expect(k, i, x, s, src, source, 78)   // SPACE
            val id = idString(k, i, x, s, src, source)
            expect(k, i, x, s, src, source, 78)   // SPACE
            db.addClass(id, stylesOpt(k, i, x, s, src, source))   // styles
            separator(k, i, s, src, source); return NO_ITEMS
        }
        17 -> { i.element++                 // CLASS
            expect(k, i, x, s, src, source, 78)   // SPACE
            val ids = idString(k, i, x, s, src, source)
            expect(k, i, x, s, src, source, 78)   // SPACE
            db.setClass(ids, idString(k, i, x, s, src, source))
            separator(k, i, s, src, source); return NO_ITEMS
        }
        19 -> {                          // CLICK
            clickStatement(x, i, k, db, s, src, source)
            separator(k, i, s, src, source); return NO_ITEMS
        }
        28, 29, 30, 31, 32 -> {          // direction
            i.element++
            return DirStatement(DIRECTIONS[t - 28])
        }
        6 -> {                           // multi-line accessibility description
            val value = jsTrim(x[i.element++])
            db.applyAccDescription(value)
            return value
        }
        4 -> {                           // accessibility description
            i.element++
            val value = jsTrim(expect(k, i, x, s, src, source, 5))
            db.applyAccDescription(value)
            return value
        }
        2 -> {                           // accessibility title
            i.element++
            val value = jsTrim(expect(k, i, x, s, src, source, 3))
            db.applyAccTitle(value)
            return value
        }
        22 -> {                          // connector
            val star = i.element++
            val frame = header(k, i, dla, dlb, x, s, src, source, star)
            // The separator token's index is kept to give the connector mapping its end span.
            val sep = i.element++        // separator after the header
            val nodeId = frame.id!!
            val cid    = db.addConnector(nodeId, frame.title)
            attachData(db, lc, cid, frame)
            // Both spans cover a single token: the keyword that opened the connector and the
            // separator after its header.
            db.addConnectorMapping(frame.id, frame.title, span(lc, frame.at, frame.at), span(lc, sep, sep))
            return cid
        }
        else -> {                      // vertex statement
            if (!ID[k[i.element]]) fail(k, i, s, src, source, STATEMENT_START)
            val stmts = vertexStatement(i, pendingData, dla, dlb, k, db, x, s, src, source, lc)
            separator(k, i, s, src, source)
            return stmts
        }
    }
}

// document := (separator | statement | ('flow' header? | 'global') document 'end')*
// Inside a block every separator text and every statement result (except empty lists)
// is collected into the block's item list; 'end' closes the innermost open block.
private fun document(k: List<Int>, i: Ref.IntRef, db: AgentflowDb, x: List<String>, lc: List<Int>, s: List<Int>, src: String, source: String, dla: Ref.IntRef, dlb: Ref.IntRef, pendingData: Ref.ObjectRef<String?>) {
    val open = ArrayList<Frame>()
    var list: MutableList<Any?> = ArrayList()
    var collect = false
    while (true) {
        when (k[i.element]) {
            0 -> break   // end of input
            66 -> { i.element++; continue }   // COMMENT
            39, 77, 78, 79 -> {   // separators and spaces
                if (collect) list.add(x[i.element])
                i.element++; continue
            }
            21, 23 -> {              // flow block with optional header | global block
                val t = k[i.element]
                val star = i.element++
                val head = if (t == 23 || SEPARATOR[k[i.element]]) {
                    // The frame saves the enclosing list and collect flag, which are restored when
                    // the matching 'end' pops it.
                    val f = Frame(t == 23, star, null, null, null, 0, 0, list, collect)
                    separator(k, i, s, src, source)
                    f
                } else {
                    val f = header(k, i, dla, dlb, x, s, src, source, star); f.list = list; f.collect = collect
                    // header() checks that a separator follows but leaves it in place; this
                    // consumes it.
                    i.element++   // separator
                    f
                }
                // Each block starts its own item list, and collecting is turned on inside any
                // block, nested or not.
                open.add(head); list = ArrayList(); collect = true
                continue
            }
            24 -> {                                  // end
                if (!open.isEmpty()) {
                    val frame = open.removeAt(open.size - 1)
                    val star = i.element++    // the 'end' token
                    if (frame.global) {
                        db.addGlobal(list)
                        list = frame.list
                        collect = frame.collect
                    }
                    else {
                        val subId = db.addSubGraph(frame.id, list, frame.title, "flow")
                        attachData(db, lc, subId, frame)
                        db.addSubgraphMapping(frame.id, frame.title, span(lc, frame.at, frame.at), span(lc, star, star))
                        list = frame.list
                        collect = frame.collect
                        // A closed subgraph is added to the enclosing block's items only when that
                        // block is itself collecting, so top-level subgraphs are not collected.
                        if (collect) list.add(subId)
                    }
                    continue
                }
            }
            else -> {
                val v = statement(k, i, db, x, s, src, source, dla, dlb, lc, pendingData)
                // Empty lists from style, class and click statements are not collected, while
                // DirStatement, accessibility values, connector ids and vertex id lists are.
                if (collect && (v !is List<*> || v.isNotEmpty())) list.add(v)
                continue
            }
        } // when
        // Reached only when 'end' arrives with no open block; the token is left unconsumed so
        // parseAgentflow sees a token other than end of input and reports the statement-start
        // error there.
        break   // 'end' without an open block; the caller reports it
    }
    // Any frame still open at end of input is reported as a missing 'end'.
    if (open.size > 0) fail(k, i, s, src, source, "'end'")   // unterminated block
}
