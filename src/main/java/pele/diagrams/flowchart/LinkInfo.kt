/*
 * Describes one edge's style: its type, stroke, optional length, text and id.
 */
package pele.diagrams.flowchart

class LinkInfo(

    var type: String,

    val stroke: String,

    var length: Double? = null,

    var text: FlowText? = null,

    var id: String? = null,
)
