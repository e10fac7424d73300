/*
 * Holds the quadrant-chart state that parseQuadrant fills through these setters and that
 * QuadrantModel exposes read-only. Labels pass through trimmed before they are stored, style lists
 * go through parseStyles, and coordinates go through jsNumber. Setters overwrite, so a repeated
 * statement keeps only its last value.
 */
package pele.diagrams.quadrant

import pele.js.jsNumber
import pele.js.jsReplace

/**
 * Quadrant state, populated by [parseQuadrant].
 */
class QuadrantDb : QuadrantModel {
    override val type = "quadrantChart"

    override var title: String? = null
    override var accTitle: String? = null
    override var accDescr: String? = null
    @Suppress("UNCHECKED_CAST")
    override val quadrants = arrayListOf<QuadrantText?>(null, null, null, null) as MutableList<QuadrantText>
    override var xAxisLeft: QuadrantText? = null
    override var xAxisRight: QuadrantText? = null
    override var yAxisBottom: QuadrantText? = null
    override var yAxisTop: QuadrantText? = null
    override val points: MutableList<QuadrantPoint> = ArrayList()
    /**
     * A repeated class name replaces its style but keeps its first position, because LinkedHashMap
     * keeps insertion order on re-put.
     */
    override val classes: MutableMap<String, PointStyle> = LinkedHashMap()

    fun setQuadrant1Text(label: QuadrantText) { quadrants[0] = trimmed(label) }
    fun setQuadrant2Text(label: QuadrantText) { quadrants[1] = trimmed(label) }
    fun setQuadrant3Text(label: QuadrantText) { quadrants[2] = trimmed(label) }
    fun setQuadrant4Text(label: QuadrantText) { quadrants[3] = trimmed(label) }
    fun setXAxisLeftText(label: QuadrantText) { xAxisLeft = trimmed(label) }
    fun setXAxisRightText(label: QuadrantText) { xAxisRight = trimmed(label) }
    fun setYAxisBottomText(label: QuadrantText) { yAxisBottom = trimmed(label) }
    fun setYAxisTopText(label: QuadrantText) { yAxisTop = trimmed(label) }

    fun addPoint(
        label: QuadrantText, className: String, x: String, y: String,
        styles: List<String>,
    ) {
        val s = parseStyles(styles)
        points += QuadrantPoint(
            x = jsNumber(x), y = jsNumber(y), text = trimmed(label), className = className,
            radius = s.radius, color = s.color, strokeColor = s.strokeColor, strokeWidth = s.strokeWidth,
        )
    }

    fun addClass(className: String, styles: List<String>) { classes[className] = parseStyles(styles) }

    fun setDiagramTitle(text: String) { title = text }

    @JvmName("setAccTitleText")
    fun setAccTitleText(text: String) { accTitle = text.jsReplace(RE_LEADING, "") }

    @JvmName("setAccDescriptionText")
    fun setAccDescriptionText(text: String) { accDescr = text.jsReplace(RE_INDENT, "\n") }
}
