package pele.diagrams.state

/** A `classDef`: a named bundle of style declarations. */
class StateClassDef(
  val id: String,
  val styles: MutableList<String>,
  val textStyles: MutableList<String>,
)
