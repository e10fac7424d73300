package pele.diagrams.common

import pele.svg.escText
import pele.svg.num

/**
 * The inner `<svg class="pele-icon" …>` fragment for the icon [name], placed at
 * ([x], [y]) in a [side]-sized square. [icons] resolves the glyph markup; a
 * missing resolver or glyph gives an empty `<svg>`.
 */
fun iconSvg(name: String, x: Double, y: Double, side: Double, icons: ((String) -> String?)?): String {
    val esc = escText(name)
    val xs = num(x)
    val ys = num(y)
    val size = num(side)
    // With no resolver or no glyph, the `<svg>` is still emitted, holding no content.
    val glyph = icons?.invoke(name) ?: ""
    // Glyph markup is inserted unescaped, and the fixed 24-unit viewBox scales it to [side].
    return "<svg class=\"pele-icon\" data-icon=\"$esc\" x=\"$xs\" y=\"$ys\" width=\"$size\" height=\"$size\"" +
        " viewBox=\"0 0 24 24\" fill=\"none\" stroke=\"currentColor\" stroke-width=\"2\"" +
        " stroke-linecap=\"round\" stroke-linejoin=\"round\">$glyph</svg>"
}
