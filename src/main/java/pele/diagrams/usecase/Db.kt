/*
 * Turns parsed use-case drafts into a UsecaseModel, checking IDs, kinds and metadata, and throws a
 * semantic PeleError with a source location at the first problem it finds. resolveUsecase works in
 * phases. It records each ID's earliest source offset, then replays element, boundary, JSON and
 * named-edge declarations in source order into a shared symbol table. Next it publishes elements,
 * boundaries and JSON nodes and resolves relationships, creating implicit use cases for unknown
 * endpoints. Later phases apply metadata, check actor and use-case combinations, and fill boundary
 * membership, notes, class definitions and styles, with the private helpers sharing the symbols,
 * elements and first-offset maps passed to them.
 */
package pele.diagrams.usecase

import pele.PeleError
import pele.PeleErrorCode
import pele.PeleErrorInfo
import pele.js.JsRegExp
import pele.js.jsReplace

/**
 * Matches a newline plus the whitespace run after it, newlines included, so "a\n\n  b" becomes
 * "a\nb" when accDescr is built.
 */
private val RE_INDENT = JsRegExp("\\n\\s+", "g")

/**
 * A deferred declaration step tagged with its source offset, so steps from different draft lists
 * can be sorted together and run in source order.
 */
private class Declaration(val offset: Int, val run: () -> Unit)

fun emptyDrafts(): Drafts {
    return Drafts()
}

/**
 * A model with every field at its default, filled in by resolveUsecase.
 */
fun emptyModel(): UsecaseModel {
    return UsecaseModel()
}

/**
 * Returns a fresh model on success; any semantic error is thrown, so callers never receive a
 * partly resolved model.
 */
