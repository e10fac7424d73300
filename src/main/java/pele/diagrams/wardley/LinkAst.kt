/*
 * Links two named endpoints, with optional ports, arrow and label.
 */
package pele.diagrams.wardley

class LinkAst(
    val from: String,
    var fromPort: String? = null,
    var arrow: String? = null,
    var to: String,
    var toPort: String? = null,
    var linkLabel: String? = null,
)
