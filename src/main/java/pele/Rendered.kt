/*
 * Open base holding svg text, width, height and links, which RenderResult extends.
 */
package pele

open class Rendered(
    val svg: String,
    val width: Double,
    val height: Double,
    val links: List<LinkInfo>,
)
