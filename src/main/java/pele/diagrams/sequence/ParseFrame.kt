package pele.diagrams.sequence

/**
 * One open block on the parse stack: its [kind], the text that opened it, the type of
 * the message that opened it, the nodes collected so far, and the sections already closed.
 */
internal class ParseFrame(
    var kind: Int,
    var text: String,
    var startType: Int,
    var list: MutableList<Any?>,
    /** Sections already closed, or null. */
    var sections: MutableList<Any?>?
)
