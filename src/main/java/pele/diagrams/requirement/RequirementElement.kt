/*
 * Plain holder for one diagram element and its styling.
 */
package pele.diagrams.requirement

class RequirementElement(
    val name: String,
    val type: String,
    val docRef: String,
    val cssStyles: MutableList<String>,
    val classes: MutableList<String>,
)
