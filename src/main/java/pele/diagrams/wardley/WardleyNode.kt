package pele.diagrams.wardley

/** A component node; everything but id and label is mutable. */
class WardleyNode(val id: String, val label: String, var x: Double? = null, var y: Double? = null,
                  var className: String? = null, var labelOffsetX: Double? = null,
                  var labelOffsetY: Double? = null, var inPipeline: Boolean? = null,
                  var isPipelineParent: Boolean? = null, var inertia: Boolean? = null,
                  var sourceStrategy: String? = null)
