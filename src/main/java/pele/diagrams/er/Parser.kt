/*
 * Parses ER diagram source into calls on an ErDb by recursive descent over the parallel token
 * arrays returned by tokenize. Every local function reads and advances the single cursor i[0], and
 * fail reports the token under that cursor. The main loop picks a statement by the current token
 * type and hands the parsed values to db. Subgraphs use a stack of Frames: while inside one, each
 * statement's names, keywords or values are also added to the innermost frame's list. On 'end',
 * that list goes to addSubGraph, and the returned id is added to the enclosing subgraph, if there
 * is one.
 */
package pele.diagrams.er

import pele.syntaxError
import pele.js.jsSlice
import pele.js.jsTrim

/**
 * Maps cardinality token types to the names stored in RelSpec. Its key set also decides whether an
 * entity statement is a relationship.
 */
private val CARDINALITY = mapOf(
    T.ZERO_OR_ONE to "ZERO_OR_ONE",
    T.ZERO_OR_MORE to "ZERO_OR_MORE",
    T.ONE_OR_MORE to "ONE_OR_MORE",
    T.ONLY_ONE to "ONLY_ONE",
    T.MD_PARENT to "MD_PARENT",
)

/**
 * The order matches the consecutive constants direction_tb through direction_lr, so an index is
 * found by subtraction: direction_rl (20) minus direction_tb (18) gives 2, which is "RL".
 */
private val DIRECTIONS = listOf("TB", "BT", "RL", "LR")

/**
 * NAME, CARDS and LINE are the expected-token lists quoted in syntax error messages. LINE lists
 * every token that can start a top-level statement.
 */
private const val NAME = "'UNICODE_TEXT', 'NUM', 'ENTITY_NAME', 'DECIMAL_NUM', 'ENTITY_ONE'"
private const val CARDS = "'ZERO_OR_ONE', 'ZERO_OR_MORE', 'ONE_OR_MORE', 'ONLY_ONE', 'MD_PARENT'"
private const val LINE = "'EOF', 'NEWLINE', 'title', 'acc_title', 'acc_descr', " +
    "'acc_descr_multiline_value', 'SUBGRAPH', 'direction_tb', 'direction_bt', " +
    "'direction_rl', 'direction_lr', 'CLASSDEF', 'CLASS', 'STYLE', $NAME"

