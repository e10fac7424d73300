/*
 * Collects parser actions into a chart model: setters record the header, orientation and axes, and
 * each line or bar call turns its data points into a Plot. Points are placed using the axis state
 * at the time of the call, so axis setters must come before the data they should shape.
 */
package pele.diagrams.xychart

import pele.js.jsReplace
import pele.js.jsStr
import pele.js.jsTrim

/**
 * xychart database. The parser actions fill in the header, the x/y axes
 * and the plots.
 */
class XyChartDb : XyChartModel {
    override val type: String = "xychart"

    override var title: String? = null
    override var accTitle: String? = null
    override var accDescr: String? = null
    override var orientation: String? = null

    override var xAxis: XAxis = BandAxis("", mutableListOf())
    /**
     * Infinite starting ends let the first scanned value set both ends of the automatic y range.
     */
    override var yAxis: LinearAxis = LinearAxis("", Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY)
    var hasSetXAxis = false
    override var hasSetYAxis = false
    override val plots: MutableList<Plot> = mutableListOf()

    @JvmName("setOrientationValue")
    fun setOrientationValue(orientation: String) {
        // Any value other than "horizontal", including a misspelling, becomes "vertical".
        this.orientation = if (orientation == "horizontal") "horizontal" else "vertical"
    }

    fun setXAxisTitle(title: XyText) { xAxis.title = title.text.jsTrim() }

    fun setXAxisRangeData(min: Double, max: Double) {
        // The new axis replaces the old one but keeps its title, so a title given earlier
        // survives.
        xAxis = LinearAxis(xAxis.title, min, max)
        hasSetXAxis = true
    }

    fun setXAxisBand(categories: List<XyText>) {
        xAxis = BandAxis(xAxis.title, categories.map { it.text.jsTrim() }.toMutableList())
        hasSetXAxis = true
    }

    fun setYAxisTitle(title: XyText) { yAxis.title = title.text.jsTrim() }

    fun setYAxisRangeData(min: Double, max: Double) {
        yAxis = LinearAxis(yAxis.title, min, max)
        hasSetYAxis = true
    }

    private fun plotData(values: List<Double>): List<Pair<String, Double?>> {
        var vals = values
        // Empty data yields no points and leaves both axes untouched.
        if (vals.isEmpty()) return emptyList()
        // Without an x axis, five values fix a linear axis 1..5 that later plots reuse. With a
        // band axis, values past the last category are dropped just below.
        if (!hasSetXAxis) setXAxisRangeData(1.0, vals.size.toDouble())
        (xAxis as? BandAxis)?.let { band ->
            if (vals.size > band.categories.size) vals = vals.subList(0, band.categories.size)
        }
        // The y range grows from its current ends, so plots [3, 7] and then [1, 5] give a range of
        // 1..7.
        if (!hasSetYAxis) {
            var rmin = yAxis.min
            var rmax = yAxis.max
            for (v in vals) {
                if (v < rmin) rmin = v
                if (v > rmax) rmax = v
            }
            yAxis = LinearAxis(yAxis.title, rmin, rmax)
        }
        return when (val ax = xAxis) {
            is BandAxis -> {
                val out = mutableListOf<Pair<String, Double?>>()
                // A category without a value gets null, so three categories and two values end
                // with a null point.
                for ((i, c) in ax.categories.withIndex()) out.add(c to vals.getOrNull(i))
                out
            }

            is LinearAxis -> when {
                vals.size == 1 -> listOf(ax.min.jsStr() to vals[0])
                else -> {
                    // Values spread evenly over the axis: min 1, max 4 and four values put x at 1,
                    // 2, 3 and 4.
                    val interval = (ax.max - ax.min) / (vals.size - 1)
                    vals.mapIndexed { x, y -> (ax.min + x * interval).jsStr() to y }
                }
            }
        }
    }

    private fun addPlot(type: String, plotTitle: XyText, data: List<DataPoint>) {
        val plot = Plot(type, plotTitle.text.jsTrim(), plotData(data.map { it.value }))
        if (type == "line") {
            // Line point labels are kept only when at least one is non-empty.
            if (data.any { it.label.jsTrim() != "" }) {
                plot.pointLabels = data.map { it.label.jsTrim() }
            }
        }
        plots.add(plot)
    }

    fun setLineData(title: XyText, data: List<DataPoint>) = addPlot("line", title, data)

    fun setBarData(title: XyText, data: List<DataPoint>) = addPlot("bar", title, data)

    fun setDiagramTitle(text: String) { title = text }

    /** Accessibility-title text. */
    @JvmName("setAccTitleText")
    fun setAccTitleText(text: String) { accTitle = text.jsReplace(RE_LEADING, "") }

    /** Multiline accessibility description text, indentation normalized. */
    @JvmName("setAccDescriptionText")
    fun setAccDescriptionText(text: String) {
        accDescr = text.jsReplace(RE_INDENT, "\n")
    }
}
