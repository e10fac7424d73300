/*
 * Holds the Given/When/Then statements for one source frame, and each list can be replaced.
 */
package pele.diagrams.eventmodeling

class EmGwt(
    val sourceFrame: Ref,
    var givenStatements: List<EmGwtStatement>,
    var whenStatements: List<EmGwtStatement>,
    var thenStatements: List<EmGwtStatement>
)
