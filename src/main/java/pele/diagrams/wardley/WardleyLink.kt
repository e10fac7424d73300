package pele.diagrams.wardley

/** A link between two components. */
class WardleyLink(val source: String, val target: String, val dashed: Boolean? = null,
                  val label: String? = null, val flow: String? = null)
