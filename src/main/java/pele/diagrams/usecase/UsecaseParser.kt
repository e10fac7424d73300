/*
 * Parses a usecase diagram from a token stream by recursive descent. A shared cursor p moves over
 * the parallel types, starts and ends arrays, and each source line becomes one GraphStatement
 * while what it declares is recorded into drafts. parseUsecase reads the header and calls line for
 * each statement. line hands off to topStatement, actors, entity or boundary, which use element,
 * name, metadata and relationTail to read names, shapes, stereotypes, classes and arrows. Every
 * non-blank line ends through lineEnd, which sets lastEnd so line can span the statement. JSON
 * bodies are only collected on the way and are parsed after EOF is confirmed, just before
 * resolveUsecase builds the model.
 */
package pele.diagrams.usecase

import java.util.Locale
import pele.PeleError
import pele.PeleErrorCode
import pele.PeleErrorInfo
import pele.js.at
import pele.js.charCodeAt
import pele.js.jsReplace
import pele.js.jsReplaceAll
import pele.js.jsSlice
import pele.js.jsSplit
import pele.js.jsTrim

/** Token type ids produced by the lexer. */
private const val TT_EOF = 0
private const val TT_USECASE = 1
private const val TT_ACTOR = 2
private const val TT_BOUNDARY = 3
private const val TT_END = 4
private const val TT_DIRECTION = 5
private const val TT_TD = 6
/**
 * TT_TD and TT_RL bound the inclusive id range that topStatement accepts as a direction value.
 */
private const val TT_RL = 10
private const val TT_NOTE = 11
private const val TT_FOR = 12
private const val TT_CLASS_DEF = 14
private const val TT_CLASS = 15
private const val TT_STYLE = 16
private const val TT_INCLUDE = 17
private const val TT_EXTEND = 18
private const val TT_TRUE = 19
private const val TT_FALSE = 20
private const val TT_IDENTIFIER = 21
private const val TT_EDGE_ID_MARKER = 23
private const val TT_COMMA = 24
private const val TT_COLON = 25
private const val TT_CSS_IDENTIFIER = 27
private const val TT_PLAIN_STRING = 35
private const val TT_MARKDOWN_STRING = 36
private const val TT_COMMENT = 38
private const val TT_NEWLINE = 39
private const val TT_ACC_DESCR_BLOCK = 40
private const val TT_ACC_TITLE_LINE = 41
private const val TT_ACC_DESCR_LINE = 42
private const val TT_JSON_DECLARATION_START = 43
private const val TT_JSON_BODY = 44
private const val TT_GENERALIZATION = 46
private const val TT_DEPENDENCY_ARROW = 47
private const val TT_STEREOTYPE_START = 48
private const val TT_STEREOTYPE_END = 49
private const val TT_STEREOTYPE_TEXT = 50
private const val TT_CLASS_SEPARATOR = 52
private const val TT_FORWARD_SOLID = 53
private const val TT_BACKWARD_SOLID = 54
private const val TT_FORWARD_CIRCLE = 55
private const val TT_BACKWARD_CIRCLE = 56
private const val TT_FORWARD_CROSS = 57
private const val TT_BACKWARD_CROSS = 58
private const val TT_MARKERLESS_SOLID = 59
private const val TT_METADATA_START = 60
private const val TT_METADATA_END = 62
private const val TT_LBRACKET = 63
private const val TT_RBRACKET = 64
private const val TT_LPAREN = 65
private const val TT_RPAREN = 66

/**
 * Holds all parse state in mutable fields, so an instance serves a single parseUsecase call over
 * one source and its tokens.
 */
internal class UsecaseParser(val src: String, tokens: Tokens) {
    /**
     * types, starts and ends are indexed by the same token position; starts and ends are offsets
     * into src for that token.
     */
    val types = tokens.types
    val starts = tokens.starts
    val ends = tokens.ends
    /**
     * Cursor into the token arrays; every parse method reads types[p] and advances p past what it
     * consumes.
     */
    var p = 0
    /**
     * End offset of the last token consumed before the most recent line break; line uses it to
     * close a statement's span.
     */
    var lastEnd = 0

    var drafts = emptyDrafts()
    /**
     * Boundary whose body is being parsed; draft stamps it on each element created meanwhile, and
     * it is null outside a boundary block.
     */
    var parent: DraftBoundary? = null
    /**
     * JSON declarations paired with the index of their body token, parsed only after the whole
     * document has been read.
     */
    var pendingJson = ArrayList<Pair<DraftJson, Int>>()
    /**
     * Counters that hand out sequential edge-N and note-N names; edgeCount advances only for edges
     * with no explicit id.
     */
    var edgeCount = 0
    var noteCount = 0

