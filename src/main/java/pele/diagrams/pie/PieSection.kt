package pele.diagrams.pie

// One labelled slice value.
class PieSection(val label: String, val value: Double)
