/*
 * Turns a parsed UsecaseModel into a flat list of nodes and edges for rendering. Actors, use
 * cases, notes, JSON nodes and system boundaries become nodes in that order, each kind with its
 * own shape, padding and CSS class string. Relationships then become edges, followed by one dotted
 * internal edge from each note to its target. The local compiled helper merges style declarations
 * from the "default" class def and an element's classes. JSON nodes are flattened into table rows
 * by flattenJsonRows, which keeps key order through propertyOrder, keyed by JSON Pointer.
 */
package pele.diagrams.usecase

import pele.js.jsKeys
import pele.js.jsReplaceAll
import pele.js.jsSlice
import pele.js.jsString
import pele.js.jsTrim

/**
 * Looked up with getValue, so an actor type other than these four keys throws
 * NoSuchElementException while the graph is built.
 */
private val ACTOR_SHAPES: Map<String, String> = mapOf(
    "normal" to "usecaseActor",
    "hollow" to "usecaseActorHollow",
    "awesome" to "usecaseActorAwesome",
    "icon" to "usecaseActorIcon",
)

/**
 * Strings pass through unquoted, while null and the Undefined marker become the literal words;
 * anything else goes through jsString.
 */
private fun scalar(value: Any?): String = when (value) {
    is String -> value
    null -> "null"
    Undefined -> "undefined"
    else -> jsString(value)
}

/**
 * Flattens a JSON node's value using that node's own key-order table.
 */
fun flattenJsonRows(json: UsecaseJsonNode): List<JsonRow> =
    flattenJsonRows(json.value, json.propertyOrder)

/**
 * Emits one row per leaf in depth-first key order. For {"a":[1,2],"b":{}} the rows are
 * ("a","a",scalar(1)), ("","a",scalar(2)) and ("b","b","{}").
 */
fun flattenJsonRows(
    value: Map<String, Any?>,
    propertyOrder: Map<String, List<String>>,
): List<JsonRow> {
    val rows = mutableListOf<JsonRow>()
    // Each entry holds a value, its dotted/bracketed display path and its JSON Pointer.
    val stack = mutableListOf<Triple<Any?, String, String>>()
    stack.add(Triple(value, "", ""))
    // Reused buffer, cleared on every pop, for the current value's children in their natural
    // order.
    val children = mutableListOf<Triple<Any?, String, String>>()
    while (stack.isNotEmpty()) {
        val (current, path, pointer) = stack.removeAt(stack.size - 1)
        children.clear()
        when (current) {
            is List<*> -> when {
                // An empty list still yields one row, so the path stays visible.
                current.isEmpty() -> rows.add(JsonRow(path, path, "[]"))
                // A list of only primitives prints inline, one row per item; only the first row
                // carries the path in its first column.
                current.none { it is Map<*, *> || it is List<*> } ->
                    current.forEachIndexed { index, item ->
                        rows.add(JsonRow(if (index == 0) path else "", path, scalar(item)))
                    }
                else -> current.forEachIndexed { index, item ->
                    children.add(Triple(item, "$path[$index]", "$pointer/$index"))
                }
            }
            is Map<*, *> -> @Suppress("UNCHECKED_CAST") run {
                val obj = current as Map<String, Any?>
                // Key order comes from propertyOrder at this pointer, else from jsKeys. A listed
                // key absent from obj is pushed as Undefined and shows as "undefined".
                val keys = propertyOrder[pointer] ?: jsKeys(obj)
                // Only an object with no keys at all gets the "{}" row.
                if (keys.isEmpty()) rows.add(JsonRow(path, path, "{}"))
                for (key in keys) {
                    // Path keys at the root get no leading dot. Pointer escaping replaces "~"
                    // before "/", so "a/b" becomes "a~1b" and a literal "~1" becomes "~01" rather
                    // than being mistaken for an escape.
                    children.add(
                        Triple(
                            if (obj.containsKey(key)) obj[key] else Undefined,
                            if (path.isNotEmpty()) "$path.$key" else key,
                            "$pointer/${key.jsReplaceAll("~", "~0").jsReplaceAll("/", "~1")}",
                        )
                    )
                }
            }
            else -> rows.add(JsonRow(path, path, scalar(current)))
        }
        // Reverse before appending so the next iteration pops the first child
        // first: an insertion-ordered depth-first traversal that does not
        // recurse on deep trees.
        for (i in children.indices.reversed()) stack.add(children[i])
    }
    return rows
}

