package pele.diagrams.agentflow

import kotlin.math.max
import pele.js.JsRegExp
import pele.js.jsKeys
import pele.js.jsOrdered
import pele.js.jsReplace
import pele.js.jsSlice
import pele.js.jsSplit
import pele.js.jsSubstring
import pele.js.jsTrim
import pele.js.jsTrimStart

/** Node shapes that declare tool definitions instead of workflow steps. */
private val TOOL_SHAPES: Set<String> =
    hashSetOf("subroutine", "subprocess", "subproc", "framed-rectangle", "tool")

// Regexes hoisted to file scope so they are built only once.
private val RE_BLOCK_SCALAR = JsRegExp(":\\s*[>|][\\d+-]*\\s*$")
private val RE_TRAILING_COMMA = JsRegExp(",([\\t ]*)$")
internal val RE_ESCAPED_COMMA = JsRegExp("\\\\,", "g")
internal val RE_COMMA = JsRegExp(",", "g")
internal val RE_MARK = JsRegExp("\u00A7\u00A7\u00A7", "g")
internal val RE_LEADING = JsRegExp("^\\s+", "g")
internal val RE_INDENT = JsRegExp("\\n\\s+", "g")
internal val RE_SPACE = JsRegExp("\\s")

/** True when a parsed node is a tool/method signature, not a workflow step. */
fun isToolDefinition(vertex: AgentNode): Boolean = vertex.type?.let { it in TOOL_SHAPES } == true

/** Normalize a node's text-rendering mode; anything but a supported type is markdown. */
internal fun labelType(type: Any?): String = if (type == "markdown" || type == "string" || type == "text") (type as String) else "markdown"

/** Strip one pair of surrounding double quotes. */
internal fun unquote(text: String): String =
    if (text.startsWith("\"") && text.endsWith("\"")) jsSubstring(text, 1, text.length - 1) else text

/** True when [value] is a metadata object (a map). */
internal fun isObject(value: Any?): Boolean = value is Map<*, *>
@Suppress("UNCHECKED_CAST")
internal fun asMetadata(value: Any?): MutableMap<String, Any?> = value as MutableMap<String, Any?>

private fun isContainer(value: Any?): Boolean = isObject(value) || value is List<*>

private val PRESENTATION_KEYS: Set<String> =
    hashSetOf("shape", "view", "icon", "img", "form", "pos", "w", "h", "class", "style", "labelType")

// Deep-copies nested lists and maps iteratively, keeping scalars and dropping
// prototype-polluting keys.
@Suppress("UNCHECKED_CAST")
internal fun stripPrototypeKeys(root: Any?): Any? {
    fun copy(value: Any?): Any? = when {
        value is List<*> -> ArrayList<Any?>()
        isObject(value) -> LinkedHashMap<String, Any?>()
        else -> value
    }

    val out: Any? = copy(root)
    val pending = ArrayList<Pair<Any?, Any?>>().apply { add(root to out) }
    while (pending.isNotEmpty()) {
        // Popping from the end makes this a depth-first walk with an explicit stack, so deep
        // nesting cannot overflow the call stack.
        val (from, to) = pending.removeAt(pending.lastIndex)
        if (from is List<*>) {
            val target = to as MutableList<Any?>
            for (entry in from) {
                val next = copy(entry)
                target.add(next)
                // The child copy is already attached to its parent, so filling it later still
                // shows up in the result.
                if (isContainer(entry)) pending.add(entry to next)
            }
        } else if (isObject(from)) {
            val source = asMetadata(from)
            val target = asMetadata(to)
            for (key in jsKeys(source)) {
                // These keys are dropped at every depth, along with everything nested under them.
                if (key == "constructor" || key == "prototype" || key == "__proto__") continue
                val entry = source[key]
                val next = copy(entry)
                target[key] = next
                if (isContainer(entry)) pending.add(entry to next)
            }
        }
    }
    return out
}

// Shallow-merges [doc] into [into]; a list or string is spread into numeric
// keys (one per element or character). The keys are then reordered with jsOrdered.
@Suppress("UNCHECKED_CAST")
internal fun merge(into: MutableMap<String, Any?>?, doc: Any?): MutableMap<String, Any?> {
    val target = into ?: LinkedHashMap<String, Any?>()
    when (doc) {
        is Map<*, *> -> for ((k, v) in doc as Map<String, Any?>) target[k] = v
        is List<*> -> for (i in doc.indices) target[i.toString()] = doc[i]
        is String -> for (i in 0 until doc.length) target[i.toString()] = doc[i].toString()
    }
    // Reordering runs after the merge, so the final key order comes from jsOrdered rather than
    // insertion order.
    val ordered = jsOrdered(target)
    target.clear()
    target.putAll(ordered)
    return target
}

