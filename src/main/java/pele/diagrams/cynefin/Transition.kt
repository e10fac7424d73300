package pele.diagrams.cynefin

/**
 * A transition between domains in the model. [TransitionAst] is the parser's mutable form.
 */
interface Transition {
  /**
   * Domain names as written in the source. They are not checked against the declared blocks.
   */
  val from: String
  val to: String
  val label: String?
}
