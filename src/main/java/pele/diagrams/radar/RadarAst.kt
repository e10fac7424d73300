package pele.diagrams.radar

// The radar diagram syntax tree: `radar-beta` with an optional `:`, then
// axes `axis name["Label"]`, curves `curve name{1,2,3}` /
// `curve name{ax1: 1, ax2: 2}`, and options (`showLegend` / `ticks` /
// `max` / `min` / `graticule`), all comma-separated, with the shared
// title/accTitle/accDescr.

class RadarAst(
    var title: String? = null,
    var accTitle: String? = null,
    var accDescr: String? = null,
    val axes: MutableList<AxisAst> = mutableListOf(),
    val curves: MutableList<CurveAst> = mutableListOf(),
    val options: MutableList<OptionAst> = mutableListOf(),
)
