package pele.diagrams.classdiagram

/**
 * styles and textStyles are kept as separate lists of raw style strings.
 */
class StyleClass(val id: String, val styles: List<String>, val textStyles: List<String>)
