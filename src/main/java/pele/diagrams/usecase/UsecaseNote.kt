/*
 * Plain record of a note attached to a target id, with its label and label type.
 */
package pele.diagrams.usecase

class UsecaseNote(
    val id: String,
    val target: String,
    val label: String,
    val labelType: String,
)