/**
 * Start and end marker pairs, indexed by an association's arrowType.
 */
private val MARKERS: List<List<String>> = listOf(
    listOf("none", "arrow_point"),
    listOf("arrow_point", "none"),
    listOf("none", "none"),
    listOf("none", "arrow_circle"),
    listOf("none", "arrow_cross"),
    listOf("arrow_circle", "none"),
    listOf("arrow_cross", "none"),
)

/**
 * Drops null and empty names and joins the rest with single spaces.
 */
private fun classList(names: List<String?>): String =
    names.filter { !it.isNullOrEmpty() }.joinToString(" ")

/**
 * Generalization ends in an extension marker, and other non-association types use entry 0. For an
 * association an arrowType of 3 gives ("none","arrow_circle"), while an out-of-range index falls
 * back to entry 2, with no markers.
 */
private fun markers(relationship: Relationship): List<String> {
    if (relationship.type == "generalization") return listOf("none", "extension")
    if (relationship.type != "association") return MARKERS[0]
    return MARKERS.getOrNull(relationship.arrowType) ?: MARKERS[2]
}

fun buildUsecaseGraph(model: UsecaseModel): UsecaseGraph {
    val nodes = mutableListOf<UsecaseGraphNode>()
    val edges = mutableListOf<UsecaseGraphEdge>()

    // Styles of the "default" class and the given classes; a later style for the
    // same property replaces an earlier one.
    fun compiled(classes: List<String>): List<String> {
        // The linked map keeps a property where it was first seen but takes the later text.
        // Default ["fill:#fff","stroke:#000"] plus a class ["fill: red"] yields ["fill:
        // red","stroke:#000"].
        val out = linkedMapOf<String, String>()
        for (name in listOf("default") + classes) {
            // Class names with no definition, including a missing "default", are skipped.
            val def = model.classDefs[name] ?: continue
            for (style in def.styles) {
                val trimmed = style.jsTrim()
                val colon = trimmed.indexOf(':')
                // The property is the text before the first colon, while the whole trimmed
                // declaration is stored; a declaration with no colon is keyed by all of its text.
                val property = (if (colon == -1) trimmed else trimmed.jsSlice(0, colon)).jsTrim()
                // Blank declarations and ones like ":red" contribute nothing.
                if (property.isEmpty()) continue
                out[property] = trimmed
            }
        }
        return out.values.toList()
    }

    for (actor in model.actors.values) {
        nodes.add(
            UsecaseGraphNode(
                id = actor.id,
                label = actor.label,
                labelType = actor.labelType,
                shape = ACTOR_SHAPES.getValue(actor.type),
                isGroup = false,
                padding = 10.0,
                cssClasses = classList(listOf("default", "usecase-actor", "usecase-actor-" + actor.type, if (actor.business) "usecase-business" else null) + actor.classes),
                cssStyles = actor.styles.toList(),
                cssCompiledStyles = compiled(actor.classes),
                actorType = actor.type,
                business = actor.business,
                icon = if (actor.icon.isNullOrEmpty()) null else actor.icon,
                stereotype = if (actor.stereotype.isNullOrEmpty()) null else actor.stereotype,
                parentId = if (actor.parentId.isNullOrEmpty()) null else actor.parentId,
            ),
        )
    }

    for (useCase in model.useCases.values) {
        // Only the "ellipse" shape gets the ellipse or business shape and padding 20; any other
        // value renders as "rect", though its class still reads "usecase-" plus that value.
        val ellipse = useCase.shape == "ellipse"
        nodes.add(
            UsecaseGraphNode(
                id = useCase.id,
                label = useCase.label,
                labelType = useCase.labelType,
                shape = if (!ellipse) "rect" else if (useCase.business) "usecaseBusiness" else "usecaseEllipse",
                isGroup = false,
                padding = if (ellipse) 20.0 else 10.0,
                cssClasses = classList(listOf("default", "usecase-element", "usecase-" + useCase.shape, if (useCase.business) "usecase-business" else null) + useCase.classes),
                cssStyles = useCase.styles.toList(),
                cssCompiledStyles = compiled(useCase.classes),
                business = useCase.business,
                stereotype = if (useCase.stereotype.isNullOrEmpty()) null else useCase.stereotype,
                parentId = if (useCase.parentId.isNullOrEmpty()) null else useCase.parentId,
            ),
        )
    }

    // Notes have fixed classes, so only "default" styles apply.
    for (note in model.notes.values) {
        nodes.add(
            UsecaseGraphNode(
                id = note.id,
                label = note.label,
                labelType = note.labelType,
                shape = "note",
                isGroup = false,
                padding = 10.0,
                cssClasses = "default usecase-note",
                cssStyles = listOf(),
                cssCompiledStyles = compiled(listOf()),
                noteTarget = note.target,
            ),
        )
    }

    // A JSON table is titled by its id as plain text.
    for (json in model.jsonNodes.values) {
        nodes.add(
            UsecaseGraphNode(
                id = json.id,
                label = json.id,
                labelType = "text",
                shape = "usecaseJsonTable",
                isGroup = false,
                padding = 10.0,
                cssClasses = classList(listOf("default", "usecase-json-table") + json.classes),
                cssStyles = json.styles.toList(),
                cssCompiledStyles = compiled(json.classes),
                jsonRows = flattenJsonRows(json),
            ),
        )
    }

    // Boundaries are the only group nodes and get the larger padding of 20.
    for (boundary in model.systemBoundaries.values) {
        nodes.add(
            UsecaseGraphNode(
                id = boundary.id,
                label = boundary.label,
                labelType = boundary.labelType,
                shape = "usecaseSystemBoundary",
                isGroup = true,
                padding = 20.0,
                cssClasses = classList(listOf("default", "system-boundary", "system-boundary-" + boundary.type) + boundary.classes),
                cssStyles = boundary.styles.toList(),
                cssCompiledStyles = compiled(boundary.classes),
                boundaryType = boundary.type,
            ),
        )
    }

    for (relationship in model.relationships) {
        // Include and extend edges are drawn dotted and labelled with their type name below.
        val semantic = relationship.type == "include" || relationship.type == "extend"
        val (arrowTypeStart, arrowTypeEnd) = markers(relationship)
        // Animated when the flag is set or an animation name is given; animate=true with no name
        // adds the class "edge-animation-fast".
        val animated = relationship.animate || relationship.animation != null
        val edge = UsecaseGraphEdge(
            id = relationship.id,
            start = relationship.source,
            end = relationship.target,
            relationshipType = relationship.type,
            pattern = if (semantic) "dotted" else "solid",
            arrowTypeStart = arrowTypeStart,
            arrowTypeEnd = arrowTypeEnd,
            animate = relationship.animate,
            animation = relationship.animation,
            classes = classList(listOf("default", "relationship", "relationship-" + relationship.type) + relationship.classes + if (animated) listOf("edge-animation-" + (relationship.animation ?: "fast")) else emptyList<String?>()),
            style = relationship.styles.toList(),
            cssCompiledStyles = compiled(relationship.classes),
            minlen = relationship.minlen,
            explicitId = relationship.explicitId,
            internal = false,
        )
        // Labels are set after construction. Associations copy only non-empty label fields, and
        // other types such as generalization stay unlabelled.
        if (semantic) {
            edge.label = relationship.type
            edge.labelType = "text"
        } else if (relationship.type == "association") {
            if (!relationship.label.isNullOrEmpty()) edge.label = relationship.label
            if (!relationship.labelType.isNullOrEmpty()) edge.labelType = relationship.labelType
        }
        edges.add(edge)
    }

    // Note edges come after every relationship edge, with ids formed as the note id plus "-edge",
    // and are marked internal.
    for (note in model.notes.values) {
        edges.add(
            UsecaseGraphEdge(
                id = "${note.id}-edge",
                start = note.id,
                end = note.target,
                relationshipType = "note",
                pattern = "dotted",
                arrowTypeStart = "none",
                arrowTypeEnd = "none",
                classes = "default relationship relationship-note",
                style = listOf(),
                cssCompiledStyles = compiled(listOf()),
                animate = false,
                minlen = 1,
                explicitId = false,
                internal = true,
            ),
        )
    }

    return UsecaseGraph(nodes, edges)
}
