/*
 * Gathers diagram elements through add and set calls. Then build checks that every node has
 * coordinates and returns copies of the collections. Call order matters: startPipeline and
 * addPipelineComponent only flag nodes that are already registered, and addNode keeps those flags
 * when an id is re-added.
 */
package pele.diagrams.wardley

import pele.PeleError
import pele.PeleErrorCode
import pele.PeleErrorInfo

/** Accumulates directives into a [WardleyBuildResult]. */
class WardleyBuilder {
  /**
   * Keyed by id. Insertion order is the output order of build, and re-adding an id keeps its slot.
   */
  private val nodes: LinkedHashMap<String, WardleyNode> = LinkedHashMap()
  /**
   * Lazy label-to-id index for resolveNodeId; null means stale.
   */
  private var labels: LinkedHashMap<String, String>? = null

  private val links: MutableList<WardleyLink> = mutableListOf()
  /**
   * A second trend for the same node replaces the first.
   */
  private val trends: LinkedHashMap<String, WardleyTrend> = LinkedHashMap()
  private val pipelines: LinkedHashMap<String, WardleyPipeline> = LinkedHashMap()
  private val annotations: MutableList<WardleyAnnotation> = mutableListOf()
  private val notes: MutableList<WardleyNote> = mutableListOf()
  private val accelerators: MutableList<WardleyForce> = mutableListOf()
  private val deaccelerators: MutableList<WardleyForce> = mutableListOf()
  private var annotationsBox: WardleyPoint? = null
  private var axes: WardleyAxesConfig = WardleyAxesConfig()
  private var size: WardleySize? = null

  fun addNode(node: WardleyNode, sets: Boolean = true) {
    // For a repeated id, x, y and label come from the new node. A null className or offset falls
    // back to the old one. The pipeline flags always stay, and with sets false, so do inertia and
    // sourceStrategy.
    val existing = nodes[node.id] ?: WardleyNode(node.id, node.label)
    nodes[node.id] = WardleyNode(
      id = node.id,
      label = node.label,
      x = node.x,
      y = node.y,
      className = node.className ?: existing.className,
      labelOffsetX = node.labelOffsetX ?: existing.labelOffsetX,
      labelOffsetY = node.labelOffsetY ?: existing.labelOffsetY,
      inPipeline = existing.inPipeline,
      isPipelineParent = existing.isPipelineParent,
      inertia = if (sets) node.inertia else existing.inertia,
      sourceStrategy = if (sets) node.sourceStrategy else existing.sourceStrategy,
    )
    // A new or renamed label makes the cached index stale.
    labels = null
  }

  fun addLink(link: WardleyLink) {
    links.add(link)
  }

  fun addTrend(trend: WardleyTrend) {
    trends[trend.nodeId] = trend
  }

  fun startPipeline(nodeId: String) {
    pipelines[nodeId] = WardleyPipeline(nodeId, mutableListOf())
    nodes[nodeId]?.isPipelineParent = true
  }

  /**
   * Without a prior startPipeline the id is not recorded, yet the node still gets inPipeline.
   */
  fun addPipelineComponent(pipelineNodeId: String, componentId: String) {
    pipelines[pipelineNodeId]?.componentIds?.add(componentId)
    nodes[componentId]?.inPipeline = true
  }

  fun addAnnotation(annotation: WardleyAnnotation) {
    annotations.add(annotation)
  }

  fun addNote(note: WardleyNote) {
    notes.add(note)
  }

  fun addAccelerator(accelerator: WardleyForce) {
    accelerators.add(accelerator)
  }

  fun addDeaccelerator(deaccelerator: WardleyForce) {
    deaccelerators.add(deaccelerator)
  }

  fun setAnnotationsBox(x: Double, y: Double) {
    annotationsBox = WardleyPoint(x, y)
  }

  /**
   * Null fields in partial keep their earlier values, so fields can be set but never cleared.
   */
  fun setAxes(partial: WardleyAxesConfig) {
    axes = WardleyAxesConfig(
      xLabel = partial.xLabel ?: axes.xLabel,
      yLabel = partial.yLabel ?: axes.yLabel,
      stages = partial.stages ?: axes.stages,
      stageBoundaries = partial.stageBoundaries ?: axes.stageBoundaries,
    )
  }

  fun setSize(width: Double, height: Double) {
    size = WardleySize(width, height)
  }

  fun getNode(id: String): WardleyNode? = nodes[id]

  /**
   * An exact id wins. Otherwise the first node in insertion order with that label wins, and
   * otherwise name comes back unchanged. For example, with node id a labelled Shop, Shop resolves
   * to a and Cart stays Cart.
   */
  fun resolveNodeId(name: String): String {
    if (nodes.containsKey(name)) return name
    var lookup = labels
    if (lookup == null) {
      lookup = LinkedHashMap()
      labels = lookup
      for ((id, node) in nodes) {
        if (!lookup.containsKey(node.label)) lookup[node.label] = id
      }
    }
    return lookup[name] ?: name
  }

  /**
   * Throws on the first node, in insertion order, that lacks x or y.
   */
  fun build(): WardleyBuildResult {
    val nodeList = mutableListOf<WardleyNode>()
    for (node in nodes.values) {
      if (node.x == null || node.y == null) {
        throw PeleError(
          "Node \"${node.label}\" is missing coordinates",
          PeleErrorCode.SEMANTIC,
          PeleErrorInfo("wardley"),
        )
      }
      nodeList.add(node)
    }
    return WardleyBuildResult(
      nodes = nodeList,
      links = ArrayList(links),
      trends = ArrayList(trends.values),
      pipelines = ArrayList(pipelines.values),
      annotations = ArrayList(annotations),
      notes = ArrayList(notes),
      accelerators = ArrayList(accelerators),
      deaccelerators = ArrayList(deaccelerators),
      annotationsBox = annotationsBox,
      axes = WardleyAxesConfig(
        xLabel = axes.xLabel,
        yLabel = axes.yLabel,
        stages = axes.stages,
        stageBoundaries = axes.stageBoundaries,
      ),
      size = size,
    )
  }
}