fun resolveUsecase(src: String, drafts: Drafts, headerSpan: IntArray, statements: List<GraphStatement>, title: String?): UsecaseModel {
    val model = emptyModel()
    // Maps every declared or implicit ID to its kind and declaring span; declarations, endpoints,
    // metadata, notes and style lookups all read it.
    val symbols = LinkedHashMap<String, Origin>()
    val elements = LinkedHashMap<String, ElementState>()
    val boundaries = LinkedHashMap<String, BoundaryState>()
    val edges = LinkedHashMap<String, Relationship>()
    // Holds the earliest offset at which each ID appears, as a declaration or as an edge endpoint;
    // it decides the insertion order of the published maps.
    val first = LinkedHashMap<String, Int>()
    val declarations = ArrayList<Declaration>()
    val actors = model.actors
    val useCases = model.useCases
    val systemBoundaries = model.systemBoundaries

    // Endpoints count as mentions, so an edge at offset 5 naming an element declared at offset 40
    // gives that element first offset 5.
    drafts.relationships.forEach { item ->
        mention(first, item.source.id, item.source.span[0])
        mention(first, item.target.id, item.target.span[0])
    }
    drafts.elements.forEach { item ->
        mention(first, item.id, item.span[0])
        declarations.add(Declaration(item.span[0]) { declareElement(elements, symbols, src, item) })
    }
    drafts.boundaries.forEach { item ->
        mention(first, item.id, item.span[0])
        declarations.add(Declaration(item.span[0]) { declareBoundary(boundaries, symbols, src, item) })
    }
    drafts.jsons.forEach { item ->
        mention(first, item.id, item.span[0])
        declarations.add(Declaration(item.span[0]) { unique(symbols, src, item.id, "json", item.span) })
    }
    drafts.relationships.forEach { item ->
        val id = item.id
        val idSpan = item.idSpan
        // Only relationships with a non-empty id and an id span take part in the uniqueness check;
        // anonymous edges never enter the symbol table.
        if (id != null && id.isNotEmpty() && idSpan != null) declarations.add(Declaration(idSpan[0]) { unique(symbols, src, id, "edge", idSpan) })
    }

    // Run all declarations in source order
    declarations.sortWith { a: Declaration, b: Declaration -> a.offset - b.offset }
    // Because declarations run in offset order, the earliest declaration fixes an ID's kind, and a
    // later clash reports it as the previous declaration.
    declarations.forEach { item -> item.run.invoke() }

    // This publish fills actors and use cases in first-mention order before relationships are
    // resolved; the entries are re-read below once implicit use cases exist.
    inOrder(first, elements.values) { item -> item.id }.forEach { item -> publish(useCases, actors, item) }
    inOrder(first, boundaries.values) { item -> item.id }.forEach { item ->
        systemBoundaries[item.id] = SystemBoundary(item.id, item.label.text, item.label.type, "rect", mutableListOf(), mutableListOf(), mutableListOf())
    }
    inOrder(first, drafts.jsons) { item -> item.id }.forEach { item ->
        model.jsonNodes[item.id] = UsecaseJsonNode(item.id, item.value, item.propertyOrder, ArrayList(item.classes), mutableListOf())
    }

    // Advances only for relationships whose id is null, producing edge-0, edge-1 and so on in
    // draft order.
    var anonymous = 0
    drafts.relationships.forEach { draft ->
        val source = draft.source
        val target = draft.target
        val type = draft.type
        // endpoint registers unknown IDs as implicit use cases, so an undeclared endpoint always
        // resolves to "usecase".
        val sourceKind = endpoint(symbols, elements, src, first, source)
        val targetKind = endpoint(symbols, elements, src, first, target)
        fun related(kind: String): Boolean {
            return kind == "actor" || kind == "usecase" || kind == "json"
        }
        // Only boundary and edge kinds fail this check; the symbol's span is given as the earlier
        // declaration.
        if (!related(sourceKind)) conflict(src, "Relationship source '" + source.id + "' cannot be " + sourceKind, source.span, symbols[source.id]!!.span)
        if (!related(targetKind)) conflict(src, "Relationship target '" + target.id + "' cannot be " + targetKind, target.span, symbols[target.id]!!.span)
        // For example, an include whose source is an actor fails here even when the target is a
        // use case.
        if ((type == "include" || type == "extend") && (sourceKind != "usecase" || targetKind != "usecase")) fail(src, type + " relationship requires use-case endpoints", draft.span)
        if (type == "generalization" && (sourceKind == "json" || sourceKind != targetKind)) fail(src, "Generalization requires actor-to-actor or use-case-to-use-case endpoints", draft.span)
        // An association touching a JSON node is rejected when its arrow type compares greater
        // than Arrow.LINE_SOLID.
        if (type == "association" && (sourceKind == "json" || targetKind == "json") && draft.arrowType > Arrow.LINE_SOLID) fail(src, "JSON relationship '" + source.id + "' to '" + target.id + "' permits only point, reversed-point, or markerless solid association", draft.span)
        // An explicit id is kept even when empty; the second constructor argument is true only for
        // a non-empty id.
        val id = draft.id ?: "edge-" + anonymous++
        val relationship = Relationship(id, !draft.id.isNullOrEmpty(), source.id, target.id, type, draft.arrowType, null, null, draft.minlen, mutableListOf(), mutableListOf(), false, null)
        if (draft.label != null) {
            relationship.label = draft.label.text
            relationship.labelType = draft.label.type
        }
        model.relationships.add(relationship)
        edges[id] = relationship
    }

    // Snapshotting and clearing rebuilds both maps in first-mention order, now including implicit
    // use cases from endpoint; entries published earlier are reused unchanged.
    val declaredActors = actors.entries.associate { entry -> entry.key to entry.value }
    val declaredUseCases = useCases.entries.associate { entry -> entry.key to entry.value }
    actors.clear()
    useCases.clear()
    // Used only to enrich the error for an unresolved metadata target. It narrows four candidate
    // kinds per key: [business] leaves actor and usecase (no hint), [icon] gives actor,
    // [type=rect] gives boundary, and [type=other] leaves none.
    fun inferKind(properties: List<DraftProperty>): String? {
        val possible = linkedSetOf("actor", "usecase", "boundary", "edge")
        for (property in properties) {
            val key = property.key
            val value = property.value
            if (key == "business") {
                possible.remove("boundary")
                possible.remove("edge")
            } else if (key == "icon") {
                possible.clear()
                possible.add("actor")
            } else if (key == "type") {
                possible.clear()
                if (value == "rect" || value == "package") possible.add("boundary")
                else if (value == "normal" || value == "hollow" || value == "awesome") possible.add("actor")
            } else if (key == "animate" || key == "animation") {
                possible.clear()
                possible.add("edge")
            } else return null
        }
        return if (possible.size == 1) possible.first() else null
    }
    inOrder(first, elements.values) { item -> item.id }.forEach { item ->
        val actor = declaredActors[item.id]
        val useCase = declaredUseCases[item.id]
        if (actor != null) actors[item.id] = actor
        else if (useCase != null) useCases[item.id] = useCase
        else publish(useCases, actors, item)
    }
    drafts.metadata.forEach { draft ->
        val target = draft.target
        val span = draft.span
        val properties = draft.properties
        val statement = draft.statement
        val origin = symbols[target]
            ?: fail(src, "Metadata target '" + target + "' is unresolved" + if (inferKind(properties) != null) " (metadata implies " + inferKind(properties) + ")" else "", span)
        val kind = origin.kind
        when (kind) {
            "usecase", "actor" -> elementMetadata(src, elements[target]!!, properties, true)
            "edge" -> {
                // Edge metadata rewrites the originating statement in place, turning it into an
                // edge-metadata statement that points at the edge and drops its node list.
                statement.kind = "edgeMetadata"
                statement.edges = listOf(EdgeOccurrence(target, statement.span, null, span, statement.metadata))
                statement.nodes = null
            }
        }
        val boundary = boundaries[target]
        val edge = edges[target]
        // Actor and use-case properties were handled above; for a JSON target no key matches
        // below, so any property is reported as invalid.
        val props = if (kind == "actor" || kind == "usecase") listOf<DraftProperty>() else properties
        for (property in props) {
            val key = property.key
            val value = property.value
            // Boundary type is written to the boundary state and copied to the SystemBoundary
            // later.
            if (kind == "boundary" && boundary != null && key == "type" && (value == "rect" || value == "package")) boundary.type = value as String
            else if (kind == "edge" && edge != null && key == "animate" && value is Boolean) edge.animate = value
            else if (kind == "edge" && edge != null && key == "animation" && (value == "fast" || value == "slow")) {
                edge.animation = value as String
                edge.animate = true
            } else invalid(src, target, kind, property)
        }
    }
    // Setting an animation speed always turns animation on, including speeds assigned through
    // relationship drafts.
    model.relationships.forEach { draft -> if (draft.animation != null) draft.animate = true }

    // Geometry rules are checked only after all metadata is applied, then each element is
    // republished so the final Actor or UseCase reflects the metadata while keeping its existing
    // styles list.
    elements.values.forEach { state ->
        if (state.kind == "actor") {
            // An icon may only be combined with an empty or "normal" actor type.
            if (state.icon != null && state.icon!!.isNotEmpty()) {
                if (state.actorType != null && state.actorType != "" && state.actorType != "normal") fail(src, "Actor '" + state.id + "' cannot combine icon with type '" + state.actorType + "'", state.span)
            }
            if (state.business == true) {
                if (state.icon != null && state.icon!!.isNotEmpty() || state.actorType == "awesome") fail(src, "Business actor '" + state.id + "' must use normal or hollow geometry", state.span)
            }
        } else if (state.shape == "rect" && state.business == true) fail(src, "Rectangular use case '" + state.id + "' cannot be a business use case", state.span)
        publish(useCases, actors, state)
    }
    // Membership follows declaration offsets, so members are listed in source order. Repeated
    // declarations add an element once. The parent is looked up with !!, so a parent id is
    // expected to name a declared boundary.
    drafts.elements.sortedWith { a, b -> a.span[0] - b.span[0] }.forEach { item ->
        if (item.parent != null && item.parent.id != null && item.parent.id.isNotEmpty()) {
            val members = boundaries[item.parent.id]!!.members
            if (!members.contains(item.id)) members.add(item.id)
        }
    }
    boundaries.values.forEach { state ->
        val boundary = systemBoundaries[state.id]!!
        // A boundary with no type metadata falls back to "rect".
        boundary.type = state.type ?: "rect"
        boundary.members = state.members
        boundary.classes = ArrayList(state.classes)
    }
    var notes = 0
    // Notes are numbered note-0, note-1 and so on in draft order, and only actors and use cases
    // may carry them.
    drafts.notes.forEach { draft ->
        val origin = symbols[draft.target] ?: fail(src, "Note target '" + draft.target + "' is unresolved", draft.span)
        if (origin.kind != "actor" && origin.kind != "usecase") conflict(src, "Note target '" + draft.target + "' must be an actor or use case, not " + origin.kind, draft.span, origin.span)
        val id = "note-" + notes++
        model.notes[id] = UsecaseNote(id, draft.target, draft.label.text, draft.label.type)
    }
    drafts.classDefs.forEach { definition ->
        definition.ids.forEach { id -> model.classDefs[id] = ClassDef(id, ArrayList(definition.styles)) }
    }
    // Returns the live class and style lists of the target, so callers mutate the model directly.
    // Kinds without a branch fall back to the edge map, and a missing target throws.
    fun stylable(id: String, span: IntArray): Pair<MutableList<String>, MutableList<String>> {
        return when (symbols[id]?.kind) {
            "usecase" -> useCases[id]?.let { item -> Pair(item.classes, item.styles) }
            "actor" -> actors[id]?.let { item -> Pair(item.classes, item.styles) }
            "json" -> model.jsonNodes[id]?.let { item -> Pair(item.classes, item.styles) }
            "boundary" -> systemBoundaries[id]?.let { item -> Pair(item.classes, item.styles) }
            else -> edges[id]?.let { item -> Pair(item.classes, item.styles) }
        } ?: fail(src, "Class/style target '" + id + "' is unresolved or anonymous", span)
    }
    drafts.classes.forEach { assignment -> assignment.targets.forEach { target ->
        pushUnique(stylable(target.id, target.span).first, assignment.classes)
    } }
    drafts.styles.forEach { assignment -> stylable(assignment.target, assignment.span).second.addAll(assignment.styles) }
    // A direction from the drafts overrides the model's default.
    val direction = drafts.direction ?: model.direction
    model.direction = direction
    model.title = title
    model.accTitle = drafts.accTitle
    model.accDescription = drafts.accDescription
    // accDescr is the description with indentation after each line break removed, while accTitle
    // and accDescription stay as written.
    model.accDescr = drafts.accDescription.jsReplace(RE_INDENT, "\n")
    model.source = src
    model.headerSpan = headerSpan
    model.statements = statements
    return model
}

