/*
 * Gives each token kind a fixed Int ordinal from 0 to 23, one distinct value per kind, held as
 * compile-time constants in a private object so kinds compare as plain integers.
 */
package pele.diagrams.radar

// Token kind ordinals.
private object T {
    const val radarColon = 0
    const val radar = 1
    const val showLegend = 2
    const val graticule = 3
    const val curve = 4
    const val ticks = 5
    const val axis = 6
    const val max = 7
    const val min = 8
    const val colon = 9
    const val comma = 10
    const val open = 11
    const val close = 12
    const val openBrace = 13
    const val closeBrace = 14
    const val graticuleValue = 15
    const val boolean_ = 16
    const val accDescr = 17
    const val accTitle = 18
    const val title = 19
    const val number = 20
    const val string = 21
    const val id = 22
    const val newline = 23
}
