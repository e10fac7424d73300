package pele.text

import kotlin.math.max
import pele.js.JsRegExp
import pele.js.jsReplace
import pele.js.jsRound

/** Math `$$…$$`, shortest first, so two formulas on one line stay apart. */
private val RE_MATH = JsRegExp("\\\$\\\$([\\s\\S]+?)\\\$\\\$", "g")

/** A line break tag in any of its forms: `<br>`, `<br/>`, `<br />`. */
private val RE_BREAK = JsRegExp("<br\\s*\\/?>", "iy")

/** An inline style tag, opening or closing: group 1 is the slash, group 2 the name. */
private val RE_TAG = JsRegExp("<(\\/?)(b|strong|i|em|code|sub|sup|u)\\s*>", "iy")

/** An icon: an `fa` prefix (`fa`, `fab`, `fas` …), a colon and the `fa-` name, e.g. `fab:fa-github`. */
private val RE_ICON = JsRegExp("fa[a-z]?:fa-[\\w-]+", "y")

/** Cut math out of the text: marks the start and the end of a placeholder holding the index in [Marks]. */
private const val MATH_OPEN = '\u0001'
private const val MATH_CLOSE = '\u0002'

/** An icon is drawn as a square this many font sizes wide (as `labelSvg` draws it). */
private const val ICON_SIDE = 1.1

/** ASCII punctuation a markdown backslash makes literal. */
private const val ESCAPABLE = "!\"#\$%&'()*+,-./:;<=>?@[\\]^_`{|}~"

/** The style bit of an inline tag name (lower or upper case). */
private fun tagBit(name: String): Int = when (name.lowercase()) {
    "b", "strong" -> Style.Bold
    "i", "em" -> Style.Italic
    "code" -> Style.Mono
    "sub" -> Style.Sub
    "sup" -> Style.Sup
    else -> Style.Underline
}

/** Blanks are where lines may wrap; a no-break space is not one. */
private fun isBlank(c: Char): Boolean = c == ' ' || c == '\t' || c == '\r'

/** A text run made only of blanks. */
private fun Span.blank(): Boolean = icon == null && math == null && text.isNotEmpty() && isBlank(text[0])

/**
 * Typesets every `$$…$$` of [text] at [size], keeps the sources and their markup in [marks] and
 * puts a placeholder in their stead; a formula the resolver cannot typeset stays as written.
 */
private fun cutMath(text: String, size: Double, marks: Marks): String = jsReplace(text, RE_MATH) { m ->
    val markup = typeset(m[1]!!, size)
    if (markup == null) m.value else {
        marks.tex.add(m[1]!!)
        marks.math.add(markup)
        "$MATH_OPEN${marks.math.size - 1}$MATH_CLOSE"
    }
}

/**
 * Reads a label's source into hard lines of pieces: text runs in one style (entities decoded),
 * icons and math. Lines end at `\n` and `<br>`; inline tags set style bits on top of [base]; with
 * [markdown], `**bold**`, `*italic*` (or `_`), `` `code` `` and backslash escapes are read too.
 */
