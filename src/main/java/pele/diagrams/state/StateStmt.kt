package pele.diagrams.state

/**
 * One parsed statement. [description] is kept as `Any?`.
 */
internal data class StateStmt(
  var id: String,
  var type: String? = null,
  var description: Any? = null,
  var descriptions: List<String>? = null,
  var doc: List<Any?>? = null,
  var note: StateNote? = null,
  var start: Boolean? = null,
  var classes: List<String>? = null,
  var styles: List<String>? = null,
  var textStyles: List<String>? = null,
)
