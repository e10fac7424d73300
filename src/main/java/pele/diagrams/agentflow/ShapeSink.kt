package pele.diagrams.agentflow

/** Callback sink used by normaliseNodeShapes for emitting warnings/errors. */
interface ShapeSink {
    /**
     * The id argument is a fixed code such as "SHAPE_REMOVED", not a node id.
     */
    fun emitError(id: String, message: String, ctx: EmitContext? = null)
    fun emitWarning(id: String, message: String, ctx: EmitContext? = null)
}