/**
 * YAML cleanup that preserves flow sequences/mappings while removing only
 * structural commas that occur at the end of an actual YAML line, ignoring
 * commas in scalars and comments. Block-scalar bodies are preserved verbatim.
 */
internal fun stripLineTrailingCommas(body: String): String {
    var inSingle = false
    var inDouble = false
    var flowDepth = 0
    var blockScalarIndent: Int? = null
    val out = ArrayList<String>()

    for (line in jsSplit(body, "\n")) {
        if (blockScalarIndent != null) {
            val indent = line.length - jsTrimStart(line).length
            // Blank lines and lines indented deeper than the block-scalar header stay in the body,
            // even with fewer spaces than earlier body lines.
            if (jsTrim(line) != "" && indent <= blockScalarIndent) {
                blockScalarIndent = null
            } else {
                out.add(line)
                continue
            }
        }

        var commentStart = -1
        var i = 0
        while (i < line.length) {
            val ch = line[i]
            if (inDouble) {
                // A backslash skips the next character, so an escaped quote does not end the
                // string.
                when (ch) { '\\' -> i++; '"' -> inDouble = false }
            } else if (inSingle) {
                if (ch == '\'') inSingle = false
            } else if (ch == '"') inDouble = true
            else if (ch == '\'') inSingle = true
            else if (ch == '#' && (i == 0 || line[i - 1] == ' ' || line[i - 1] == '\t')) { commentStart = i; break }
            else if (ch == '[' || ch == '{') flowDepth++
            else if (ch == ']' || ch == '}') flowDepth = max(0, flowDepth - 1)
            i++
        }
        // Quote and flow state carry across lines, so a line inside an open string or bracket
        // keeps its commas.
        if (inSingle || inDouble || flowDepth > 0) {
            out.add(line)
            continue
        }

        val code = if (commentStart >= 0) jsSlice(line, 0, commentStart) else line
        val comment = if (commentStart >= 0) jsSlice(line, commentStart) else ""
        if (RE_BLOCK_SCALAR.test(code)) {
            // The header's own indent is stored; later lines must be indented deeper to count as
            // body.
            blockScalarIndent = line.length - jsTrimStart(line).length
            out.add(line)
            continue
        }
        // The $1 group keeps trailing spaces or tabs after the removed comma, so "a: 1,  # x"
        // becomes "a: 1  # x".
        out.add(jsReplace(code, RE_TRAILING_COMMA, "$1") + comment);
    }
    return out.joinToString("\n")
}

/** Maps an edge's arrow type and stroke to its semantic meaning, if any. */
internal fun edgeSemantic(type: String?, stroke: String?): String? = when {
    type == "arrow_point" && stroke == "normal" -> "sequence"
    type == "arrow_cross" && stroke == "normal" -> "failure"
    type == "arrow_open" && stroke == "dotted" -> "reference"
    else -> null
}

/** Splits a link token into its arrow type, stroke and length. */
internal fun destructEndLink(raw: String): EndLink {
    val str = jsTrim(raw)
    // Drops the final arrow-head character; links ending in "-" or "." keep it as part of the
    // line.
    var line = jsSlice(str, 0, -1)
    var type = "arrow_open"

    when (jsSlice(str, -1)) {
        "x" -> type = "arrow_cross"
        ">" -> type = "arrow_point"
        "-" -> line = str
        "." -> line = str
    }

    var stroke = "normal"
    // Length counts the line characters minus one; with dots it is the dot count, so "-..->" has
    // length 2.
    var length = (line.length - 1).toDouble()
    var dots = 0
    for (i in line.indices) if (line[i] == '.') dots++
    if (dots > 0) {
        stroke = "dotted"
        length = dots.toDouble()
    }

    return EndLink(type, stroke, length)
}

/** Returns the metadata without presentation keys, or null when nothing is left. */
internal fun semanticMetadata(metadata: Map<String, Any?>?): MutableMap<String, Any?>? {
    if (metadata == null) return null
    val out = LinkedHashMap<String, Any?>()
    var any = false
    for (key in jsKeys(metadata)) {
        if (!PRESENTATION_KEYS.contains(key)) {
            out[key] = metadata[key]
            any = true
        }
    }
    // Returns null both for no keys and for keys that were all presentation ones.
    return if (any) out else null
}
