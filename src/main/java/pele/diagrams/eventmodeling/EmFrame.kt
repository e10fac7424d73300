/*
 * Holds one event-model frame with a fixed type and offset, editable names, a growable
 * source-frame list, and optional data.
 */
package pele.diagrams.eventmodeling

class EmFrame(
    val type: String,
    var name: String,
    var modelEntityType: String,
    var entityIdentifier: String,
    val sourceFrames: MutableList<Ref>,
    var dataReference: Ref? = null,
    var dataType: String? = null,
    var dataInlineValue: String? = null,
    val offset: Int
)
