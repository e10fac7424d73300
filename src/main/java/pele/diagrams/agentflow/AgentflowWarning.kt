/*
 * Defines the agentflow warning codes as string constants, each equal to its own name, and
 * collects all twelve in values in declaration order.
 */
package pele.diagrams.agentflow

object AgentflowWarning {
    /**
     * Built from the const vals below; because they are compile-time constants they are inlined
     * here, so referring to them before their declarations never yields null.
     */
    val values: List<String> = listOf(
        SHAPE_UNSUPPORTED,
        SHAPE_REMOVED,
        EDGE_OPERATOR_UNSUPPORTED,
        REFERENCE_EDGE_LABEL_REJECTED,
        CONNECTOR_REF_UNRESOLVED,
        CONNECTOR_REF_NOT_A_CONNECTOR,
        METADATA_KEY_MISAPPLIED,
        DUPLICATE_ID_NODE,
        RESERVED_SYNTHETIC_ID,
        CONTAINMENT_VIOLATION,
        EDGE_SEMANTIC_CONTRADICTION,
        FLOW_NO_INPUT,
    )

    /**
     * Each value matches its name exactly, so a code held as text compares equal to the constant
     * of the same name.
     */
    const val SHAPE_UNSUPPORTED: String = "SHAPE_UNSUPPORTED"
    const val SHAPE_REMOVED: String = "SHAPE_REMOVED"
    const val EDGE_OPERATOR_UNSUPPORTED: String = "EDGE_OPERATOR_UNSUPPORTED"
    const val REFERENCE_EDGE_LABEL_REJECTED: String = "REFERENCE_EDGE_LABEL_REJECTED"
    const val CONNECTOR_REF_UNRESOLVED: String = "CONNECTOR_REF_UNRESOLVED"
    const val CONNECTOR_REF_NOT_A_CONNECTOR: String = "CONNECTOR_REF_NOT_A_CONNECTOR"
    const val METADATA_KEY_MISAPPLIED: String = "METADATA_KEY_MISAPPLIED"
    const val DUPLICATE_ID_NODE: String = "DUPLICATE_ID_NODE"
    const val RESERVED_SYNTHETIC_ID: String = "RESERVED_SYNTHETIC_ID"
    const val CONTAINMENT_VIOLATION: String = "CONTAINMENT_VIOLATION"
    const val EDGE_SEMANTIC_CONTRADICTION: String = "EDGE_SEMANTIC_CONTRADICTION"
    const val FLOW_NO_INPUT: String = "FLOW_NO_INPUT"
}