    fun image(tok: Int): String = jsSlice(src, starts[tok], ends[tok])
    fun span(tok: Int): IntArray = span(starts[tok], ends[tok])

    /**
     * Reports the error at the current token p, giving both a location text and its line and
     * column.
     */
    fun fail(detail: String): Nothing {
        val position = lineColumn(src, starts[p])
        throw PeleError(
            "Error parsing usecase diagram: " + detail + " at " + locationText(src, starts[p], ends[p]),
            PeleErrorCode.SYNTAX,
            PeleErrorInfo("usecase", null, position.component1(), position.component2(), null),
        )
    }

    fun mismatch(name: String): Nothing =
        fail("Expecting token of type --> " + name + " <-- but found --> '" + image(p) + "' <--")

    /**
     * Consumes the current token if it has the given type and returns its index; otherwise fails
     * naming the expected type.
     */
    fun expect(type: Int): Int {
        if (types[p] != type) mismatch(TOKEN_NAMES[type])
        return p++
    }

    /**
     * Turns a pipe-separated list of alternatives into a numbered error message; for example
     * "NEWLINE|EOF" is listed as items 1 and 2.
     */
    fun noAlternative(expected: String): Nothing {
        val list = jsSplit(expected, "|").mapIndexed { i, name -> "  " + (i + 1) + ". [" + name + "]" }
        fail("Expecting: one of these possible Token sequences:\n" + list.joinToString("\n") +
            "\nbut found: '" + image(p) + "'")
    }

    /**
     * Builds the alternatives shown when a top-level line cannot start a statement: keyword
     * starters first, then name plus METADATA_START plus follower combinations, then name plus
     * follower pairs, with only IDENTIFIER also allowed before LPAREN or LBRACKET.
     */
    fun statementSequences(): String {
        val names = jsSplit("IDENTIFIER|PLAIN_STRING|MARKDOWN_STRING", "|")
        val metadata = names.flatMap { name ->
            listOf("NEWLINE", "IDENTIFIER", "PLAIN_STRING", "RBRACE").map { next -> name + ", METADATA_START, " + next }
        }
        val follows = jsSplit(
            "STEREOTYPE_START|CLASS_SEPARATOR|IDENTIFIER|DEPENDENCY_ARROW|GENERALIZATION|" +
                "FORWARD_SOLID|BACKWARD_SOLID|MARKERLESS_SOLID|FORWARD_CIRCLE|BACKWARD_CIRCLE|" +
                "FORWARD_CROSS|BACKWARD_CROSS|NEWLINE|EOF",
            "|",
        )
        val entities = names.mapIndexed { i, name ->
            (if (i == 0) listOf("LPAREN", "LBRACKET") + follows else follows).map { next -> name + ", " + next }
        }.flatten()
        return (listOf(
            "ACC_TITLE_LINE|ACC_DESCR_LINE|ACC_DESCR_BLOCK|DIRECTION|ACTOR|SYSTEM_BOUNDARY|NOTE|" +
                "JSON_DECLARATION_START|CLASS_DEF|CLASS|STYLE",
        ) + metadata + entities + metadata).joinToString("|")
    }

    /**
     * isWord covers token ids TT_USECASE through TT_IDENTIFIER inclusive, so keywords count as
     * words.
     */
    fun isWord(type: Int): Boolean = type >= TT_USECASE && type <= TT_IDENTIFIER
    /**
     * isLabelText reaches up to id 34, so unquoted labels may also contain TT_COMMA, TT_COLON and
     * TT_CSS_IDENTIFIER tokens.
     */
    fun isLabelText(type: Int): Boolean = type >= TT_USECASE && type <= 34
    /**
     * Requires that at least one token was consumed, since it reads ends[p - 1]. A NEWLINE is
     * consumed, but EOF is left in place so the callers' loops stop on it.
     */
    fun lineEnd() {
        lastEnd = ends[p - 1]
        if (types[p] == TT_NEWLINE) p++ else { if (types[p] != TT_EOF) noAlternative("NEWLINE|EOF") }
    }

    // String tokens are reported without their quotes (markdown strings use two-character delimiters).
    fun content(tok: Int): IntArray {
        // A markdown token's span loses two characters at each end and a plain string loses one;
        // any other token keeps its full span.
        val trim = when (types[tok]) { TT_MARKDOWN_STRING -> 2; TT_PLAIN_STRING -> 1; else -> 0 }
        return span(starts[tok] + trim, ends[tok] - trim)
    }

