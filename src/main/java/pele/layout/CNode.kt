package pele.layout

/** A node of the compound graph: its size, its parent group (-1 = none), group settings, and its laid-out centre. */
class CNode(
    var w: Double,
    var h: Double,
    var parent: Int,
    var isGroup: Boolean,
    var dir: String?,
    var padX: Double,
    var padTop: Double,
    var padBottom: Double,
    var minW: Double,
    var seq: Double,
    var span: Double,
    var x: Double,
    var y: Double,
)
