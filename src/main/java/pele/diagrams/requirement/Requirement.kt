/*
 * Fixed descriptive fields of one requirement, plus mutable lists of its CSS styles and classes.
 */
package pele.diagrams.requirement

class Requirement(
    val name: String,
    val type: String,
    val requirementId: String,
    val text: String,
    val risk: String,
    val verifyMethod: String,
    val cssStyles: MutableList<String>,
    val classes: MutableList<String>
)
