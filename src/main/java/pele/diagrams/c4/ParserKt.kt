/*
 * Parses C4 diagram text in one pass and records what it finds in a C4Db. tokenize turns the
 * source into parallel type/start/end lists, and a single cursor i moves through them. The local
 * functions share that cursor, so each one starts at the token it needs and leaves i just past
 * what it used. The caller's loop parses one statement at a time and hands each to a db method. It
 * counts open boundary blocks and calls popBoundaryParseStack when one closes. The header token's
 * text goes to setC4Type last, after every statement has been recorded.
 */
package pele.diagrams.c4

import pele.js.jsSlice
import pele.js.jsSubstring
import pele.js.jsTrim
import pele.syntaxError

/** Element kinds reachable via addPersonOrSystem / addContainer / addComponent. */
private val KINDS: List<String> = listOf(
    "person", "external_person",
    "system", "system_db", "system_queue", "external_system", "external_system_db", "external_system_queue",
    "container", "container_db", "container_queue", "external_container", "external_container_db", "external_container_queue",
    "component", "component_db", "component_queue", "external_component", "external_component_db", "external_component_queue",
)
/** Relationship kinds reachable via addRel. */
private val REL_TYPES: List<String> = listOf("rel", "birel", "rel_u", "rel_d", "rel_l", "rel_r", "rel_b", "rel")
/** Deployment node kinds reachable via addDeploymentNode. */
private val NODE_TYPES: List<String> = listOf("node", "nodeL", "nodeR")

/**
 * Only the text of the "expected" list in the error raised when the first token fails the header
 * check.
 */
private const val HEADERS: String = "'direction_tb', 'direction_bt', 'direction_rl', 'direction_lr', 'C4_CONTEXT', 'C4_CONTAINER', 'C4_COMPONENT', 'C4_DYNAMIC', 'C4_DEPLOYMENT'"

/**
 * The expected-token text used when an attribute list holds no attribute at all.
 */
private const val ATTRIBUTES: String = "'STR', 'STR_KEY', 'ATTRIBUTE', 'ATTRIBUTE_EMPTY'"

/**
 * Title and accessibility statements, which parseC4Other consumes.
 */
private fun isOther(t: Int): Boolean = t == T.title || t == T.accDescription || t == T.acc_title || t == T.acc_descr || t == T.acc_descr_multiline_value

/**
 * Relies on ids PERSON (19) through UPDATE_LAYOUT_CONFIG (56) being contiguous; that range covers
 * elements, boundaries, nodes, relations and style updates.
 */
private fun isDiagram(t: Int): Boolean = t >= T.PERSON && t <= T.UPDATE_LAYOUT_CONFIG

