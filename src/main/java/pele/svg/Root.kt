package pele.svg

import pele.RenderOptions
import pele.js.JsRegExp
import pele.js.jsMatchAll
import pele.js.jsStr

/**
 * Each pair maps the short variable suffix to the name in the host's --pele-*-weight property.
 */
private val WEIGHTS = listOf("tw" to "title", "hw" to "heading", "w" to "bold")
private val RE_USED = JsRegExp("var\\(--_(r|tw|hw|w)\\)", "g")

/** The SVG shell: viewBox sized to the intrinsic extent, palette/typography
 *  custom properties (the host's --pele-* override these via inheritance),
 *  font style, and the accessible name as <title> + aria attributes. */
fun svgDocument(
    type: String,
    width: Double,
    height: Double,
    fontSize: Double,
    options: RenderOptions,
    acc: Accessible,
    content: String,
): String {
    // The prefix keeps title and desc ids distinct when several diagrams share a page.
    val prefix = esc(options.idPrefix ?: "pele")
    var a11y = ""
    var ariaBy = ""
    if (!acc.accTitle.isNullOrEmpty()) {
        a11y += "<title id=\"$prefix-title\">${escText(acc.accTitle!!)}</title>"
        ariaBy += " aria-labelledby=\"$prefix-title\""
    }
    if (!acc.accDescr.isNullOrEmpty()) {
        a11y += "<desc id=\"$prefix-desc\">${escText(acc.accDescr!!)}</desc>"
        ariaBy += " aria-describedby=\"$prefix-desc\""
    }
    // Only an explicit false disables scaling, so a null option stays responsive.
    val responsive = if (options.responsive == false) "" else "max-width:100%;height:auto;"
    // Only the radius and weight variables the content reads are declared.
    val used = HashSet<String>()
    // Stops scanning once all four variables are seen, since no further match can add anything.
    for (m in content.jsMatchAll(RE_USED)) {
        used.add(m[1]!!)
        if (used.size == 4) break
    }
    val vars = buildString {
        if (used.contains("r")) append(";--_r:$RADIUS")
        for ((alias, name) in WEIGHTS) {
            if (alias in used) append(";--_$alias:var(--pele-$name-weight,bold)")
        }
    }
    // Only the font part is escaped; the other parts are fixed strings built here.
    val style = "$responsive$ROOT_STYLE$vars" +
        esc(fontStyle(fontSize, options.fontFamily, options.fontFamilyMono))
    val w = jsStr(width)
    val h = jsStr(height)
    return "<svg xmlns=\"http://www.w3.org/2000/svg\" class=\"pele pele-$type\" " +
        "viewBox=\"0 0 $w $h\" width=\"$w\" height=\"$h\" " +
        "style=\"$style\" fill=\"var(--_fg)\" role=\"graphics-document document\" " +
        "aria-roledescription=\"$type\"$ariaBy>$a11y$content</svg>"
}
