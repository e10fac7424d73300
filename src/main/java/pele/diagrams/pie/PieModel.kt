package pele.diagrams.pie

import pele.svg.Accessible

// Immutable pie chart model; sections keep their definition order.
class PieModel(
  val type: String,
  val title: String?,
  override val accTitle: String?,
  override val accDescr: String?,
  val showData: Boolean,
  val sections: LinkedHashMap<String, Double>,
) : Accessible
