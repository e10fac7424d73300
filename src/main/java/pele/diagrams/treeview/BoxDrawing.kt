package pele.diagrams.treeview

import pele.PeleError
import pele.PeleErrorCode
import pele.PeleErrorInfo
import pele.js.JsRegExp
import pele.js.jsParseInt
import pele.js.jsReplace
import pele.js.jsRound
import pele.js.jsSlice
import pele.js.jsSplit
import pele.js.jsTrim
import pele.js.jsTrimEnd
import pele.locate

/** `/[─━│┃└┗├┣]/` — any box-drawing character. */
private val ALL_BOX_CHARS = JsRegExp("[\u2500\u2501\u2502\u2503\u2514\u2517\u251C\u2523]")

/** `/[└┗├┣]/` — branch characters specifically. */
private val BRANCH_CHAR = JsRegExp("[\u2514\u2517\u251C\u2523]")

/** Dash matcher inside the prefix (evaluated one character at a time). */
private val DASH_CHAR = JsRegExp("[\u2500\u2501]")

/** `/^[\s│┃]+$/` — pure decoration line (whitespace + vertical continuation). */
private val DECORATION_ONLY = JsRegExp("^[\\s\u2502\u2503]+$")

/** `/^[\s─━│┃└┗├┣]+$/` — box-drawing characters and whitespace only. */
private val BOX_ONLY = JsRegExp("^[\\s\u2500\u2501\u2502\u2503\u2514\u2517\u251C\u2523]+$")

/** Metadata lines passed through verbatim. */
private val METADATA_LINE = JsRegExp("^\\s*(title[\\t ]|accTitle[\\t ]*:|accDescr[\\t ]*[:{])")

private val COMMENT_LINE = JsRegExp("^\\s*%%")

/** Line references inside error messages. */
private val LINE_WORD = JsRegExp("\\bline\\s+(\\d+)\\b", "gi")

private val TAB = JsRegExp("\\t", "g")

/** One level of indentation in the transformed output. */
private const val INDENT_UNIT = "    "

/**
 * Whether the treeView content uses box-drawing characters (pipe format):
 * any content line contains a box character.
 */
fun isBoxDrawingFormat(lines: List<String>): Boolean = lines.any { ALL_BOX_CHARS.test(it) }

/**
 * Derive the character width of one indent segment from the first line
 * carrying a branch character at a column above 0. The column of a branch
 * divided by the segment width (rounded) gives its depth.
 */
private fun inferSegmentWidth(contentLines: List<String>): Int {
    for (line in contentLines) {
        val match = BRANCH_CHAR.exec(line)
        if (match != null && match.index > 0) {
            return match.index
        }
    }
    // With no branch character past column 0, one segment counts as four columns.
    return 4
}

/**
 * Remap error-message line numbers so they reference the original source
 * rather than the transformed source. Matches `/\bline\s+(\d+)\b/gi` and
 * rewrites each with its original line when the source map has an entry.
 */
fun remapErrorLines(message: String, lineMap: Map<Int, Int>): String {
    return jsReplace(message, LINE_WORD) { m ->
        val lineNum = jsParseInt(m[1]!!, 10)
        // Numbers past the Int range have no source-map entry and keep their original text.
        val original = if (lineNum <= Int.MAX_VALUE) lineMap[lineNum.toInt()] else null
        // A mapped line of 0 counts as missing, so the message keeps its original "line N".
        if (original != null && original != 0) "line $original" else m.value
    }
}

/** Character offset at which the 1-based [line] starts in [text]. */
fun lineStart(text: String, line: Int): Int {
    var at = 0
    // Each step jumps past the next newline; once none is left, indexOf gives -1 and the offset
    // wraps back to 0.
    for (n in 1 until line) at = text.indexOf('\n', at) + 1
    return at
}

/** A syntax error located at a 0-based line index, raised as a PeleError. */
private fun fail(input: String, index: Int, message: String): Nothing {
    // The line is rebuilt through locate so the reported number comes from the raw input text, not
    // the tab-expanded copy.
    val line = locate(input, lineStart(input, index + 1)).line
    throw PeleError("Line $line: $message", PeleErrorCode.SYNTAX, PeleErrorInfo(type = "treeView", line = line))
}

/** Visual column to raw column (a tab counts as 4 visual columns). */
private fun visualToRaw(line: String, visualTarget: Int): Int {
    var raw = 0; var visual = 0
    // Stops at the first raw column whose visual column reaches the target; a tab can overshoot,
    // so a target inside a tab maps to the column after it.
    while (raw < line.length && visual < visualTarget) {
        visual += if (line[raw] == '\t') 4 else 1
        raw++
    }
    return raw
}

/**
 * Preprocess box-drawing tree structure into indentation-based format.
 * Transforms the box-drawing prefixes (├── └── │ ─) into equivalent
 * 4-space indentation per depth level.
 *
 * Mixed format (lines indented with whitespace but without box-drawing
 * characters) is rejected with a syntax error.
 *
 * [lineMap] maps transformed line number → original line number for error
 * remapping. [columnMap] maps transformed line → column mapper translating
 * a transformed-line column to the source-line column.
 */
