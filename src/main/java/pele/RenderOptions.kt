/*
 * Gathers every rendering setting into one immutable value, each defaulting to null, so callers
 * pass only what they set and derive variants with the data-class copy().
 */
package pele

import pele.text.TextMeasurer

/**
 * The generated equals and hashCode compare the icons and math lambdas by identity, so otherwise
 * equal options with separate lambdas differ.
 */
data class RenderOptions(
    val measurer: TextMeasurer? = null,
    val fontFamily: String? = null,
    val fontFamilyMono: String? = null,
    val monospace: List<String>? = null,
    val fontSize: Double? = null,
    val idPrefix: String? = null,
    val responsive: Boolean? = null,
    val maxWidth: Double? = null,
    val autoDirection: Boolean? = null,
    val directionBreakpoint: Double? = null,
    val padding: Double? = null,
    val limit: Int? = null,
    val outputLimit: Int? = null,
    val maxEdges: Int? = null,
    val linkSchemes: List<String>? = null,
    val imageSchemes: List<String>? = null,
    val links: Boolean? = null,
    val images: Boolean? = null,
    val linkRel: String? = null,
    val icons: ((String) -> String)? = null,
    val math: ((String, Double) -> MathMarkup)? = null,
    val config: Map<String, Any?>? = null,
    val now: Double? = null,
)
