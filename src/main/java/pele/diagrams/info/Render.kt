package pele.diagrams.info

import kotlin.math.ceil
import kotlin.math.max
import pele.RenderOptions
import pele.Rendered
import pele.svg.labelSvg
import pele.svg.svgDocument
import pele.text.defaultMeasurer
import pele.text.layoutLabel

/** Renders the info model: the title, when there is one, above the version stamp, both centred. */
public fun renderInfo(model: InfoModel, config: Map<String, Any?>, options: RenderOptions): Rendered {
    val fontSize = options.fontSize ?: 16.0
    val measurer = options.measurer ?: defaultMeasurer(options.fontFamily, options.fontFamilyMono)
    val padding = options.padding ?: 8.0

    // The title is bold, and the wide wrap width keeps it from breaking early.
    val title = layoutLabel(model.title, false, measurer, fontSize, 4000.0, 1)
    val version = layoutLabel("Pele v1.12.0", false, measurer, fontSize, 4000.0)

    // An empty title takes no room; otherwise it keeps an 8px gap above the version.
    val titleHeight = if (title.height > 0) title.height + 8 else 0.0
    // The box is the wider label plus padding on both sides, rounded up. For example, labels 101.2
    // and 90 wide with padding 8 give ceil(117.2) = 118.
    val width = ceil(max(title.width, version.width) + 2 * padding)
    val height = ceil(titleHeight + version.height + 2 * padding)
    // Each label is placed at its vertical centre. The version sits below the title block, or
    // right at the top padding when there is no title.
    val content = labelSvg(title, width / 2, padding + title.height / 2, " class=\"pele-title\" font-weight=\"var(--_tw)\"") +
        labelSvg(version, width / 2, padding + titleHeight + version.height / 2, " class=\"pele-version\" fill=\"var(--_m)\"")
    return Rendered(svgDocument("info", width, height, fontSize, options, model, content), width, height, mutableListOf())
}
