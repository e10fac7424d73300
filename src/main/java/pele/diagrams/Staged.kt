package pele.diagrams

import pele.Diagram

/** The diagrams in the staged build, in Registry.kt's order, until every folder compiles and Registry.kt joins. */
fun getAll(): List<Diagram<*>> = listOf(
    pele.diagrams.info.info,
)
