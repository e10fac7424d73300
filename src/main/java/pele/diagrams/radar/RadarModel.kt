/*
 * Bundles a radar diagram's title, axes, curves and options, with accTitle and accDescr
 * implementing Accessible.
 */
package pele.diagrams.radar

import pele.svg.Accessible

class RadarModel(
    val type: String,
    val title: String?,
    override val accTitle: String?,
    override val accDescr: String?,
    val axes: List<RadarAxis>,
    val curves: List<RadarCurve>,
    val options: RadarOptions,
) : Accessible