private fun at(src: String, span: IntArray): String {
    // Formats the span's start and end through locationText for inclusion in messages.
    return locationText(src, span[0], span[1])
}

private fun semanticError(src: String, message: String, span: IntArray): PeleError {
    // Line and column come from the span start only.
    val location = lineColumn(src, span[0])
    return PeleError(
        message,
        PeleErrorCode.SEMANTIC,
        PeleErrorInfo("usecase", null, location.first, location.second, null)
    )
}

/**
 * Declared as returning Nothing so it can end an elvis expression, as in the metadata and note
 * lookups.
 */
private fun fail(src: String, message: String, span: IntArray): Nothing {
    throw semanticError(src, message + " at " + at(src, span), span)
}

/**
 * Labels are appended only when passed, which callers do for generated IDs so the colliding
 * generated node can be told apart.
 */
private fun conflict(src: String, message: String, current: IntArray, previous: IntArray, currentLabel: String? = null, previousLabel: String? = null): Nothing {
    fun suffix(label: String?): String {
        return if (label == null) "" else " (label \"" + label + "\")"
    }
    throw semanticError(src, message + " at " + at(src, current) + suffix(currentLabel) + "; previous declaration at " + at(src, previous) + suffix(previousLabel), current)
}

private fun invalid(src: String, id: String, kind: String, property: DraftProperty): Nothing {
    // The error points at the property key, not at the target's declaration.
    fail(src, "Metadata property '" + property.key + "' is invalid for " + kind + " '" + id + "'", property.keySpan)
}

