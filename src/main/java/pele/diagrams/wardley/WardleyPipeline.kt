package pele.diagrams.wardley

/** A pipeline: a parent component with its listed component ids. */
class WardleyPipeline(val nodeId: String, val componentIds: MutableList<String>)
