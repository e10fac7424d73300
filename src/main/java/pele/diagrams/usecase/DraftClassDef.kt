/*
 * A parsed class definition: the ids it names and their style strings.
 */
package pele.diagrams.usecase

class DraftClassDef(
    val ids: List<String>,
    val styles: List<String>,
)