/**
 * Keeps the smallest offset, so the order in which mentions are recorded does not matter.
 */
private fun mention(first: MutableMap<String, Int>, id: String, offset: Int) {
    val previous = first[id]
    if (previous == null || offset < previous) first[id] = offset
}

/**
 * IDs without a recorded offset sort as 0, to the front; sortedWith is stable, so ties keep the
 * input order.
 */
private fun <T> inOrder(first: Map<String, Int>, values: Iterable<T>, id: (T) -> String): List<T> {
    return values.toList().sortedWith { a, b -> (first[id(a)] ?: 0) - (first[id(b)] ?: 0) }
}

private fun register(symbols: MutableMap<String, Origin>, named: Named, kind: String) {
    // Records whether the ID was generated, along with its label text, so later conflicts can show
    // that label.
    symbols[named.id] = Origin(kind, named.span, named.generated, named.label.text)
}

/**
 * Returns silently for a new ID. A different kind is always a conflict. The same kind is accepted
 * only when neither side is generated, which lets repeated explicit declarations be merged by the
 * caller.
 */
private fun claim(symbols: MutableMap<String, Origin>, src: String, draft: Named, kind: String) {
    val origin = symbols[draft.id] ?: return
    val label = if (draft.generated) draft.label.text else null
    val originLabel = if (origin.generated) origin.label else null
    if (origin.kind != kind) conflict(src, "ID '" + draft.id + "' is declared as both " + origin.kind + " and " + kind, draft.span, origin.span, label, originLabel)
    if (!origin.generated && !draft.generated) return
    conflict(src, "Generated ID '" + draft.id + "' collides with another declaration", draft.span, origin.span, label, originLabel)
}

