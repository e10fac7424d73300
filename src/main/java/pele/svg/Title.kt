package pele.svg

import kotlin.math.ceil
import pele.text.Label
import pele.text.TextMeasurer
import pele.text.layoutLabel
import pele.text.withoutMath

/** A single-line title label, laid out without math. */
fun titleLabel(title: String?, measurer: TextMeasurer, size: Double, maxWidth: Double): Label =
    withoutMath { layoutLabel(title, false, measurer, size, maxWidth, 1) }

/** Chart title: text above the plot, with the plot translated down by the
 *  title band height and centered when the title is wider. */
fun withTitle(
    title: String?, measurer: TextMeasurer, size: Double, pad: Double,
    width: Double, height: Double, content: String,
): Titled {
    // A width of 4000 with a single line keeps the title on one line in practice.
    val label = titleLabel(title, measurer, size, 4000.0)
    // A zero label height means there is no title, so the plot is returned unchanged.
    if (label.height == 0.0) return Titled(width, height, content)
    // Band is the label height plus 12, e.g. a 16-high title moves the plot down 28.
    val band = label.height + 12
    // When the title is wider, the plot shifts right by half the extra width, e.g. width 200 and w
    // 260 gives 30.
    val w = maxOf(width, ceil(label.width + 2 * pad))
    val svg = labelSvg(label, w / 2, pad + label.height / 2, " class=\"pele-title\" font-weight=\"var(--_tw)\"") +
        "<g transform=\"translate(${num((w - width) / 2)},${num(band)})\">$content</g>"
    return Titled(w, ceil(height + band), svg)
}
