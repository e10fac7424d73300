/*
 * Registers the xychart diagram: parsing builds an XyChartDb, applies any supplied title and fills
 * it via parseXyChart, and rendering passes that model to renderXyChart.
 */
package pele.diagrams.xychart

import pele.Diagram
import pele.ParseLimits
import pele.RenderOptions
import pele.Rendered

/** The xychart diagram: parses into an XyChartDb and renders it. */
val xychart: Diagram<XyChartDb> = object : Diagram<XyChartDb> {
    override val type: String = "xychart"

    override val section: String = "xyChart"

    override val keepComments: Boolean
        get() = super.keepComments

    override val math: Boolean
        get() = super.math

    override fun parse(source: String, config: Map<String, Any?>, title: String?, lineOffset: Int,
                       limits: ParseLimits): XyChartDb {
        val db = XyChartDb()
        // The title is set before parsing, so the source can still change it.
        title?.let { db.setDiagramTitle(it) }
        parseXyChart(source, db)
        return db
    }

    // The model must be an XyChartModel, or the cast throws ClassCastException.
    override fun render(model: XyChartDb, config: Map<String, Any?>, options: RenderOptions): Rendered =
        renderXyChart(model as XyChartModel, config, options)
}
