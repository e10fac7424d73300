package pele.diagrams.er

import pele.js.jsSplit
import pele.js.jsTrim

private val NO_ATTRIBUTES: List<ErAttribute> = emptyList()

/**
 * The layout-facing projection of an ER model: entities, subgraphs and relationships flattened
 * into nodes + edges.
 */
public fun buildErGraph(model: ErModel): ErGraph {
  val nodes = mutableListOf<ErGraphNode>()
  val edges = mutableListOf<ErGraphEdge>()
  // Apply each `classDef` a node declared: its styles then text styles, trimmed, in order.
  // Undefined classes are skipped; no class -> an empty list.
  val classedStyles: (List<String>) -> ArrayList<String> = { names ->
    ArrayList<String>().also { out ->
      for (name in names) {
        // A class name with no matching classDef contributes nothing rather than failing.
        val def = model.classes[name] ?: continue
        def.styles.forEach { out.add(it.jsTrim()) }
        def.textStyles.forEach { out.add(it.jsTrim()) }
      }
    }
  }
  // Child id -> id of the subgraph enclosing it. Drives both subgraph nesting and entity parenting.
  val parentOf = mutableMapOf<String, String>()
  val subgraphIds = mutableSetOf<String>()
  // Walked last to first so that, when an id is listed in several subgraphs, the earliest-declared
  // subgraph wins the parentOf entry.
  for (i in model.subgraphs.indices.reversed()) {
    val s = model.subgraphs[i]
    subgraphIds += s.id
    for (node in s.nodes) parentOf[node] = s.id
  }
  // Subgraphs first, so layout adapters can create the parent item before its children.
  for (i in model.subgraphs.indices.reversed()) {
    val s = model.subgraphs[i]
    nodes +=
      ErGraphNode(
        id = s.id,
        label = s.title,
        alias = "",
        attributes = NO_ATTRIBUTES,
        isGroup = true,
        parentId = parentOf[s.id],
        cssStyles = s.cssStyles,
        cssCompiledStyles = classedStyles(s.classes),
        cssClasses = s.classes.joinToString(" "),
        dir = s.dir,
        labelType = s.labelType,
      )
  }
  // A subgraph id and entity id share a namespace: on collision the entity gets no node of its
  // own, and relationships aim at the subgraph instead.
  val titleRedirect = mutableMapOf<String, String>()
  for ((name, entity) in model.entities) {
    // The lookup uses the entity's map key while the redirect is stored under entity.id, so
    // relationships naming that id still resolve to the subgraph.
    if (name in subgraphIds) {
      titleRedirect[entity.id] = name
      continue
    }
    nodes +=
      ErGraphNode(
        id = entity.id,
        label = entity.label,
        alias = entity.alias,
        attributes = entity.attributes,
        isGroup = false,
        parentId = parentOf[name],
        cssStyles = entity.cssStyles,
        cssCompiledStyles = classedStyles(entity.cssClasses.jsSplit(" ")),
        cssClasses = entity.cssClasses,
        dir = null,
        labelType = "markdown",
      )
  }
  // The index keeps edge ids unique when the same two entities are linked more than once.
  model.relationships.forEachIndexed { index, rel ->
    edges +=
      ErGraphEdge(
        id = "id_${rel.entityA}_${rel.entityB}_$index",
        start = titleRedirect[rel.entityA] ?: rel.entityA,
        end = titleRedirect[rel.entityB] ?: rel.entityB,
        label = rel.roleA,
        arrowTypeStart = rel.relSpec.cardB.lowercase(),
        arrowTypeEnd = rel.relSpec.cardA.lowercase(),
        // Identifying relationships are solid, all others dashed.
        pattern = if (rel.relSpec.relType == "IDENTIFYING") "solid" else "dashed",
      )
  }
  return ErGraph(nodes, edges)
}
