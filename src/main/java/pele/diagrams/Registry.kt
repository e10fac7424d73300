package pele.diagrams

import pele.Diagram

/** All known diagrams, in declaration order. */
val all: List<Diagram<*>> = listOf(
    pele.diagrams.flowchart.flowchart,
    pele.diagrams.pie.pie,
    pele.diagrams.er.er,
    pele.diagrams.mindmap.mindmap,
    pele.diagrams.kanban.kanban,
    pele.diagrams.timeline.timeline,
    pele.diagrams.journey.journey,
    pele.diagrams.classdiagram.classDiagram,
    pele.diagrams.quadrant.quadrantChart,
    pele.diagrams.xychart.xychart,
    pele.diagrams.state.state,
    pele.diagrams.gantt.gantt,
    pele.diagrams.architecture.architecture,
    pele.diagrams.requirement.requirement,
    pele.diagrams.sankey.sankey,
    pele.diagrams.packet.packet,
    pele.diagrams.radar.radar,
    pele.diagrams.treemap.treemap,
    pele.diagrams.info.info,
    pele.diagrams.sequence.sequence,
    pele.diagrams.git.gitGraph,
    pele.diagrams.c4.c4,
    pele.diagrams.block.block,
    pele.diagrams.railroad.railroad,
    pele.diagrams.agentflow.agentflow,
    pele.diagrams.treeview.treeView,
    pele.diagrams.cynefin.cynefin,
    pele.diagrams.wardley.wardley,
    pele.diagrams.eventmodeling.eventmodeling,
    pele.diagrams.usecase.usecase,
    pele.diagrams.venn.venn,
    pele.diagrams.ishikawa.ishikawa,
    pele.diagrams.swimlane.swimlane,
)

/** All known diagrams, as Core registers them; the JVM name keeps clear of [all]'s getter. */
@JvmName("getAllDiagrams")
fun getAll(): List<Diagram<*>> = all
