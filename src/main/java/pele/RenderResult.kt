/*
 * Adds two type strings to the svg, size and links inherited from Rendered.
 */
package pele

class RenderResult(
    val type: String,
    val mermaidType: String,
    svg: String,
    width: Double,
    height: Double,
    links: List<LinkInfo>,
) : Rendered(svg, width, height, links)
