/*
 * Holds a class id with mutable lists of its styles and text styles.
 */
package pele.diagrams.requirement

class RequirementClass(
    val id: String,
    val styles: MutableList<String>,
    val textStyles: MutableList<String>
)
