package pele.diagrams.radar

/**
 * An option as written: a Boolean for showLegend, a String for graticule, a Double for ticks, max
 * and min.
 */
class OptionAst(val name: String, val value: Any)
