/*
 * Fixed relationship strings, equal to the last seven VALUES entries the parser returns for
 * relationship keywords.
 */
package pele.diagrams.requirement

// Relationship type names.
object Relationships {
    const val CONTAINS = "contains"
    const val COPIES = "copies"
    const val DERIVES = "derives"
    const val SATISFIES = "satisfies"
    const val VERIFIES = "verifies"
    const val REFINES = "refines"
    const val TRACES = "traces"
}