    /**
     * The label keeps the span of the unquoted text, so later diagnostics point inside the quotes.
     */
    fun tokenLabel(tok: Int): DraftLabel {
        val at = content(tok)
        return DraftLabel(jsSlice(src, at[0], at[1]),
            if (types[tok] == TT_MARKDOWN_STRING) "markdown" else "text", at)
    }

    /**
     * Ids for quoted names are made by replacing RE_NON_WORD matches in the label text with
     * underscores.
     */
    fun generatedId(label: String): String = jsReplace(label, RE_NON_WORD, "_")

    /**
     * A quoted string is one label token. Otherwise the longest run of label-text tokens is taken,
     * and the label is the source slice from the first token's start to the last one's end,
     * keeping the spaces between them.
     */
    fun label(): DraftLabel = when (val type = types[p]) {
        TT_PLAIN_STRING, TT_MARKDOWN_STRING -> tokenLabel(p++)
        else -> if (isLabelText(type)) {
            val first = p
            while (isLabelText(types[p])) p++
            val at = span(starts[first], ends[p - 1])
            DraftLabel(jsSlice(src, at[0], at[1]), "text", at)
        } else noAlternative("PLAIN_STRING|MARKDOWN_STRING|LABEL_TEXT")
    }

    fun isKey(type: Int): Boolean = type == TT_IDENTIFIER || type == TT_PLAIN_STRING

    /**
     * Reads key, colon and value. The key is an identifier or plain string, and the value is one
     * of those or true or false. TRUE and FALSE become Boolean literals and other values the
     * unquoted text, while the property span runs from key start to value end.
     */
    fun property(): DraftProperty {
        val key = p
        if (!isKey(types[p])) noAlternative("IDENTIFIER|PLAIN_STRING")
        p++
        expect(TT_COLON)
        val value = p
        val type = types[p]
        if (!isKey(type) && type != TT_TRUE && type != TT_FALSE) noAlternative("IDENTIFIER|PLAIN_STRING|TRUE|FALSE")
        p++
        val keySpan = content(key)
        val valueSpan = content(value)
        val name = jsSlice(src, keySpan[0], keySpan[1])
        val literal: Any = when (type) {
            TT_TRUE -> true
            TT_FALSE -> false
            else -> jsSlice(src, valueSpan[0], valueSpan[1])
        }
        return DraftProperty(name, span(starts[key], ends[value]), keySpan, valueSpan, literal)
    }

    /**
     * Looks up to three tokens ahead to decide if another property follows. A comma must be
     * followed by a key or by a newline and then a key or newline, and a newline must be followed
     * by a comma, a key, or another newline and then one of those. Reaching p + 2 assumes the
     * token array extends that far.
     */
    fun separatorAhead(): Boolean {
        val a = types[p]
        val b = types[p + 1]
        val c = types[p + 2]
        if (a == TT_COMMA) return isKey(b) || (b == TT_NEWLINE && (c == TT_NEWLINE || isKey(c)))
        if (a != TT_NEWLINE) return false
        return b == TT_COMMA || isKey(b) || (b == TT_NEWLINE && (c == TT_NEWLINE || c == TT_COMMA || isKey(c)))
    }

    /**
     * Blank lines may come before, between and after properties. Properties are separated by a
     * comma, by line breaks, or by both, and one trailing comma before the closing token is
     * accepted. An empty block yields an empty list.
     */
    fun metadata(): List<DraftProperty> {
        expect(TT_METADATA_START)
        val properties = ArrayList<DraftProperty>()
        while (types[p] == TT_NEWLINE) p++
        if (isKey(types[p])) {
            properties.add(property())
            while (separatorAhead()) {
                // A comma directly after a property is consumed. Otherwise newlines are skipped
                // first and a comma is taken only if one follows them.
                if (types[p] == TT_COMMA) { p++ } else { while (types[p] == TT_NEWLINE) p++; if (types[p] == TT_COMMA) p++ }
                while (types[p] == TT_NEWLINE) p++
                properties.add(property())
            }
            if (types[p] == TT_COMMA) p++
            while (types[p] == TT_NEWLINE) p++
        }
        expect(TT_METADATA_END)
        return properties
    }

    fun occurrences(properties: List<DraftProperty>): List<MetadataOccurrence> =
        properties.map { property -> MetadataOccurrence(property.key, property.span, property.keySpan, property.valueSpan) }

    /**
     * Entered with p on the class separator, which the loop's first p++ skips. Each later pass
     * skips a comma, so "a:::x,y" adds x and y with their spans to the caller's lists.
     */
    fun classSuffix(classes: MutableList<String>, spans: MutableList<IntArray>) {
        do { p++; val id = expect(TT_IDENTIFIER); classes.add(image(id)); spans.add(span(id)) } while (types[p] == TT_COMMA)
    }

