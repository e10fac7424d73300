package pele.diagrams.cynefin

/** Parser-side transition; its [label] can be set after construction. */
class TransitionAst(
  override val from: String,
  override val to: String,
  override var label: String? = null,
) : Transition