/**
 * Used for JSON nodes and named edges; any earlier symbol with this ID, of any kind, is a
 * conflict. The new entry is stored as non-generated with no label.
 */
private fun unique(symbols: MutableMap<String, Origin>, src: String, id: String, kind: String, span: IntArray) {
    val previous = symbols[id]
    if (previous != null) conflict(src, "ID '" + id + "' is declared more than once (" + previous.kind + " and " + kind + ")", span, previous.span, null, if (previous.generated) previous.label else null)
    symbols[id] = Origin(kind, span, false, null)
}

private fun actorProperty(src: String, state: ElementState, property: DraftProperty, replace: Boolean) {
    val key = property.key
    val value = property.value
    // With replace false, a differing value conflicts only if one was already set, e.g. type
    // normal then hollow fails, while an unset type accepts either.
    fun clash(previous: Any?) {
        if (!replace && previous != null && previous != value) conflict(src, "Actor '" + state.id + "' has conflicting " + key + " metadata", property.keySpan, state.span)
    }
    // Values outside the accepted set, such as type "giant", fall through to invalid rather than
    // being ignored.
    if (key == "type" && (value == "normal" || value == "hollow" || value == "awesome")) {
        clash(state.actorType)
        state.actorType = value as String
    } else if (key == "icon" && value is String) {
        clash(state.icon)
        state.icon = value
    } else if (key == "business" && value is Boolean) {
        clash(state.business)
        state.business = value
    } else invalid(src, state.id, "actor", property)
}

private fun elementMetadata(src: String, state: ElementState, properties: Iterable<DraftProperty>?, replace: Boolean) {
    // A null property list is treated as empty.
    for (property in (properties ?: emptyList<DraftProperty>())) {
        if (state.kind == "actor") actorProperty(src, state, property, replace)
        else if (property.key == "business" && property.value is Boolean) {
            if (!replace && state.business != null && state.business != property.value) conflict(src, "Use case '" + state.id + "' has conflicting business metadata", property.keySpan, state.span)
            state.business = property.value
        } else invalid(src, state.id, "usecase", property)
    }
}

/**
 * Rebuilds the public Actor or UseCase from the state and removes the same ID from the other map.
 * It reuses the existing styles list, so styles survive republishing, while classes are copied
 * afresh from the state.
 */
private fun publish(useCases: MutableMap<String, UseCase>, actors: MutableMap<String, Actor>, state: ElementState) {
    if (state.kind == "actor") {
        useCases.remove(state.id)
        // A non-empty icon forces the actor type "icon"; otherwise the declared type is used, with
        // "normal" as the default.
        val actor = Actor(state.id, state.label.text, state.label.type, if (state.icon != null && state.icon!!.isNotEmpty()) "icon" else state.actorType ?: "normal", null, state.business ?: false, null, null, ArrayList(state.classes), if (actors[state.id] != null) actors[state.id]!!.styles else mutableListOf())
        if (state.icon != null && state.icon!!.isNotEmpty()) actor.icon = state.icon
        actors[state.id] = actor
        if (state.stereotype != null && state.stereotype!!.isNotEmpty()) actor.stereotype = state.stereotype
        if (state.parent != null && state.parent!!.id != null && state.parent!!.id.isNotEmpty()) actor.parentId = state.parent!!.id
    } else {
        actors.remove(state.id)
        val useCase = UseCase(state.id, state.label.text, state.label.type, state.shape ?: "ellipse", state.business ?: false, null, null, ArrayList(state.classes), if (useCases[state.id] != null) useCases[state.id]!!.styles else mutableListOf())
        useCases[state.id] = useCase
        if (state.stereotype != null && state.stereotype!!.isNotEmpty()) useCase.stereotype = state.stereotype
        if (state.parent != null && state.parent!!.id != null && state.parent!!.id.isNotEmpty()) useCase.parentId = state.parent!!.id
    }
}

/**
 * The first declaration creates the state and registers the symbol. Later declarations of the same
 * ID must match its label. Shape, parent and stereotype conflict only when both sides are
 * non-empty and differ; otherwise missing values are filled from the later declaration, and
 * classes and metadata are merged.
 */