fun preprocessBoxDrawing(input: String): PreprocessResult {
    val lineMap = mutableMapOf<Int, Int>()
    val columnMap = mutableMapOf<Int, (Int) -> Int>()

    // Fast path — no box-drawing characters, fully backward compatible.
    if (!ALL_BOX_CHARS.test(input)) {
        // Input without box characters passes through untouched, and both maps stay empty.
        return PreprocessResult(input, lineMap, columnMap)
    }

    val lines = jsSplit(input, "\n")

    var keywordIdx = -1
    for (i in lines.indices) {
        if (jsTrim(lines[i]) == "treeView-beta") { keywordIdx = i; break }
    }
    // Without the treeView-beta keyword line nothing is rewritten.
    if (keywordIdx == -1) return PreprocessResult(input, lineMap, columnMap)

    // Blank lines, comments and metadata lines.
    val lineSkip: (String) -> Boolean = { line ->
        jsTrim(line).isEmpty() || COMMENT_LINE.test(line) || METADATA_LINE.test(line)
    }
    val contentLines = mutableListOf<String>()
    for (i in (keywordIdx + 1) until lines.size) {
        val line = lines[i]
        if (lineSkip(line)) continue
        if (DECORATION_ONLY.test(line)) continue
        // Tabs become four spaces here too, so branch columns match those seen in the main loop.
        contentLines.add(jsReplace(line, TAB, "    "))
    }

    // Only lines that survive the skips decide the format; box characters found only in comments
    // or metadata leave the input as it is.
    if (!isBoxDrawingFormat(contentLines)) {
        return PreprocessResult(input, lineMap, columnMap)
    }

    val out = mutableListOf<String>()

    /** Emits one transformed line plus its source mapping. */
    fun keep(text: String, sourceIdx: Int, columnMapper: ((Int) -> Int)?) {
        out.add(text)
        // Keys are 1-based output line numbers and values are 1-based source lines, because
        // out.size is read after the add.
        lineMap[out.size] = sourceIdx + 1
        if (columnMapper != null) columnMap[out.size] = columnMapper
    }

    // Keep everything up to and including the keyword verbatim.
    for (i in 0..keywordIdx) keep(lines[i], i, null)

    // Infer segment width from the first tree node with a branch character.
    val segmentWidth = inferSegmentWidth(contentLines)

    for (i in (keywordIdx + 1) until lines.size) {
        val line = lines[i]

        // Pass through blank lines, comments, and metadata lines verbatim.
        if (lineSkip(line)) { keep(line, i, null); continue }

        // Pure decoration lines (whitespace + vertical continuation bars).
        if (DECORATION_ONLY.test(line)) continue

        // Normalize tabs to 4 spaces for branch-position matching.
        val normalized = jsReplace(line, TAB, "    ")

        val branchMatch = BRANCH_CHAR.exec(normalized)

        if (branchMatch != null) {
            // Box-drawing node — extract depth from branch position and
            // content after the prefix.
            val depth = jsRound(branchMatch.index.toDouble() / segmentWidth).toInt() + 1

            // Skip past the prefix (dashes and spaces after the branch char).
            var pos = branchMatch.index + 1
            // The dash test runs on one character at a time, so only the dashes right after the
            // branch are eaten.
            while (pos < normalized.length && DASH_CHAR.test(normalized[pos].toString())) pos++
            while (pos < normalized.length && normalized[pos] == ' ') pos++

            val content = jsTrimEnd(jsSlice(normalized, pos))
            if (content.isEmpty()) {
                // Error on the ORIGINAL line (line may contain tabs).
                fail(input, i, "Empty node \u2014 expected a filename or directory name after the box-drawing prefix")
            }

            val transformed = INDENT_UNIT.repeat(depth) + content
            // prefixLen is counted in the tab-expanded line; visualToRaw turns it back into a raw
            // column of the source line.
            val prefixLen = pos
            val outIndent = INDENT_UNIT.length * depth
            // An output column c maps to prefixLen + (c − outIndent) in visual columns; with depth
            // 2 and prefixLen 12, c = 10 maps to visual column 14, and any column inside the added
            // indent maps to the start of the content.
            keep(transformed, i) { c -> visualToRaw(line, prefixLen + maxOf(c - outIndent, 0)) }
            continue
        }

        // No branch character — continuation bar line or standalone text.
        // Pure box-drawing lines are structural pipes; skip them. Lines with
        // box chars and other text pass through as tree content.
        if (BOX_ONLY.test(normalized)) continue
        // Lines that hold box characters and other text, but no branch, stay as they are.
        if (ALL_BOX_CHARS.test(normalized)) { keep(line, i, null); continue }

        // Reject mixed indentation style: box-drawing tree has lines with
        // leading whitespace but no branch characters.
        if (LEADING_SPACE.test(normalized)) {
            // In box-drawing mode, an indented line with no branch character is an error rather
            // than a guess.
            fail(
                input, i,
                "Unexpected indentation without box-drawing characters. " +
                    "In box-drawing format, use \u251C\u2500\u2500 or " +
                    "\u2514\u2500\u2500 prefixes for indented nodes.",
            )
        }

        keep(line, i, null)
    }

    // lineMap and columnMap are keyed by the line numbers of this joined output.
    return PreprocessResult(text = out.joinToString("\n"), lineMap = lineMap, columns = columnMap)
}

/** `/^\s+/` — leading indentation detection. */
private val LEADING_SPACE = JsRegExp("^\\s+")
