/*
 * Declares the read view of a railroad diagram: its kind, notation, optional titles and its
 * mutable rule list.
 */
package pele.diagrams.railroad

import pele.svg.Accessible

/**
 * The railroad diagram model.
 */
interface RailroadModel : Accessible {
    val type: String
    val notation: String
    val title: String?
    override val accTitle: String?
    override val accDescr: String?
    val rules: MutableList<RailroadRule>
}
