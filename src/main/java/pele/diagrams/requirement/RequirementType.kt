/*
 * Compile-time string constants giving the display names of the six requirement kinds, for code
 * that compares against or shows them.
 */
package pele.diagrams.requirement

/** Requirement-type display names. */
object RequirementType {
    const val REQUIREMENT = "Requirement"
    const val FUNCTIONAL_REQUIREMENT = "Functional Requirement"
    const val INTERFACE_REQUIREMENT = "Interface Requirement"
    const val PERFORMANCE_REQUIREMENT = "Performance Requirement"
    const val PHYSICAL_REQUIREMENT = "Physical Requirement"
    const val DESIGN_CONSTRAINT = "Design Constraint"
}
