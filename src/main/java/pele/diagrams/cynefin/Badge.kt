package pele.diagrams.cynefin

import pele.text.Label

/**
 * A laid-out badge whose overflow flag is set by the caller; this class does not compute it.
 */
internal class Badge(val text: String,
                     val label: Label,
                     val w: Double,         // badge width
                     val h: Double,         // badge height
                     val overflow: Boolean)
