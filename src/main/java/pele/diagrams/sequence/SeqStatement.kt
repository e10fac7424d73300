/*
 * A mutable record for one statement, whose kind is the string type. Every other field is nullable
 * and defaults to null, so a statement fills only the fields its kind uses.
 */
package pele.diagrams.sequence

/**
 * actor and loopText are typed Any?, so callers must check their runtime type. Every other
 * optional field has a fixed type.
 */
internal class SeqStatement(
    var type: String,
    var actor: Any? = null,
    var draw: String? = null,
    var description: SeqText? = null,
    var config: String? = null,
    var signalType: Int? = null,
    var from: String? = null,
    var to: String? = null,
    var msg: SeqText? = null,
    var activate: Boolean? = null,
    var centralConnection: Int? = null,
    var placement: Int? = null,
    var text: SeqText? = null,
    var boxData: SeqBoxData? = null,
    var boxText: String? = null,
    var loopText: Any? = null,
    var optText: SeqText? = null,
    var altText: SeqText? = null,
    var parText: SeqText? = null,
    var criticalText: SeqText? = null,
    var optionText: SeqText? = null,
    var breakText: SeqText? = null,
    var color: SeqText? = null,
    var sequenceIndex: Double? = null,
    var sequenceIndexStep: Double? = null,
    var sequenceVisible: Boolean? = null,
)
