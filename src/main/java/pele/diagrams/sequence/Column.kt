package pele.diagrams.sequence

import pele.text.Label

// Internal layout state for one actor column.
internal class Column(
    val id: String,
    val actor: SeqActor,
    val kind: String,
    val label: Label,
    val size: ActorSize,
    var x: Double,
    var createAt: Int,
    var destroyAt: Int,
    var top: Double,
    var lifeStart: Double,
    var lifeEnd: Double,
    val activations: MutableList<Double>,
)
