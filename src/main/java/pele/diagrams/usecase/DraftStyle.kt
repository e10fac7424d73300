package pele.diagrams.usecase

/**
 * Inline styles given to one target.
 */
class DraftStyle(val target: String, val span: IntArray, val styles: List<String>)