    /**
     * An identifier may be followed by a parenthesised label, giving shape ellipse, or, when
     * brackets is true, a bracketed label, giving shape rect. A bare identifier becomes its own
     * label. A quoted name is its own label and gets a generated id, and generated is set for
     * every non-identifier start.
     */
    fun name(brackets: Boolean): Item {
        val k = p
        val type = types[p]
        val item = Item("", content(k), type != TT_IDENTIFIER, ArrayList(), ArrayList(), false, span(0, 0))
        when (type) {
            TT_IDENTIFIER -> {
                p++
                item.id = image(k)
                val open = types[p]
                if (open == TT_LPAREN || (brackets && open == TT_LBRACKET)) {
                    p++
                    item.label = label()
                    expect(if (open == TT_LPAREN) TT_RPAREN else TT_RBRACKET)
                    item.shape = if (open == TT_LPAREN) "ellipse" else "rect"
                } else {
                    item.label = tokenLabel(k)
                }
            }
            TT_PLAIN_STRING, TT_MARKDOWN_STRING -> {
                p++
                item.label = tokenLabel(k)
                item.id = generatedId(item.label.text)
            }
            else -> noAlternative("IDENTIFIER|PLAIN_STRING|MARKDOWN_STRING")
        }
        return item
    }

    /**
     * Reads a name and then, in this order, an optional metadata block, an optional stereotype and
     * optional classes. Actors may not use bracket labels and never keep a shape.
     */
    fun element(actor: Boolean): Item {
        val k = p
        val item = name(!actor)
        if (actor) item.shape = null
        if (types[p] == TT_METADATA_START) item.metadata = metadata()
        if (types[p] == TT_STEREOTYPE_START) {
            p++
            val text = expect(TT_STEREOTYPE_TEXT)
            expect(TT_STEREOTYPE_END)
            item.stereotype = jsTrim(image(text))
            item.stereotypeSpan = span(text)
        }
        if (types[p] == TT_CLASS_SEPARATOR) classSuffix(item.classes, item.classSpans)
        // An element counts as declared when it has a shape or metadata, or failing both a
        // non-empty stereotype. A bare name such as foo in a relation is therefore only a
        // reference.
        item.explicit = if (item.shape.isNullOrEmpty() && item.metadata == null) !item.stereotype.isNullOrEmpty() else true
        // The node span covers the whole element from its name through its last suffix token.
        item.nodeSpan = span(starts[k], ends[p - 1])
        return item
    }

    fun draft(item: Item, kind: String): DraftElement =
        DraftElement(item.id, item.label, item.span, item.generated, kind, parent, item.shape, item.metadata,
            item.stereotype, item.classes)

    /**
     * declares tells resolution if this endpoint also declares the element; the last flag records
     * whether classes were attached.
     */
    fun endpoint(item: Item, declares: Boolean): DraftEndpoint =
        DraftEndpoint(item.id, item.label, item.span, item.generated, declares, item.classes.size > 0)

    /**
     * Optional details are set on the occurrence only when present, so absent stereotype, metadata
     * or classes leave those fields at their defaults.
     */
    fun occurrence(item: Item, defines: Boolean): NodeOccurrence =
        NodeOccurrence(item.id, item.nodeSpan, item.span, item.label.span).also { out ->
            if (defines) out.defines = true
            if (item.stereotypeSpan != null) out.stereotypeSpan = item.stereotypeSpan
            if (item.metadata != null) out.metadata = occurrences(item.metadata!!)
            if (item.classSpans.size > 0) out.classSpans = item.classSpans
        }

    /**
     * True when the current token starts a run of label-range tokens (ids TT_USECASE through
     * TT_MARKDOWN_STRING) that ends at a markerless solid, or at a token whose FLAGS entry shares
     * a bit with closers. With closers 0 only the markerless solid ends it, and any other token,
     * EOF included, gives false.
     */
    fun labeledRight(closers: Int): Boolean {
        if (types[p] !in TT_USECASE..TT_MARKDOWN_STRING) return false
        var k = p + 1
        while (true) {
            val type = types[k]
            if (type == TT_MARKERLESS_SOLID || (FLAGS[type] and closers) != 0) return true
            if (type !in TT_USECASE..TT_MARKDOWN_STRING) return false
            k++
        }
    }

    /**
     * Token length minus one, minus one more unless the token is a markerless solid, never below
     * 1. For example a four-character forward solid gives 4 - 1 - 1 = 2, and a two-character
     * markerless solid gives 2 - 0 - 1 = 1.
     */
    fun minimumLength(k: Int): Int =
        maxOf(1, ends[k] - starts[k] - (if (types[k] == TT_MARKERLESS_SOLID) 0 else 1) - 1)