private class Scanner(
    private val src: String,
    private val markdown: Boolean,
    private val base: Int,
    private val size: Double,
    private val marks: Marks,
) {
    private val lines = arrayListOf<MutableList<Span>>(ArrayList())
    /** Tag bits in [Open.style]; sub- and superscripts stack in [Open.shifts], the innermost last. */
    private val open = Open(base, ArrayList())
    private val tags = ArrayList<Int>()
    /** The delimiter that opened markdown bold or italic, or null when it is not open. */
    private var boldBy: Char? = null
    private var italicBy: Char? = null
    private val text = StringBuilder()

    private fun style(): Int = open.style or (open.shifts.lastOrNull() ?: 0) or
        (if (boldBy != null) Style.Bold else 0) or (if (italicBy != null) Style.Italic else 0)

    /** Ends the pending text run, in the style in force, before anything changes it. */
    private fun flush() {
        if (text.isEmpty()) return
        lines.last().add(Span(decodeEntities(text.toString()), style(), width = 0.0))
        text.setLength(0)
    }

    private fun add(span: Span) {
        flush()
        lines.last().add(span)
    }

    /** Tags stay open across a break; markdown emphasis does not. */
    private fun newLine() {
        flush()
        boldBy = null
        italicBy = null
        lines.add(ArrayList())
    }

    /** Opens or closes a tag; a closing tag with no open partner is dropped. */
    private fun tag(close: Boolean, bit: Int) {
        flush()
        val list = if (bit == Style.Sub || bit == Style.Sup) open.shifts else tags
        if (!close) list.add(bit) else list.lastIndexOf(bit).let { if (it >= 0) list.removeAt(it) }
        open.style = tags.fold(base) { s, b -> s or b }
    }

    fun run(): List<List<Span>> {
        var i = 0
        while (i < src.length) i = step(i)
        flush()
        return lines
    }

    /** Reads what starts at [i] and returns where the next read starts. */
    private fun step(i: Int): Int {
        val c = src[i]
        when {
            c == '\n' -> { newLine(); return i + 1 }
            c == '\r' && src.getOrNull(i + 1) == '\n' -> return i + 1
            c == MATH_OPEN -> {
                val end = src.indexOf(MATH_CLOSE, i)
                val math = if (end < 0) null else src.substring(i + 1, end).toIntOrNull()?.let { marks.math.getOrNull(it) }
                if (math != null) {
                    add(Span("", style(), math = math, width = math.width))
                    return end + 1
                }
            }
            c == '<' -> {
                RE_BREAK.matchAt(src, i)?.let { newLine(); return it.end }
                RE_TAG.matchAt(src, i)?.let { tag(it[1] == "/", tagBit(it[2]!!)); return it.end }
            }
            c == 'f' && (i == 0 || !(src[i - 1].isLetterOrDigit() || src[i - 1] == '_' || src[i - 1] == '-')) ->
                RE_ICON.matchAt(src, i)?.let {
                    // An icon the resolver does not know is left out and takes no room.
                    if (iconMarkup(it.value) != "") add(Span("", style(), icon = it.value, width = size * ICON_SIDE))
                    return it.end
                }
            !markdown -> {}
            c == '\\' && i + 1 < src.length && src[i + 1] in ESCAPABLE -> { text.append(src[i + 1]); return i + 2 }
            c == '`' -> return code(i)
            c == '*' || c == '_' -> return emphasis(i)
        }
        text.append(c)
        return i + 1
    }

    /** The end of the current line: the next `\n` or `<br>` from [from]. */
    private fun lineEnd(from: Int): Int {
        var j = from
        while (j < src.length && src[j] != '\n' && !(src[j] == '<' && RE_BREAK.matchAt(src, j) != null)) j++
        return j
    }

    /** A code span: the backtick run at [i] up to the next run as long on the same line, read literally. */
    private fun code(i: Int): Int {
        var n = 0
        while (src.getOrNull(i + n) == '`') n++
        val end = lineEnd(i + n)
        var j = i + n
        while (j < end) {
            if (src[j] != '`') { j++; continue }
            var m = 0
            while (src.getOrNull(j + m) == '`') m++
            if (m == n) {
                var body = src.substring(i + n, j)
                // One space on each side is padding, so `` ` `x` ` `` shows the backticks alone.
                if (body.length > 2 && body[0] == ' ' && body.last() == ' ' && body.isNotBlank()) body = body.substring(1, body.length - 1)
                add(Span(decodeEntities(body), style() or Style.Mono, width = 0.0))
                return j + n
            }
            j += m
        }
        text.append(src, i, i + n)
        return i + n
    }

    /** Whether a run of at least [n] [c] that may close emphasis follows [from] on the same line. */
    private fun closes(c: Char, n: Int, from: Int): Boolean {
        val end = lineEnd(from)
        var j = from
        while (j < end) {
            if (src[j] != c) { j++; continue }
            var m = 0
            while (src.getOrNull(j + m) == c) m++
            val after = src.getOrNull(j + m)
            if (m >= n && !src[j - 1].isWhitespace() && !(c == '_' && after != null && after.isLetterOrDigit())) return true
            j += m
        }
        return false
    }

    /**
     * A run of `*` or `_` at [i]: it closes open emphasis when it follows text, and opens bold
     * (two) or italic (one) when text follows and a closer does too; what is left is literal.
     * `_` inside a word (snake_case) is literal.
     */
    private fun emphasis(i: Int): Int {
        val c = src[i]
        var n = 0
        while (src.getOrNull(i + n) == c) n++
        val before = src.getOrNull(i - 1)
        val after = src.getOrNull(i + n)
        val canOpen = after != null && !after.isWhitespace() && !(c == '_' && before != null && before.isLetterOrDigit())
        val canClose = before != null && !before.isWhitespace() && !(c == '_' && after != null && after.isLetterOrDigit())
        var left = n
        while (left > 0) {
            if (canClose && left >= 2 && boldBy == c) { flush(); boldBy = null; left -= 2 }
            else if (canClose && italicBy == c) { flush(); italicBy = null; left -= 1 }
            else if (canOpen && left >= 2 && boldBy == null && closes(c, 2, i + n)) { flush(); boldBy = c; left -= 2 }
            else if (canOpen && italicBy == null && closes(c, 1, i + n)) { flush(); italicBy = c; left -= 1 }
            else break
        }
        repeat(left) { text.append(c) }
        return i + n
    }
}

/** Splits the text pieces of a line into measured runs of blanks and of other characters; icons and math stay whole. */
private fun atoms(pieces: List<Span>, measurer: TextMeasurer, size: Double): List<Span> {
    val out = ArrayList<Span>()
    for (p in pieces) {
        if (p.icon != null || p.math != null) {
            out.add(p)
            continue
        }
        var from = 0
        while (from < p.text.length) {
            val blank = isBlank(p.text[from])
            var to = from + 1
            while (to < p.text.length && isBlank(p.text[to]) == blank) to++
            val run = p.text.substring(from, to)
            out.add(Span(run, p.style, width = measurer.width(run, size, p.style)))
            from = to
        }
    }
    return out
}

