/*
 * Carries a layout's width and height; crossings and declared stay null unless passed.
 */
package pele.layout

class LayeredResult(
    val width: Double,
    val height: Double,
    val crossings: Int? = null,
    val declared: Int? = null,
)
