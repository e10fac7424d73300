package pele.diagrams.common

import pele.RenderOptions
import pele.Rendered

private const val BREAKPOINT = 640.0

/** Draws at the [natural] plot width; if that overflows `options.maxWidth`, redraws in fitted
 *  mode, shrinking the plot width by the measured overflow up to three more times but never below
 *  `min(least, natural)`. */
fun fitWidth(
    options: RenderOptions,
    natural: Double,
    least: Double,
    draw: (Double, Boolean) -> Rendered,
): Rendered {
    val loose = draw(natural, false)
    val max = options.maxWidth
    // `!(max > 0.0)` also rejects NaN, so a missing, zero, negative or NaN width means no
    // constraint.
    if (max == null || !(max > 0.0) || loose.width <= max) return loose
    val min = minOf(least, natural)

    // Shrink the plot by the measured overflow, at most three times.
    var plot = natural
    var fitted = draw(plot, true)
    repeat(3) {
        // Stops early once the drawing fits or the plot has reached min, which would give the same
        // result again.
        if (!(fitted.width > max && plot > min)) return fitted
        // Shrinks by the overflow: width 900 against max 800 with plot 700 gives plot 600, never
        // below min.
        plot = maxOf(min, plot - (fitted.width - max))
        fitted = draw(plot, true)
    }
    return fitted
}

/** Width available for a title: the constrained width less padding on both sides (at least 80),
 *  or 4000 when there is no constraint. */
fun titleRoom(options: RenderOptions): Double =
    if (options.maxWidth == null || !(options.maxWidth > 0.0)) 4000.0
    else maxOf(80.0, options.maxWidth - 2 * (options.padding ?: 8.0))

/** Caps [natural] to the constrained width less [around], but never below `min(least, natural)`.
 *  Without a constraint [natural] is returned unchanged. */
fun capWidth(options: RenderOptions, natural: Double, least: Double, around: Double = 0.0): Double {
    val max = options.maxWidth
    return if (max == null || !(max > 0.0)) natural
    else maxOf(minOf(least, natural), minOf(natural, max - around))
}

/** Whether [direction] runs horizontally (`LR` or `RL`). */
fun runsAcross(direction: String?): Boolean = direction == "LR" || direction == "RL"

@JvmName("runsAcrossOf")
fun String?.runsAcross(): Boolean = runsAcross(this)

/** When the unturned drawing overflows `options.maxWidth` and that width is below the direction
 *  breakpoint, also draws it turned and keeps the narrower of the two. */
fun turnToFit(options: RenderOptions, draw: (Boolean) -> Rendered): Rendered {
    val loose = draw(false)
    val max = options.maxWidth
    // Only an explicit `false` disables turning; a non-positive breakpoint falls back to the default.
    if (options.autoDirection == false || max == null || !(max > 0.0) || loose.width <= max) return loose
    // Turning is tried only for narrow targets: with the default 640, a max of 700 keeps the
    // unturned drawing.
    val breakpoint = options.directionBreakpoint?.takeIf { it > 0.0 } ?: BREAKPOINT
    if (max >= breakpoint) return loose
    val turned = draw(true)
    // Ties keep the unturned drawing.
    return if (turned.width < loose.width) turned else loose
}

/** Draws loosely and, if that overflows `options.maxWidth`, tightly as well, keeping the tight
 *  drawing only when it is narrower. */
fun tighten(
    options: RenderOptions,
    draw: (Boolean) -> Rendered,
): Rendered {
    val loose = draw(false)
    val max = options.maxWidth
    if (max == null || !(max > 0.0) || loose.width <= max) return loose
    val tight = draw(true)
    return if (tight.width < loose.width) tight else loose
}
