package pele.svg

/** How far edge markers reach out from a node, keyed by node × side: the
 *  largest marker trim plus 6 among the edges added on that side. */
class SideReach {
    private val reach = HashMap<Int, Double>()
    fun add(node: Int, side: Int, type: String) {
        val r = markerTrim(type)
        // Key is node * 4 + side, so side is assumed to be 0 to 3; a negative side means no side
        // and is ignored.
        if (side >= 0 && r > 0.0 && r + LEAD > (reach[node * 4 + side] ?: 0.0)) reach[node * 4 + side] = r + LEAD
    }
    fun of(node: Int, side: Int): Double = if (side >= 0) reach[node * 4 + side] ?: 0.0 else 0.0
}