    /**
     * Reads an optional "id" plus edge-id marker, then one arrow, then the target element. The
     * tail starts as an association with minlen 1 and no label, and each arrow case changes only
     * what it needs.
     */
    fun relationTail(): Tail {
        val k0 = p
        val tail = Tail("association", 0, 1, span(0, 0))
        if (types[p] == TT_IDENTIFIER && types[p + 1] == TT_EDGE_ID_MARKER) {
            tail.explicitId = image(p)
            tail.explicitIdSpan = span(p)
            p += 2
        }
        val k = p
        // p moves past the arrow here so each branch starts on the token after it; the else branch
        // steps back so the error points at the arrow itself.
        when (types[p++]) {
            TT_DEPENDENCY_ARROW -> {
                expect(TT_COLON)
                if (types[p] != TT_INCLUDE && types[p] != TT_EXTEND) noAlternative("INCLUDE|EXTEND")
                tail.type = if (types[p] == TT_INCLUDE) "include" else "extend"
                // For include and extend the keyword is also used as the edge label, spanning the
                // keyword token.
                tail.label = DraftLabel(tail.type, "text", span(p))
                p++
            }
            TT_GENERALIZATION -> tail.type = "generalization"
            TT_FORWARD_SOLID -> tail.minlen = minimumLength(k)
            TT_BACKWARD_SOLID -> {
                tail.arrowType = Arrow.BACK_ARROW
                // A three-character backward solid followed by label text and a markerless solid
                // is a labelled edge. minlen then comes from the closing markerless token instead
                // of the opening one.
                if (ends[k] - starts[k] == 3 && labeledRight(0)) {
                    tail.label = label()
                    tail.minlen = minimumLength(expect(TT_MARKERLESS_SOLID))
                } else {
                    tail.minlen = minimumLength(k)
                }
            }
            TT_MARKERLESS_SOLID -> {
                tail.arrowType = Arrow.LINE_SOLID
                // A two-character markerless solid with label text that reaches a closer flagged
                // 32 reads the label, and the closing token picks the arrow head. minlen is taken
                // from the closer only when the result is a plain arrow or a plain line.
                if (ends[k] - starts[k] == 2 && labeledRight(32)) {
                    tail.label = label()
                    when (types[p]) {
                        TT_FORWARD_SOLID -> tail.arrowType = Arrow.SOLID_ARROW
                        TT_FORWARD_CIRCLE -> tail.arrowType = Arrow.CIRCLE_ARROW
                        TT_FORWARD_CROSS -> tail.arrowType = Arrow.CROSS_ARROW
                        TT_MARKERLESS_SOLID -> { }
                        else -> noAlternative("FORWARD_SOLID|MARKERLESS_SOLID|FORWARD_CIRCLE|FORWARD_CROSS")
                    }
                    if (tail.arrowType == Arrow.SOLID_ARROW || tail.arrowType == Arrow.LINE_SOLID) tail.minlen = minimumLength(p)
                    p++
                } else {
                    tail.minlen = minimumLength(k)
                }
            }
            TT_FORWARD_CIRCLE -> tail.arrowType = Arrow.CIRCLE_ARROW
            TT_BACKWARD_CIRCLE, TT_BACKWARD_CROSS -> {
                tail.arrowType = if (types[k] == TT_BACKWARD_CIRCLE) Arrow.CIRCLE_ARROW_REVERSED else Arrow.CROSS_ARROW_REVERSED
                // A backward circle or cross may carry a label that must close with a markerless
                // solid; minlen stays at 1 on this path.
                if (labeledRight(0)) { tail.label = label(); expect(TT_MARKERLESS_SOLID) }
            }
            TT_FORWARD_CROSS -> tail.arrowType = Arrow.CROSS_ARROW
            else -> { p--; noAlternative("DEPENDENCY_ARROW|GENERALIZATION|FORWARD_SOLID|BACKWARD_SOLID|MARKERLESS_SOLID|FORWARD_CIRCLE|BACKWARD_CIRCLE|FORWARD_CROSS|BACKWARD_CROSS") }
        }
        tail.target = element(false)
        // The tail span runs from the edge id, if any, to the end of the target element.
        tail.span = span(starts[k0], ends[p - 1])
        return tail
    }

    fun statement(kind: String): GraphStatement = GraphStatement(kind, span(0, 0))

