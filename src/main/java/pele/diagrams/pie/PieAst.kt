package pele.diagrams.pie

// Mutable parse intermediate. After parsing, buildPie() turns this into the immutable PieModel.
class PieAst(
  var showData: Boolean = false,
  var title: String? = null,
  var accTitle: String? = null,
  var accDescr: String? = null,
  val sections: MutableList<PieSection> = mutableListOf(),
)
