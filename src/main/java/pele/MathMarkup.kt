package pele

/** Math rendered as SVG or HTML, with its size. */
sealed interface MathMarkup {
    /**
     * Both kinds share size fields so callers can lay out math without checking which markup they
     * hold.
     */
    val width: Double
    val height: Double

    /** Math as SVG markup. */
    data class Svg(val svg: String, override val width: Double, override val height: Double) : MathMarkup
    /** Math as HTML markup. */
    data class Html(val html: String, override val width: Double, override val height: Double) : MathMarkup
}
