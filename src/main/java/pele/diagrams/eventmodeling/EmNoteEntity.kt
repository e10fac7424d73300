/*
 * Holds note data attached to a source frame reference, with a type and block value that can be
 * reassigned.
 */
package pele.diagrams.eventmodeling

class EmNoteEntity(
    val sourceFrame: Ref,
    var dataType: String? = null,
    var dataBlockValue: String
)
