/*
 * Read-only view of a requirement diagram; RequirementDb satisfies it by exposing its mutable
 * collections through these read-only types.
 */
package pele.diagrams.requirement

import pele.svg.Accessible

/**
 * Read view of a requirement diagram.
 */
interface RequirementModel : Accessible {
    val type: String
    val direction: String
    val requirements: Map<String, Requirement>
    val elements: Map<String, RequirementElement>
    val relations: List<Relation>
    val classes: Map<String, RequirementClass>
    val title: String?
    override val accTitle: String?
    override val accDescr: String?
}
