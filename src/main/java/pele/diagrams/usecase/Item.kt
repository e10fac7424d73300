/*
 * Mutable record of an item's id, flags, class names with matching spans and node span; label must
 * be set before it is read.
 */
package pele.diagrams.usecase

internal class Item(
    var id: String,
    var span: IntArray,
    var generated: Boolean,
    var classes: MutableList<String>,
    var classSpans: MutableList<IntArray>,
    var explicit: Boolean,
    var nodeSpan: IntArray,
) {
    lateinit var label: DraftLabel
    var shape: String? = null
    var metadata: List<DraftProperty>? = null
    var stereotype: String? = null
    var stereotypeSpan: IntArray? = null
}
