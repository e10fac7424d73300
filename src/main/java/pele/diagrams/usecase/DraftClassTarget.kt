/*
 * One target id paired with its span, held as an IntArray.
 */
package pele.diagrams.usecase

class DraftClassTarget(
    val id: String,
    val span: IntArray,
)
