package pele.diagrams.usecase

/**
 * One diagram item; label must be set before it is read or it throws.
 */
private class Item(
    var id: String,
    var span: IntArray,
    var generated: Boolean,
    var classes: List<String>,
    var classSpans: List<IntArray>,
    var explicit: Boolean,
    var nodeSpan: IntArray,
) {
    lateinit var label: DraftLabel
    var shape: String? = null
    var metadata: List<DraftProperty>? = null
    var stereotype: String? = null
    var stereotypeSpan: IntArray? = null
}
