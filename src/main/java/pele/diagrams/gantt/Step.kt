package pele.diagrams.gantt

import pele.js.JsRegExp

/**
 * One lexeme rule. A rule is either a [Literal] (a keyword/operator) or runs a [Reader] to extract
 * the match's meaning.
 */
internal sealed class Step {
    /** A rule whose text is itself the lexeme. */
    class Literal(val text: String) : Step()

    /** A rule matched by [re] that runs [read] to get the lexeme's meaning. */
    class Read(val re: JsRegExp, val read: Reader) : Step()
}
