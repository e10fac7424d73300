/*
 * Turns event-modeling source text into an EventModelAst. tokenize splits the text using
 * EVENTMODELING_TOKENS, and a Reader walks the resulting Int kinds. parseEventModel dispatches on
 * the current kind to read each top-level statement. Kinds are positions in EVENTMODELING_TOKENS,
 * so T and the kind sets here depend on that list's order. Helpers each read one piece and advance
 * the shared position r.i.
 */
package pele.diagrams.eventmodeling

import pele.diagrams.common.ACC_TITLE
import pele.diagrams.common.DIRECTIVE
import pele.diagrams.common.Reader
import pele.diagrams.common.SINGLE_LINE_COMMENT
import pele.diagrams.common.TokenType
import pele.diagrams.common.YAML
import pele.diagrams.common.accDescr
import pele.diagrams.common.keyword
import pele.diagrams.common.titleBefore
import pele.diagrams.common.tokenize
import pele.js.JsRegExp

/**
 * Keyword tokens list this under longer, and ID_KINDS follows that link so keywords can also serve
 * as identifiers.
 */
private val EM_ID = TokenType("EM_ID", JsRegExp("[_a-zA-Z][\\w_]*", "y"))

private val WORDS = listOf(
    "resetframe", "readmodel", "processor", "timeframe", "command", "entity", "event", "jsobj",
    "figma", "given", "json", "salt", "html", "text", "data", "note", "when", "then",
    "rmo", "cmd", "evt", "pcr", "uri",
)

/**
 * A token's position in this list is its kind. T.keyword hardcodes 0, so the eventmodeling keyword
 * must stay first, and inserting an entry shifts every later index.
 */
val EVENTMODELING_TOKENS: List<TokenType> = listOf(
    keyword("eventmodeling").copy(longer = listOf(EM_ID)),
    *WORDS.map { word(it) }.toTypedArray(),
    sign("->>"), word("gwt"), word("ui"), word("md"), word("tf"), sign("[["), sign("]]"), word("rf"), sign("`"), sign("."),
    TokenType("EM_FID", JsRegExp("\\d{1,3}", "y")),
    TokenType("EM_DATA_INLINE", JsRegExp("\\{(.*)\\}|\"(.*)\"|'(.*)'", "y")),
    TokenType("EM_DATA_BLOCK", JsRegExp("\\{[\\t ]*\\r?\\n(?:[\\S\\s]*?\\r?\\n)?\\}(?:\\r?\\n|(?!\\S))", "y")),
    accDescr("EM_ACC_DESCR"),
    ACC_TITLE.copy(name = "EM_ACC_TITLE"),
    titleBefore("\\w").copy(name = "EM_TITLE"),
    EM_ID,
    TokenType("EM_WS", JsRegExp("\\s+", "y"), hidden = true),
    YAML.copy(name = "EM_YAML"), DIRECTIVE.copy(name = "EM_DIRECTIVE"), SINGLE_LINE_COMMENT.copy(name = "EM_SINGLE_LINE_COMMENT"),
    TokenType("EM_ML_COMMENT", JsRegExp("\\/\\*[\\s\\S]*?\\*\\/", "y"), hidden = true),
    TokenType("EM_SL_COMMENT", JsRegExp("\\/\\/[^\\n\\r]*", "y"), hidden = true),
)

/**
 * Returns the first token type with this name, or -1 if no token type has it.
 */
internal fun index(name: String): Int = EVENTMODELING_TOKENS.indexOfFirst { it.name == name }
private fun kinds(names: List<String>) = names.map(::index).toSet()

private fun word(text: String): TokenType = TokenType(text, text, longer = listOf(EM_ID))
private fun sign(text: String): TokenType = TokenType(text, text)

/**
 * Each set joins a short keyword with its long spelling, so tf and timeframe both start a time
 * frame.
 */
private val TIME_FRAME = kinds(listOf("tf", "timeframe"))
private val RESET_FRAME = kinds(listOf("rf", "resetframe"))
private val ENTITY_TYPE = kinds(listOf("rmo", "readmodel", "ui", "cmd", "command", "evt", "event", "pcr", "processor"))
private val DATA_TYPE = kinds(listOf("json", "jsobj", "figma", "salt", "uri", "md", "html", "text"))

/** EM_ID and every keyword that lists EM_ID as its alternate name. */
private val ID_KINDS = EVENTMODELING_TOKENS.indices.filter { k ->
    EVENTMODELING_TOKENS[k] === EM_ID || EVENTMODELING_TOKENS[k].longer?.contains(EM_ID) == true
}.toSet()