    /**
     * The target is added as a usecase draft only if its own syntax declares it. The edge id is
     * the explicit id, or the next edge-N name taken from edgeCount.
     */
    fun relationship(source: Item, declaration: Boolean, tail: Tail, nodes: MutableList<NodeOccurrence>): GraphStatement {
        val target = tail.target
        if (target.explicit) drafts.elements.add(draft(target, "usecase"))
        drafts.relationships.add(DraftRelationship(endpoint(source, declaration), endpoint(target, target.explicit),
            tail.span, tail.explicitId, tail.explicitIdSpan, tail.type, tail.arrowType, tail.label, tail.minlen))
        nodes.add(occurrence(target, target.explicit))
        return statement("edge").also { out ->
            out.nodes = nodes
            // out.span is still the placeholder here; line later overwrites each edge span with
            // the statement's real span.
            val edge = EdgeOccurrence(tail.explicitId ?: ("edge-" + edgeCount++), out.span)
            out.edges = listOf(edge)
            if (tail.explicitIdSpan != null) edge.idSpan = tail.explicitIdSpan
            if (tail.label != null) edge.labelSpan = tail.label!!.span
        }
    }

    fun declaration(nodes: MutableList<NodeOccurrence>): GraphStatement =
        statement("node").also { it.nodes = nodes }

    /**
     * Entered on the actor keyword. Several comma-separated actors form a declaration, and only a
     * single actor at top level may start a relation, whose source is that actor. Each actor is
     * drafted only after lineEnd confirms the line ends.
     */
    fun actors(top: Boolean): GraphStatement {
        p++
        val items = arrayListOf(element(true))
        var tail: Tail? = null
        if (types[p] == TT_COMMA) {
            do { p++; items.add(element(true)) } while (types[p] == TT_COMMA)
        } else if (top && (FLAGS[types[p]] and 2) != 0) {
            tail = relationTail()
        }
        lineEnd()
        for (item in items) drafts.elements.add(draft(item, "actor"))
        val nodes = items.map { item -> occurrence(item, true) }.toMutableList()
        return if (tail != null) relationship(items[0], true, tail, nodes) else declaration(nodes)
    }

    /**
     * Inside a boundary (top false) an entity line cannot carry a relation.
     */
    fun entity(top: Boolean): GraphStatement {
        val item = element(false)
        val tail = if (top && (FLAGS[types[p]] and 2) != 0) relationTail() else null
        lineEnd()
        // A standalone entity line always declares the element and defaults its shape to ellipse;
        // in a relation the element is declared only by its own syntax.
        if (tail == null) {
            item.explicit = true
            if (item.shape == null) item.shape = "ellipse"
        }
        if (item.explicit) drafts.elements.add(draft(item, "usecase"))
        val nodes = arrayListOf(occurrence(item, item.explicit))
        return if (tail != null) relationship(item, item.explicit, tail, nodes) else declaration(nodes)
    }

    /**
     * Entered on the boundary keyword. Reads the name, optional inline metadata and classes, then
     * statements while FLAGS bit 16 is set, then END.
     */
    fun boundary(): GraphStatement {
        p++
        val item = name(true)
        val group = DraftBoundary(item.id, item.label, item.span, item.generated, item.classes)
        val inline = if (types[p] == TT_METADATA_START) metadata() else null
        if (types[p] == TT_CLASS_SEPARATOR) classSuffix(item.classes, item.classSpans)
        lineEnd()
        drafts.boundaries.add(group)
        // parent must be set before the children are parsed and cleared before END, so only
        // elements in this body get the boundary as their parent.
        parent = group
        val children = ArrayList<GraphStatement>()
        // line(false) lets the body hold actor lines and entity lines only; other statements are
        // not dispatched here.
        while ((FLAGS[types[p]] and 16) != 0) children.add(line(false))
        parent = null
        val end = expect(TT_END)
        lineEnd()
        return statement("group").also { out ->
            out.group = group.id
            out.idSpan = group.span
            out.titleSpan = group.label.span
            out.endSpan = span(end)
            out.classSpans = item.classSpans
            if (children.size > 0) out.children = children
            if (inline != null) {
                out.metadata = occurrences(inline)
                drafts.metadata.add(DraftMetadata(group.id, group.span, inline, out))
            }
        }
    }

