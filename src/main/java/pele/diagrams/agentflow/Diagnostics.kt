package pele.diagrams.agentflow

/** Warning codes the compiler emits. */
val EMITTED: Set<String> = linkedSetOf(
    "SHAPE_UNSUPPORTED",
    "SHAPE_REMOVED",
    "CONTAINMENT_VIOLATION"
)

/** Warning codes that are defined but not emitted. */
val RESERVED: Set<String> = AgentflowWarning.values
    .filter { !EMITTED.contains(it) }
    .toCollection(LinkedHashSet())
