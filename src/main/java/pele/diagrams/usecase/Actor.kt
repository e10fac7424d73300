/*
 * A use-case actor: its identity, label and type are fixed, while its icon, stereotype and parent
 * can be set later, and its class and style lists can grow.
 */
package pele.diagrams.usecase

class Actor(
    val id: String,
    val label: String,
    val labelType: String,
    val type: String,
    var icon: String? = null,
    val business: Boolean,
    var stereotype: String? = null,
    var parentId: String? = null,
    val classes: MutableList<String>,
    val styles: MutableList<String>,
)