/** Parses C4 diagram source into [db]; any grammar violation throws a syntax error. */
fun parseC4(src: String, db: C4Db) {
    // The three lists are indexed by token position, so starts[k] and ends[k] belong to the token
    // of types[k].
    val tokens = tokenize(src)
    val types = tokens.types
    val starts = tokens.starts
    val ends = tokens.ends
    // Shared cursor: each local function reads types[i] and moves it past whatever it consumes.
    var i = 0

    fun parseC4Text(at: Int): String = src.jsSlice(starts[at], ends[at])

    // Reports at the current token. A lexer ERROR token produces a syntax error with an empty
    // message; any other token names both the expected and the actual token.
    fun parseC4Fail(expected: String): Nothing {
        val t = types[i]
        if (t == T.ERROR) throw syntaxError("c4", src, starts[i], "", true)
        throw syntaxError("c4", src, starts[i], "Expecting $expected, got '${TOKEN_NAMES[t]}'")
    }

    // Consumes exactly one token of the given type, or fails at the current token.
    fun parseC4Expect(type: Int) {
        if (types[i] != type) parseC4Fail("'${TOKEN_NAMES[type]}'")
        i++
    }

    // Collects consecutive attribute tokens and stops, without consuming it, at the first token
    // that is not one. For example, STR STR_KEY STR_VALUE RBRACE gives [trimmed text, C4Named(key,
    // value)] and leaves i on RBRACE. An empty list is a syntax error, so every element, relation
    // or style statement needs at least one argument.
    fun parseC4Attributes(): MutableList<Any> {
        val attrs = mutableListOf<Any>()
        while (true) {
            when (types[i]) {
                T.ATTRIBUTE_EMPTY -> { attrs.add(""); i++ }
                T.STR -> { attrs.add(parseC4Text(i++).jsTrim()) }
                T.STR_KEY -> {
                    // After this step i points at the token after the key, so the key is read at i
                    // - 1 and the value at i.
                    i++
                    if (types[i] != T.STR_VALUE) parseC4Fail("'STR_VALUE'")
                    attrs.add(C4Named(parseC4Text(i - 1).jsTrim(), parseC4Text(i).jsTrim()))
                    i++
                }
                else -> break
            }
        }
        if (attrs.size == 0) parseC4Fail(ATTRIBUTES)
        return attrs
    }

    fun parseC4Other(t: Int) {
        when (t) {
            // These two branches drop a fixed number of leading characters (6 and 15) and, unlike
            // the others, do not trim what remains.
            T.title -> db.setTitle(parseC4Text(i++).jsSubstring(6))
            T.accDescription -> db.setAccDescription(parseC4Text(i++).jsSubstring(15))
            T.acc_descr_multiline_value -> db.setAccDescription(parseC4Text(i++).jsTrim())
            else -> {
                // acc_title and acc_descr take two tokens: the keyword, then a separate value
                // token, which must come next.
                i++
                if (t == T.acc_title) {
                    if (types[i] != T.acc_title_value) parseC4Fail("'acc_title_value'")
                    db.setTitle(parseC4Text(i++).jsTrim())
                } else {
                    if (types[i] != T.acc_descr_value) parseC4Fail("'acc_descr_value'")
                    db.setAccDescription(parseC4Text(i++).jsTrim())
                }
            }
        }
    }

    // Consumes the statement keyword and its attributes, then dispatches on contiguous id ranges.
    // It returns true only for boundaries and deployment nodes, which open a block that the caller
    // must later close with RBRACE.
    fun parseC4Diagram(t: Int): Boolean {
        i++
        var attrs = parseC4Attributes()
        var opensBlock = false
        when {
            // KINDS is indexed by t - PERSON. For example, PERSON (19) maps to 0, "person";
            // SYSTEM_EXT_QUEUE (26) maps to 7, "external_system_queue"; COMPONENT_EXT_QUEUE (38)
            // maps to 19.
            t <= T.SYSTEM_EXT_QUEUE -> db.addPersonOrSystem(KINDS[t - T.PERSON], attrs)
            t <= T.CONTAINER_EXT_QUEUE -> db.addContainer(KINDS[t - T.PERSON], attrs)
            t <= T.COMPONENT_EXT_QUEUE -> db.addComponent(KINDS[t - T.PERSON], attrs)
            t <= T.NODE_R -> {
                opensBlock = true
                when (t) {
                    // Inserts the boundary type as the third attribute, or at the end when fewer
                    // than two are present. [alias, label] becomes [alias, label, "ENTERPRISE"],
                    // and [alias] becomes [alias, "ENTERPRISE"]. BOUNDARY gets no insert.
                    T.ENTERPRISE_BOUNDARY -> attrs.add(minOf(2, attrs.size), "ENTERPRISE")
                    T.CONTAINER_BOUNDARY -> attrs.add(minOf(2, attrs.size), "CONTAINER")
                    T.SYSTEM_BOUNDARY -> attrs.add(minOf(2, attrs.size), "SYSTEM")
                }
                // NODE_TYPES is indexed by t - NODE, so NODE_L (44) gives "nodeL".
                // ENTERPRISE_BOUNDARY, SYSTEM_BOUNDARY and BOUNDARY all go to
                // addPersonOrSystemBoundary.
                if (t >= T.NODE) db.addDeploymentNode(NODE_TYPES[t - T.NODE], attrs)
                else if (t == T.CONTAINER_BOUNDARY) db.addContainerBoundary(attrs)
                else db.addPersonOrSystemBoundary(attrs)
                // Two block openings are accepted. One is "{" then a newline. The other is a
                // newline, then "{", then an optional newline.
                when (types[i]) {
                    T.LBRACE -> { i++; parseC4Expect(T.NEWLINE) }
                    T.NEWLINE -> { i++; parseC4Expect(T.LBRACE); if (types[i] == T.NEWLINE) i++ }
                    else -> parseC4Fail("'NEWLINE', 'LBRACE'")
                }
            }
            t <= T.REL_INDEX -> {
                // REL_INDEX discards its first attribute. Its REL_TYPES index is 53 - 46 = 7,
                // which is "rel" again, and REL_B (52) maps to 6, "rel_b".
                if (t == T.REL_INDEX) attrs = attrs.drop(1).toMutableList()
                db.addRel(REL_TYPES[t - T.REL], attrs)
            }
            t == T.UPDATE_EL_STYLE -> db.updateElStyle("update_el_style", attrs)
            t == T.UPDATE_REL_STYLE -> db.updateRelStyle("update_rel_style", attrs)
            else -> db.updateLayoutConfig("update_layout_config", attrs)
        }
        return opensBlock
    }

    // Only ids 14 to 18 (C4_CONTEXT through C4_DEPLOYMENT) are accepted as the first token, and a
    // newline must follow.
    if (types[i] !in T.C4_CONTEXT..T.C4_DEPLOYMENT) parseC4Fail(HEADERS)
    i++
    parseC4Expect(T.NEWLINE)

    // Number of boundary or node blocks still open; each one must be closed by RBRACE before EOF.
    var depth = 0
    // 0: start, 1: statement expected, 2: after a newline,
    // 3: after a title/accessibility statement, 4: after an element or a closing brace
    var state = 0
    var t = 0
    // States 0 and 1 require a statement. State 1, just after a block opens, also rejects title
    // and accessibility statements. State 2 accepts a statement or falls through to close
    // handling. States 3 and 4 require a newline, except that a diagram statement may follow a
    // title statement directly.
    while (true) {
        t = types[i]
        if (state != 3 && state != 4) {
            if (isDiagram(t)) {
                if (parseC4Diagram(t)) { depth++; state = 1 }
                else state = 4
                continue
            }
            if (isOther(t) && state != 1) {
                parseC4Other(t)
                state = 3
                continue
            }
            // In state 0 or 1 a missing statement is an error. This also means an empty block
            // body, "{" followed straight by "}", is rejected.
            if (state != 2) parseC4Fail("'title', 'accDescription', 'acc_title', 'acc_descr', 'acc_descr_multiline_value', 'PERSON', 'REL'")
        } else {
            // A newline ends the statement; extra blank lines are then accepted in state 2 only
            // when what follows is a statement or a close.
            if (t == T.NEWLINE) { i++; state = 2; continue }
            if (state == 3 && isDiagram(t)) { state = 1; continue }
        }
        // Reached on a non-statement token in state 2, or on a non-newline token in state 3 or 4.
        // At depth zero the loop ends and EOF is checked; inside a block the token must be a
        // closing brace.
        if (depth <= 0) break
        if (t != T.RBRACE) parseC4Fail("'NEWLINE', 'RBRACE'")
        i++
        db.popBoundaryParseStack()
        depth--
        state = 4
    }
    // A lexer EOF token followed by END must close the input. A last statement therefore needs no
    // trailing newline.
    if (t != T.EOF) parseC4Fail("'NEWLINE', 'EOF'")
    i++
    parseC4Expect(T.END)
    // Token 0 is always the header here, because the check before the loop required it.
    db.setC4Type(parseC4Text(0)) // the header token names the diagram type
}
