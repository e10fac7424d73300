/*
 * Holds a named data block whose type and value can change after construction.
 */
package pele.diagrams.eventmodeling

class EmDataEntity(
    val name: String,
    var dataType: String? = null,
    var dataBlockValue: String
)