/**
 * Greedy word wrap: a word (the atoms between blanks) that would take the line past [maxWidth]
 * starts a new line and the blanks before it are dropped. A word wider than [maxWidth] keeps a
 * line of its own.
 */
private fun wrapWords(atoms: List<Span>, maxWidth: Double): List<List<Span>> {
    val out = ArrayList<List<Span>>()
    var line = ArrayList<Span>()
    var width = 0.0
    var words = false
    var gap = ArrayList<Span>()
    var gapWidth = 0.0
    var i = 0
    while (i < atoms.size) {
        if (atoms[i].blank()) {
            gap.add(atoms[i])
            gapWidth += atoms[i].width
            i++
            continue
        }
        var j = i
        var wordWidth = 0.0
        while (j < atoms.size && !atoms[j].blank()) wordWidth += atoms[j++].width
        if (words && width + gapWidth + wordWidth > maxWidth) {
            out.add(line)
            line = ArrayList()
            width = 0.0
        } else {
            line.addAll(gap)
            width += gapWidth
        }
        for (k in i until j) line.add(atoms[k])
        width += wordWidth
        words = true
        gap = ArrayList()
        gapWidth = 0.0
        i = j
    }
    line.addAll(gap)
    out.add(line)
    return out
}

/** Joins neighbouring text atoms of one style into a span, measured as a whole. */
private fun joinSpans(line: List<Span>, measurer: TextMeasurer, size: Double): MutableList<Span> {
    val out = ArrayList<Span>()
    for (a in line) {
        val last = out.lastOrNull()
        if (last != null && last.icon == null && last.math == null && a.icon == null && a.math == null && last.style == a.style) {
            last.text += a.text
        } else {
            out.add(a.copy())
        }
    }
    for (s in out) if (s.icon == null && s.math == null) s.width = measurer.width(s.text, size, s.style)
    return out
}

/**
 * Lays out a label: lines of styled spans, measured with [measurer] at [size].
 *
 * Lines break at `\n` and at `<br>` (`<br/>`, `<br />`), and words wrap where a line would pass
 * [maxWidth]. `<b>`/`<strong>`, `<i>`/`<em>`, `<code>`, `<sub>`, `<sup>` and `<u>` set [Style]
 * bits on top of [style]; with [wrap] (the label's markdown flag) `**bold**`, `*italic*` and
 * `` `code` `` are read too, and lines are trimmed. Icons (`fa:fa-name`) the render resolves
 * become icon spans `1.1 * size` wide, `$$…$$` becomes a math span while math is active, and
 * entities are decoded. A line is as wide as its spans, the label as its widest line, and as high
 * as its lines at `round(1.5 * size)` each; a line with math gets its own height (see
 * [withHeights]). Null or "" gives no lines and zero size.
 */
fun layoutLabel(text: String?, wrap: Boolean, measurer: TextMeasurer, size: Double, maxWidth: Double, style: Int = 0): Label {
    val lineHeight = jsRound(size * 1.5)
    if (text.isNullOrEmpty()) return Label(emptyList(), emptyList(), 0.0, 0.0, size, lineHeight)
    val marks = Marks()
    val source = if (mathActive() && text.contains("$$")) cutMath(text, size, marks) else text
    val lines = ArrayList<List<Span>>()
    for (pieces in Scanner(source, wrap, style, size, marks).run()) {
        var atoms = atoms(pieces, measurer, size)
        if (wrap) atoms = atoms.dropWhile { it.blank() }.dropLastWhile { it.blank() }
        for (line in wrapWords(atoms, maxWidth)) lines.add(joinSpans(line, measurer, size))
    }
    val widths = lines.map { line -> line.sumOf { it.width } }
    val label = Label(lines, widths, widths.maxOrNull() ?: 0.0, lines.size * lineHeight, size, lineHeight)
    return if (lines.any { hasMath(it) }) withHeights(label) else label
}

/** A copy of [label] with one height per line: the line height, or the height of taller math on it; the label's height is their sum. */
fun withHeights(label: Label): Label {
    val heights = label.lines.map { line -> line.fold(label.lineHeight) { h, s -> max(h, s.math?.height ?: 0.0) } }
    return label.copy(height = heights.sum(), heights = heights)
}

/** Line [i] of [label] as a one-line label, with its spans, width and height. */
fun labelLine(label: Label, i: Int): Label {
    val h = label.heights?.get(i) ?: label.lineHeight
    return label.copy(
        lines = listOf(label.lines[i]),
        widths = listOf(label.widths[i]),
        width = label.widths[i],
        height = h,
        heights = label.heights?.let { listOf(h) },
    )
}

/** The y of the middle of line [i], from the top of [label]. */
fun lineMiddle(label: Label, i: Int): Double {
    val heights = label.heights ?: return (i + 0.5) * label.lineHeight
    var top = 0.0
    for (k in 0 until i) top += heights[k]
    return top + heights[i] / 2
}

/** Whether [line] holds math. */
fun hasMath(line: List<Span>): Boolean = line.any { it.math != null }
