/*
 * Message record where from and to may be null, and type, activation, placement and answer default
 * to null.
 */
package pele.diagrams.sequence

class SeqMessage(
    val id: String,
    val from: String?,
    val to: String?,
    val message: Any,
    val wrap: Boolean,
    val type: Int? = null,
    val activate: Boolean? = null,
    val placement: Int? = null,
    val centralConnection: Int? = null,
    val answer: Any? = null
)
