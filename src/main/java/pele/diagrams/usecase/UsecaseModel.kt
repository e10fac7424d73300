/*
 * Holds the parsed state of a usecase diagram. It stores actors, use cases, system boundaries,
 * notes, JSON nodes and class definitions in maps keyed by string id, and keeps relationships,
 * statements, layout direction and accessibility text alongside them.
 */
package pele.diagrams.usecase

import pele.svg.Accessible

/**
 * All collections are mutable and start empty, so they can be filled in place after construction;
 * direction defaults to "LR", and accTitle and accDescr satisfy Accessible.
 */
class UsecaseModel(
    val type: String = "usecase",
    val actors: MutableMap<String, Actor> = mutableMapOf(),
    val useCases: MutableMap<String, UseCase> = mutableMapOf(),
    val systemBoundaries: MutableMap<String, SystemBoundary> = mutableMapOf(),
    val relationships: MutableList<Relationship> = mutableListOf(),
    val notes: MutableMap<String, UsecaseNote> = mutableMapOf(),
    val jsonNodes: MutableMap<String, UsecaseJsonNode> = mutableMapOf(),
    val classDefs: MutableMap<String, ClassDef> = mutableMapOf(),
    var direction: String = "LR",
    var title: String? = null,
    override var accTitle: String = "",
    override var accDescr: String = "",
    var accDescription: String = "",
    var source: String = "",
    var headerSpan: IntArray = span(0, 0),
    var statements: List<GraphStatement> = listOf(),
) : Accessible
