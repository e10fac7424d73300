package pele.diagrams.state

/**
 * One parsed statement. [description] is kept as `Any?`.
 */
data class StateStmt(
  var id: String,
  var type: String? = null,
  var description: Any? = null,
  var descriptions: MutableList<String>? = null,
  var doc: MutableList<Any>? = null,
  var note: StateNote? = null,
  var start: Boolean? = null,
  var classes: MutableList<String>? = null,
  var styles: List<String>? = null,
  var textStyles: List<String>? = null,
)
