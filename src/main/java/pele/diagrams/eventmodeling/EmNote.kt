/*
 * Holds read-only note text bound to a frame key, with an optional data type.
 */
package pele.diagrams.eventmodeling

class EmNote(
    val frame: String,
    val text: String,
    val dataType: String? = null,
)