    /**
     * Reads one style entry: a property name (a word, a CSS identifier, or a markerless solid plus
     * a word), a colon, then at least one token with FLAGS bit 4. It returns the raw source of the
     * entry with each backslash-comma turned into a plain comma.
     */
    fun style(): String {
        val k = p
        val type = types[p]
        when {
            isWord(type) || type == TT_CSS_IDENTIFIER -> p++
            type == TT_MARKERLESS_SOLID -> { p++; if (!isWord(types[p])) mismatch("WORD"); p++ }
            else -> noAlternative("WORD|CSS_IDENTIFIER|MARKERLESS_SOLID")
        }
        expect(TT_COLON)
        if ((FLAGS[types[p]] and 4) != 0) {
            while ((FLAGS[types[p]] and 4) != 0) p++
        } else {
            fail("Expecting: expecting at least one iteration which starts with one of these possible Token sequences::\n  <[" + jsReplaceAll("WORD|PLAIN_STRING|NUMBER|HASH_COLOR|CSS_IDENTIFIER|" +
                "CSS_ESCAPED_COMMA|DASH|DOT|PERCENT|CSS_PUNCTUATION|COLON|LPAREN|RPAREN|LBRACKET|RBRACKET|" +
                "LBRACE|RBRACE|AT|MARKERLESS_SOLID", "|", "] ,[") + "]>\nbut found: '" + image(p) + "'")
        }
        return jsReplaceAll(jsSlice(src, starts[k], ends[p - 1]), "\\,", ",")
    }

    /**
     * Style entries are comma-separated; a comma escaped with a backslash stays inside a value.
     */
    fun styles(): List<String> {
        val out = arrayListOf(style())
        while (types[p] == TT_COMMA) { p++; out.add(style()) }
        return out
    }

    /**
     * Reads a comma-separated list of identifiers and returns their token indices. The list ends
     * at the first identifier not followed by a comma.
     */
    fun identifiers(): List<Int> {
        val out = arrayListOf(expect(TT_IDENTIFIER))
        while (types[p] == TT_COMMA) { p++; out.add(expect(TT_IDENTIFIER)) }
        return out
    }

    /**
     * Points at a referenced name, using the unquoted content as both the node and the id span.
     */
    fun reference(tok: Int): NodeOccurrence {
        val at = content(tok)
        return NodeOccurrence(image(tok), at, at)
    }

    /**
     * actors, boundary and entity consume their own line end and return early. Every other branch
     * falls through to the shared lineEnd after the when.
     */
    fun topStatement(): GraphStatement {
        val k = p
        val type = types[p]
        val out = when (type) {
            TT_ACTOR -> return actors(true)
            TT_BOUNDARY -> return boundary()
            TT_DIRECTION -> {
                p++
                val value = types[p]
                if (value in TT_TD..TT_RL) {
                    // TT_TD is stored as "TB"; any other accepted direction keeps its source text.
                    drafts.direction = if (value == TT_TD) "TB" else image(p)
                    p++
                    statement("direction")
                } else noAlternative("TD|TB|BT|LR|RL")
            }
            TT_ACC_TITLE_LINE -> {
                p++
                val text = image(k)
                // Keeps the trimmed text after the first colon. With no colon, indexOf gives -1,
                // so the whole token text is kept.
                drafts.accTitle = jsTrim(jsSlice(text, text.indexOf(':') + 1))
                statement("accTitle")
            }
            TT_ACC_DESCR_LINE -> {
                p++
                val text = image(k)
                drafts.accDescription = jsTrim(jsSlice(text, text.indexOf(':') + 1))
                statement("accDescr")
            }
            TT_ACC_DESCR_BLOCK -> {
                p++
                val text = image(k)
                // Keeps the trimmed text between the first '{' and the last '}' of the block
                // token.
                drafts.accDescription = jsTrim(jsSlice(text, text.indexOf('{') + 1, text.lastIndexOf('}')))
                statement("accDescr")
            }
            TT_NOTE -> {
                p++
                expect(TT_FOR)
                val target = expect(TT_IDENTIFIER)
                val text = label()
                drafts.notes.add(DraftNote(image(target), span(target), text))
                statement("note").also { out ->
                    out.ref = "note-" + (noteCount++)
                    out.refSpan = text.span
                    out.nodes = listOf(reference(target))
                }
            }
            TT_CLASS_DEF -> {
                p++
                val ids = identifiers()
                // All listed ids share the same styles; the statement is keyed by the first id.
                drafts.classDefs.add(DraftClassDef(ids.map { id -> image(id) }, styles()))
                statement("classDef").also { out ->
                    out.ref = image(ids[0])
                    out.refSpan = span(ids[0])
                }
            }
            TT_CLASS -> {
                p++
                val targets = identifiers()
                val classes = identifiers()
                drafts.classes.add(DraftClasses(targets.map { id -> DraftClassTarget(image(id), span(id)) },
                    classes.map { id -> image(id) }))
                statement("classAssign").also { out ->
                    out.ref = image(classes[0])
                    out.refSpan = span(classes[0])
                    out.nodes = targets.map { id -> reference(id) }
                }
            }
            TT_STYLE -> {
                p++
                val target = expect(TT_IDENTIFIER)
                drafts.styles.add(DraftStyle(image(target), span(target), styles()))
                statement("style").also { it.nodes = listOf(reference(target)) }
            }
            TT_JSON_DECLARATION_START -> {
                p++
                val literal = expect(TT_JSON_BODY)
                val classes = ArrayList<String>()
                val classSpans = ArrayList<IntArray>()
                if (types[p] == TT_CLASS_SEPARATOR) classSuffix(classes, classSpans)
                // The json name follows the four-character keyword and any spaces or tabs.
                var from = starts[k] + 4
                while (charCodeAt(src, from) == 32 || charCodeAt(src, from) == 9) from++
                var to = from
                while (RE_WORD.test(at(src, to) ?: "")) to++
                val item = DraftJson(jsSlice(src, from, to), LinkedHashMap(), LinkedHashMap(), span(from, to),
                    classes)
                drafts.jsons.add(item)
                // The body is only recorded here; parseUsecase parses it after the whole document
                // is read.
                pendingJson.add(item to literal)
                statement("json").also { out ->
                    out.nodes = listOf(NodeOccurrence(item.id, item.span, item.span, defines = true, classSpans = classSpans))
                    out.classSpans = classSpans
                }
            }
            else -> {
                // A name followed by a metadata block assigns metadata; otherwise it starts an entity line.
                if (types[p + 1] == TT_METADATA_START) {
                    // FLAGS bit 64 lists the tokens allowed right after METADATA_START in this
                    // form; anything else is reported with the full statement alternatives.
                    if ((FLAGS[types[p + 2]] and 64) == 0) noAlternative(statementSequences())
                    p++
                    val target = reference(k)
                    // A quoted name gets the same generated id that element would give it, so the
                    // metadata attaches to the matching element.
                    if (type != TT_IDENTIFIER) target.id = generatedId(jsSlice(src, target.span[0], target.span[1]))
                    val properties = metadata()
                    statement("metadata").also { out ->
                        out.nodes = listOf(target)
                        out.metadata = occurrences(properties)
                        drafts.metadata.add(DraftMetadata(target.id, target.span, properties, out))
                    }
                } else {
                    // The name starts an entity line when the next token has FLAGS bit 8, or when
                    // an identifier is directly followed by a parenthesis or bracket.
                    val follows = (FLAGS[types[p + 1]] and 8) != 0 ||
                        (type == TT_IDENTIFIER && (types[p + 1] == TT_LPAREN || types[p + 1] == TT_LBRACKET))
                    if (follows) {
                        // Identifiers in FORBIDDEN, compared in lowercase, cannot start an entity
                        // line and fall through to the error.
                        if (type != TT_IDENTIFIER || !FORBIDDEN.contains(image(k).lowercase(Locale.ROOT)))
                            return entity(true)
                    }
                    noAlternative(statementSequences())
                }
            }
        }
        lineEnd()
        return out
    }