fun parseEr(src: String, db: ErDb) {
    val t = tokenize(src)
    val types = t.types
    val texts = t.texts
    val starts = t.starts
    // The cursor into types, texts and starts. It is shared by every local function below, and
    // each one consumes tokens by advancing i[0].
    val i = intArrayOf(0)

    fun fail(expected: String): Nothing {
        val tt = types[i[0]]
        // Lexer errors carry no expected-token message; the lexical flag selects that report form.
        if (tt == T.ERROR) throw syntaxError("er", src, starts[i[0]], "", lexical = true)
        // For CHAR tokens the message shows the actual character; for other tokens it shows the
        // token's name.
        val name = if (tt == T.CHAR) texts[i[0]] else TOKEN_NAMES[tt]
        throw syntaxError("er", src, starts[i[0]], "Expecting $expected, got '$name'")
    }

    fun expectType(type: Int): String {
        if (types[i[0]] != type) fail("'${TOKEN_NAMES[type]}'")
        return texts[i[0]++]
    }

    fun separator() {
        if (types[i[0]] == T.NEWLINE || types[i[0]] == T.SEMI || types[i[0]] == T.EOF) i[0]++
        else fail("'EOF', 'NEWLINE', 'SEMI'")
    }

    fun isName(tt: Int) =
        tt == T.UNICODE_TEXT || tt == T.NUM || tt == T.ENTITY_NAME ||
            tt == T.DECIMAL_NUM || tt == T.ENTITY_ONE

    fun entityName(): String {
        val tt = types[i[0]]
        if (!isName(tt)) fail(NAME)
        val text = texts[i[0]++]
        // Quoted ENTITY_NAME tokens lose their first and last characters. The other name kinds are
        // returned exactly as lexed.
        return if (tt == T.ENTITY_NAME) jsSlice(text, 1, -1) else text
    }

    // Reads one or more comma-separated ids. An empty list is impossible because the first id is
    // required.
    fun idList(): MutableList<String> {
        val ids = mutableListOf<String>()
        while (true) {
            if (types[i[0]] != T.UNICODE_TEXT && types[i[0]] != T.STYLE_TEXT) {
                fail("'UNICODE_TEXT', 'STYLE_TEXT'")
            }
            ids += texts[i[0]++]
            if (types[i[0]] == T.COMMA) i[0]++ else break
        }
        return ids
    }

    // Adjacent style tokens are joined into one entry until a comma, so STYLE_TEXT "fill", COLON
    // ":", STYLE_TEXT "red" becomes the single entry "fill:red".
    fun stylesOpt(): MutableList<String> {
        fun isStyle(tt: Int) =
            tt == T.STYLE_TEXT || tt == T.NUM || tt == T.COLON || tt == T.BRKT
        val styles = mutableListOf<String>()
        while (true) {
            if (!isStyle(types[i[0]])) fail("'STYLE_TEXT', 'COLON', 'NUM', 'BRKT'")
            var s = texts[i[0]++]
            while (isStyle(types[i[0]])) s += texts[i[0]++]
            styles += s
            if (types[i[0]] == T.COMMA) i[0]++ else break
        }
        return styles
    }

    // The first cardinality belongs to the right-hand entity, the second to the left-hand one.
    fun relSpec(): RelSpec {
        // The caller has just checked that this token is a CARDINALITY key, so the non-null
        // assertion holds.
        val cardB = CARDINALITY[types[i[0]++]]!!
        val relType = when (types[i[0]]) {
            T.NON_IDENTIFYING -> "NON_IDENTIFYING"
            T.IDENTIFYING -> "IDENTIFYING"
            else -> fail("'NON_IDENTIFYING', 'IDENTIFYING'")
        }
        i[0]++
        val cardA = CARDINALITY[types[i[0]]] ?: fail(CARDS)
        i[0]++
        return RelSpec(cardA, relType, cardB)
    }

    fun role(): String {
        val tt = types[i[0]]
        if (tt != T.WORD && tt != T.ENTITY_NAME && tt != T.UNICODE_TEXT) {
            fail("'UNICODE_TEXT', 'ENTITY_NAME', 'WORD'")
        }
        val text = texts[i[0]++]
        // UNICODE_TEXT is kept whole, while WORD and ENTITY_NAME lose their first and last
        // characters.
        return if (tt == T.UNICODE_TEXT) text else jsSlice(text, 1, -1)
    }

    fun isChar(ch: String) = types[i[0]] == T.CHAR && texts[i[0]] == ch

    // Each attribute is a type, an optional "?", a name, optional comma-separated keys and an
    // optional comment. The loop stops at BLOCK_STOP without consuming it (block does that). The
    // list comes back in reverse source order.
    fun attributes(): List<ParsedAttribute> {
        val attributes = mutableListOf<ParsedAttribute>()
        do {
            var type = expectType(T.ATTRIBUTE_WORD)
            // A "?" is appended to the type, so "string" followed by "?" becomes "string?".
            if (isChar("?")) type += texts[i[0]++]
            if (types[i[0]] != T.ATTRIBUTE_WORD) {
                // Once a "?" has been consumed, the message stops offering '?' as an option.
                fail(if (type.endsWith("?")) "'ATTRIBUTE_WORD'" else "'ATTRIBUTE_WORD', '?'")
            }
            val attribute = ParsedAttribute(type, texts[i[0]++])
            if (types[i[0]] == T.ATTRIBUTE_KEY) {
                val keys = mutableListOf(texts[i[0]++])
                while (isChar(",")) {
                    i[0]++
                    keys += expectType(T.ATTRIBUTE_KEY)
                }
                attribute.keys = keys
            }
            if (types[i[0]] == T.COMMENT) {
                attribute.comment = jsSlice(texts[i[0]++], 1, -1)
            }
            attributes += attribute
        } while (types[i[0]] != T.BLOCK_STOP)
        return attributes.reversed()
    }

    fun block(): List<ParsedAttribute>? {
        // Returns null both when there is no block and when the block is empty, so callers skip
        // addAttributes in either case.
        if (types[i[0]] != T.BLOCK_START) return null
        i[0]++
        if (types[i[0]] == T.BLOCK_STOP) {
            i[0]++
            return null
        }
        val attributes = attributes()
        i[0]++ // BLOCK_STOP
        return attributes
    }

    // Handles three forms: an aliased entity, a relationship, and a plain entity with an optional
    // attribute block. It returns every entity name the statement touches so the caller can record
    // them in a subgraph.
    fun entityStatement(): List<String> {
        val a = entityName()
        var t = types[i[0]]
        if (t == T.SQS) { // ENTITY[alias]
            i[0]++
            val alias = entityName()
            expectType(T.SQE)
            var classes: MutableList<String>? = null
            if (types[i[0]] == T.STYLE_SEPARATOR) {
                i[0]++
                classes = idList()
            }
            val attrs = block()
            // The entity is registered before its attributes and classes are applied to it.
            db.addEntity(a, alias)
            if (attrs != null) db.addAttributes(a, attrs)
            if (classes != null) db.setClass(listOf(a), classes)
            return listOf(a)
        }
        var classes: MutableList<String>? = null
        if (t == T.STYLE_SEPARATOR) {
            i[0]++
            classes = idList()
            t = types[i[0]]
        }
        // This check comes after the optional class list, so "a:::c ||--o{ b : r" is still read as
        // a relationship.
        if (t in CARDINALITY) { // relationship statement
            val spec = relSpec()
            val b = entityName()
            var classesB: MutableList<String>? = null
            if (types[i[0]] == T.STYLE_SEPARATOR) {
                i[0]++
                classesB = idList()
            }
            expectType(T.COLON)
            val label = role()
            // Both entities are registered before the relationship that refers to them.
            db.addEntity(a)
            db.addEntity(b)
            db.addRelationship(a, label, b, spec)
            if (classes != null) db.setClass(listOf(a), classes)
            if (classesB != null) db.setClass(listOf(b), classesB)
            return listOf(a, b)
        }
        val attrs = block()
        db.addEntity(a)
        if (attrs != null) db.addAttributes(a, attrs)
        if (classes != null) db.setClass(listOf(a), classes)
        return listOf(a)
    }

    expectType(T.ER_DIAGRAM)
    // The bottom frame stands for the top level. 'end' is rejected unless nested, so that frame is
    // never popped or passed to addSubGraph. nested always equals frames.size > 1.
    val frames = mutableListOf(Frame("", "", mutableListOf()))
    var frame = frames[0]
    var nested = false

    loop@ while (true) {
        val tt = types[i[0]]
        when {
            tt == T.EOF -> {
                i[0]++
                if (nested) fail("'END', " + LINE)
                return
            }
            tt == T.NEWLINE -> { i[0]++; continue@loop }
            tt == T.acc_title -> {
                i[0]++
                val v = jsTrim(expectType(T.acc_title_value))
                db.applyAccTitle(v)
                // Accessibility values always go to db, and inside a subgraph they are also
                // recorded in the frame.
                if (nested) frame.list += v
                continue@loop
            }
            tt == T.acc_descr -> {
                i[0]++
                val v = jsTrim(expectType(T.acc_descr_value))
                db.applyAccDescription(v)
                if (nested) frame.list += v
                continue@loop
            }
            tt == T.acc_descr_multiline_value -> {
                val v = jsTrim(texts[i[0]++])
                db.applyAccDescription(v)
                if (nested) frame.list += v
                continue@loop
            }
            tt == T.direction_tb || tt == T.direction_bt ||
                tt == T.direction_rl || tt == T.direction_lr -> {
                i[0]++
                val dir = DIRECTIONS[tt - T.direction_tb]
                // Inside a subgraph, a direction becomes a DirStmt for that subgraph and does not
                // change the diagram's direction.
                if (nested) frame.list += DirStmt(dir) else db.applyDirection(dir)
                continue@loop
            }
            tt == T.END_KW -> {
                if (!nested) fail(LINE)
                i[0]++ // 'end'
                val id = db.addSubGraph(frame.id, frame.list, frame.title)
                frames.removeAt(frames.lastIndex)
                frame = frames.last()
                nested = frames.size > 1
                if (nested) frame.list += id
                continue@loop
            }
            tt == T.SUBGRAPH -> {
                i[0]++ // 'subgraph'
                var id = entityName()
                // The title defaults to the id. A bracketed title of several names is joined with
                // single spaces, so "[Order Items]" gives "Order Items".
                var title = id
                if (types[i[0]] == T.SQS) {
                    i[0]++
                    title = entityName()
                    while (isName(types[i[0]])) {
                        title += " " + entityName()
                    }
                    expectType(T.SQE)
                }
                separator()
                frame = Frame(id, title, mutableListOf())
                frames += frame
                nested = true
                continue@loop
            }
            tt == T.CLASSDEF -> {
                // Only the keyword text goes into the frame list, not the class ids.
                val keyword = texts[i[0]++]
                val id = idList()
                val attrs = stylesOpt()
                separator()
                db.addClass(id, attrs)
                if (nested) frame.list += keyword
                continue@loop
            }
            tt == T.CLASS -> {
                val keyword = texts[i[0]++]
                val ids = idList()
                val classes = idList()
                db.setClass(ids, classes)
                if (nested) frame.list += keyword
                continue@loop
            }
            tt == T.STYLE -> {
                val keyword = texts[i[0]++]
                val ids = idList()
                val styles = stylesOpt()
                separator()
                db.addCssStyles(ids, styles)
                if (nested) frame.list += keyword
                continue@loop
            }
            // Each entity touched by the statement, including both ends of a relationship, is
            // recorded in the current subgraph.
            isName(tt) -> {
                val names = entityStatement()
                if (nested) for (n in names) frame.list += n
                continue@loop
            }
            else -> { // error
                // The expected list includes 'END' only while a subgraph is open.
                fail(if (nested) "'END', " + LINE else LINE)
            }
        }
    }
}
