package pele.diagrams

import pele.Diagram

/** The diagrams in the staged build, in Registry.kt's order, until every folder compiles and Registry.kt joins. */
fun getAll(): List<Diagram<*>> = listOf(
    pele.diagrams.flowchart.flowchart,
    pele.diagrams.mindmap.mindmap,
    pele.diagrams.kanban.kanban,
    pele.diagrams.timeline.timeline,
    pele.diagrams.journey.journey,
    pele.diagrams.gantt.gantt,
    pele.diagrams.info.info,
    pele.diagrams.sequence.sequence,
    pele.diagrams.git.gitGraph,
    pele.diagrams.c4.c4,
    pele.diagrams.agentflow.agentflow,
    pele.diagrams.swimlane.swimlane,
)