    /**
     * top picks the statement set. Top level allows every statement, while inside a boundary only
     * actor lines and entity lines are read.
     */
    fun line(top: Boolean): GraphStatement {
        val k = p
        val type = types[p]
        // A blank line consumes only its newline and leaves lastEnd unchanged.
        if (type == TT_NEWLINE) { p++; return GraphStatement("blank", span(k)) }
        if (type == TT_COMMENT) { p++; lineEnd(); return GraphStatement("comment", span(k)) }
        val out = when {
            top -> topStatement()
            type == TT_ACTOR -> actors(false)
            else -> entity(false)
        }
        // The span runs from the first token of the line to lastEnd, so it excludes the newline.
        // Edge spans are set to the same range.
        out.span = span(starts[k], lastEnd)
        out.edges?.forEach { edge -> edge.span = out.span }
        return out
    }

    /**
     * The usecase keyword must come first and end its line. Lines are read while FLAGS bit 1 marks
     * the current token, and anything left before EOF is an error.
     */
    fun parseUsecase(title: String?): UsecaseModel {
        val header = expect(TT_USECASE)
        lineEnd()
        val statements = ArrayList<GraphStatement>()
        while ((FLAGS[types[p]] and 1) != 0) statements.add(line(true))
        if (types[p] != TT_EOF) fail("Redundant input, expecting EOF but found: " + image(p))
        for ((item, literal) in pendingJson) {
            // The position callback is a lambda, so the line and column of the body are only
            // computed when the JSON parser uses them.
            val parsed = parseOrderedJson(image(literal), { lineColumn(src, starts[literal]) })
            item.value = parsed.value
            item.propertyOrder = parsed.propertyOrder
        }
        // The header token's span is passed through, together with every collected draft and
        // statement.
        return resolveUsecase(src, drafts, span(header), statements, title)
    }
}
