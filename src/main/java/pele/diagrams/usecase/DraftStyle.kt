package pele.diagrams.usecase

/**
 * Styles list stays mutable so later statements can add to it.
 */
class DraftStyle(val target: String, val span: IntArray, val styles: MutableList<String>)
