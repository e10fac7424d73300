/*
 * Turns a parsed radar AST into the render model. Axes and curves without a label fall back to
 * their name. Each curve's entries become a list of doubles, taken either in order or by axis
 * name. Options start from defaults that parsed values override, and ticks are capped at 32. The
 * accessible title loses its leading whitespace, and the description loses the indentation after
 * each newline.
 */
package pele.diagrams.radar

import java.util.HashMap

import pele.PeleError
import pele.PeleErrorCode
import pele.PeleErrorInfo
import pele.js.JsRegExp
import pele.js.jsReplace

private const val MAX_TICKS = 32.0

private val RE_LEADING = JsRegExp("^\\s+", "g")
private val RE_INDENT = JsRegExp("\\n\\s+", "g")

private fun invalid(message: String): PeleError = PeleError(message, PeleErrorCode.SEMANTIC, PeleErrorInfo("radar"))

/** Finalise the model from the parse result: fill axis labels, resolve curve entries, apply options, and choose a title. */
fun buildRadar(ast: RadarAst, title: String?): RadarModel {
    val axes = ast.axes.map { RadarAxis(it.name, it.label ?: it.name) }
    val curves = ast.curves.map { c ->
        val entries: MutableList<Double>
        // Only the first entry picks the mode: a null axis means its values are copied
        // positionally in order.
        if (c.entries[0].axis == null) {
            entries = c.entries.map { it.value }.toMutableList()
        } else {
            if (axes.isEmpty()) throw invalid("Axes must be populated before curves for reference entries")
            val byAxis = HashMap<String, Double>()
            for (e in c.entries) {
                val axis = e.axis
                // For a duplicated axis the first value wins, and entries without an axis are
                // skipped.
                if (axis != null && !byAxis.containsKey(axis)) byAxis[axis] = e.value
            }
            // Values follow the declared axis order, so axes a,b with entries b=2,a=1 give [1,2];
            // names matching no axis are dropped.
            entries = axes.map { a -> byAxis[a.name] ?: throw invalid("Missing entry for axis ${a.label}") }.toMutableList()
        }
        RadarCurve(c.name, c.label ?: c.name, entries)
    }
    val opts = RadarOptions(true, 5.0, null, 0.0, "circle")
    for (o in ast.options) {
        when (o.name) {
            "showLegend" -> opts.showLegend = o.value as Boolean
            "graticule" -> opts.graticule = o.value as String
            else -> {
                // All remaining options carry numeric values
                val value = o.value as Double
                when (o.name) {
                    "max" -> opts.max = value
                    "min" -> opts.min = value
                    "ticks" -> opts.ticks = value
                }
            }
        }
    }
    // Values above the cap are clamped, so ticks 100 becomes 32.
    if (opts.ticks > MAX_TICKS) opts.ticks = MAX_TICKS
    // A non-empty title from the diagram source takes precedence over the passed-in title.
    return RadarModel(
        type = "radar",
        title = if (!ast.title.isNullOrEmpty()) ast.title else title,
        accTitle = if (!ast.accTitle.isNullOrEmpty()) ast.accTitle!!.jsReplace(RE_LEADING, "") else null,
        accDescr = if (!ast.accDescr.isNullOrEmpty()) ast.accDescr!!.jsReplace(RE_INDENT, "\n") else null,
        axes = axes,
        curves = curves,
        options = opts,
    )
}