fun parseEventModel(src: String): EventModelAst {
    val r = Reader(tokenize(src, EVENTMODELING_TOKENS, "eventmodeling"), EVENTMODELING_TOKENS, "eventmodeling")
    val ast = EventModelAst(source = src)
    r.expect(T.keyword)
    while (!at(r, -1)) {
        // Past the last kind, getOrNull yields null, which matches no branch and falls to the
        // failing else.
        val k = r.kinds.getOrNull(r.i)
        when {
            k == T.accDescr -> ast.accDescr = r.take()
            k == T.accTitle -> ast.accTitle = r.take()
            k == T.title -> ast.title = r.take()
            k == T.entity -> {
                r.i++
                ast.modelEntities += EmModelEntity(qualifiedName(r))
            }
            // Time and reset frames share one grammar. For example, tf 02 evt Cart.Added ->> 01
            // gives name 02, entity type evt, identifier Cart.Added and one source frame 01.
            k != null && (k in TIME_FRAME || k in RESET_FRAME) -> {
                val frame = EmFrame(
                    if (k in TIME_FRAME) "EmTimeFrame" else "EmResetFrame", "", "", "", mutableListOf(),
                    offset = r.tokens.starts[r.i],
                )
                r.i++
                frame.name = r.expect(T.frameId)
                frame.modelEntityType = one(r, ENTITY_TYPE, "an entity type")
                frame.entityIdentifier = qualifiedName(r)
                while (r.accept(T.arrow)) frame.sourceFrames += Ref(r.expect(T.frameId))
                if (r.accept(T.open)) {
                    frame.dataReference = Ref(id(r))
                    r.expect(T.close)
                }
                // If a type is given, inline data must follow it.
                if (at(r, T.tick) || at(r, T.inline)) {
                    dataType(r)?.let { frame.dataType = it }
                    frame.dataInlineValue = r.expect(T.inline)
                }
                ast.frames += frame
            }
            k == T.data -> {
                r.i++
                val d = EmDataEntity(id(r), dataBlockValue = "")
                dataType(r)?.let { d.dataType = it }
                d.dataBlockValue = r.expect(T.block)
                ast.dataEntities += d
            }
            k == T.note -> {
                r.i++
                val n = EmNoteEntity(Ref(r.expect(T.frameId)), dataBlockValue = "")
                dataType(r)?.let { n.dataType = it }
                n.dataBlockValue = r.expect(T.block)
                ast.noteEntities += n
            }
            k == T.gwt -> {
                r.i++
                val g = EmGwt(Ref(r.expect(T.frameId)), mutableListOf(), mutableListOf(), mutableListOf())
                r.expect(T.given)
                g.givenStatements = statements(r)
                if (r.accept(T.`when`)) g.whenStatements = statements(r)
                r.expect(T.then)
                g.thenStatements = statements(r)
                ast.gwtEntities += g
            }
            else -> r.fail("a frame, an entity, a data block, a note, or a specification")
        }
    }
    return ast
}

private fun at(r: Reader, kind: Int) = r.kinds.getOrNull(r.i) == kind
private fun has(r: Reader, set: Set<Int>) = r.kinds.getOrNull(r.i) in set
/**
 * Takes the current token if its kind is in set; otherwise it passes the expected description to
 * r.fail.
 */
private fun one(r: Reader, set: Set<Int>, expected: String) = if (has(r, set)) r.take() else r.fail(expected)

/** Reads an identifier, which may also be spelt like a keyword. */
private fun id(r: Reader): String = one(r, ID_KINDS, "token of type 'EM_ID'")

/**
 * Reads dot-separated identifiers into one string, so Cart . Item becomes Cart.Item.
 */
private fun qualifiedName(r: Reader): String {
    var name = id(r)
    while (r.accept(T.dot)) name += "." + id(r)
    return name
}

/**
 * Returns null without consuming anything when no backtick is present.
 */
private fun dataType(r: Reader): String? {
    if (!r.accept(T.tick)) return null
    val type = one(r, DATA_TYPE, "a data type")
    r.expect(T.tick)
    return type
}

/**
 * Requires at least one type-and-id pair and continues while the next token is an entity type. The
 * type is discarded and only the id is kept.
 */
private fun statements(r: Reader): MutableList<EmGwtStatement> {
    val out = mutableListOf<EmGwtStatement>()
    do {
        one(r, ENTITY_TYPE, "an entity type")
        out += EmGwtStatement(Ref(id(r)))
    } while (has(r, ENTITY_TYPE))
    return out
}