private fun declareElement(elements: MutableMap<String, ElementState>, symbols: MutableMap<String, Origin>, src: String, draft: DraftElement) {
    claim(symbols, src, draft, draft.kind)
    val parent = if (draft.parent != null && draft.parent.id != null && draft.parent.id.isNotEmpty()) draft.parent else null
    val existing = elements[draft.id]
    if (existing == null) {
        // The stereotype span is kept only for a non-empty stereotype, so conflicts point at the
        // declaration that set it.
        val state = ElementState(draft.id, draft.label, draft.span, draft.generated, draft.kind, parent, draft.shape, draft.stereotype, if (draft.stereotype != null && draft.stereotype.isNotEmpty()) draft.span else null, ArrayList(draft.classes))
        elementMetadata(src, state, draft.metadata, false)
        elements[draft.id] = state
        register(symbols, draft, draft.kind)
        return
    }
    if (existing.label.text != draft.label.text || existing.label.type != draft.label.type) conflict(src, "ID '" + draft.id + "' has conflicting labels", draft.span, existing.span)
    if (draft.shape != null && draft.shape.isNotEmpty() && existing.shape != null && existing.shape!!.isNotEmpty() && draft.shape != existing.shape) conflict(src, "Use case '" + draft.id + "' has conflicting shapes", draft.span, existing.span)
    if (parent != null && existing.parent != null && existing.parent!!.id != null && existing.parent!!.id.isNotEmpty() && parent.id != existing.parent!!.id) conflict(src, "Element '" + draft.id + "' belongs to more than one system boundary", parent.span, existing.parent!!.span)
    if (draft.stereotype != null && draft.stereotype.isNotEmpty() && existing.stereotype != null && existing.stereotype!!.isNotEmpty() && draft.stereotype != existing.stereotype) conflict(src, "Element '" + draft.id + "' has conflicting stereotypes", draft.span, existing.stereotypeSpan ?: existing.span)
    if (existing.shape == null) existing.shape = draft.shape
    if (existing.parent == null) existing.parent = draft.parent
    if (existing.stereotype == null) existing.stereotype = draft.stereotype
    if (existing.stereotypeSpan == null) existing.stereotypeSpan = if (draft.stereotype != null && draft.stereotype.isNotEmpty()) draft.span else null
    pushUnique(existing.classes, draft.classes)
    elementMetadata(src, existing, draft.metadata, false)
}

/**
 * A repeated boundary with an identical title only merges classes; a different title is a
 * conflict.
 */
private fun declareBoundary(boundaries: MutableMap<String, BoundaryState>, symbols: MutableMap<String, Origin>, src: String, draft: DraftBoundary) {
    claim(symbols, src, draft, "boundary")
    val existing = boundaries[draft.id]
    if (existing != null) {
        if (existing.label.text == draft.label.text && existing.label.type == draft.label.type) {
            pushUnique(existing.classes, draft.classes)
            return
        }
        conflict(src, "Boundary '" + draft.id + "' has conflicting titles", draft.span, existing.span)
    }
    boundaries[draft.id] = BoundaryState(draft.id, draft.label, draft.span, draft.generated, ArrayList(draft.classes), null, mutableListOf())
    register(symbols, draft, "boundary")
}

/**
 * Declarations have all run by now, so an ID declared anywhere in the source keeps its declared
 * kind. Only unknown IDs become implicit ellipse use cases, registered and mentioned at the
 * endpoint's offset.
 */
private fun endpoint(symbols: MutableMap<String, Origin>, elements: MutableMap<String, ElementState>, src: String, first: MutableMap<String, Int>, end: DraftEndpoint): String {
    // An endpoint carrying classes via ::: must also declare the node.
    if (end.classed && !end.declares) fail(src, "Relationship endpoint '" + end.id + "' uses ::: without declaring the node", end.span)
    val origin = symbols[end.id]
    if (origin != null) return origin.kind
    val item = ElementState(end.id, end.label, end.span, end.generated, "usecase", null, "ellipse", null, null, mutableListOf())
    elements[end.id] = item
    register(symbols, end, "usecase")
    mention(first, end.id, end.span[0])
    return "usecase"
}

/**
 * Appends values in order, skipping ones already present or repeated: target [a] with values [b,
 * a, b] becomes [a, b].
 */
private fun pushUnique(target: MutableList<String>, values: Iterable<String>) {
    if (values.none()) return
    val seen = HashSet(target)
    values.forEach { value -> if (!seen.contains(value)) {
        seen.add(value)
        target.add(value)
    } }
}
