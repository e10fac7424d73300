package pele.diagrams.eventmodeling

import pele.svg.Accessible

/**
 * The Event Modeling model — the flattened form of the AST:
 * boxes, swimlanes, relations, notes and the GWT specifications.
 */
class EventModelingModel(
    val type: String,
    val title: String?,
    override val accTitle: String?,
    override val accDescr: String?,
    val boxes: List<EmBox>,
    val lanes: List<EmLane>,
    val relations: List<EmRelation>,
    val notes: List<EmNote>,
    val specifications: List<EmSpecification>,
    val entities: List<String>,
) : Accessible
