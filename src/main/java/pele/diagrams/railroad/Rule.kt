package pele.diagrams.railroad

/**
 * A named grammar rule and its definition.
 */
internal interface Rule {
    val name: String
    /**
     * Typed as Parent so any node family with children can be a definition.
     */
    val definition: Parent
}
