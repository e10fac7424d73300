/*
 * Distinct integer codes 0 to 8, one per block kind from Top through Critical.
 */
package pele.diagrams.sequence

internal object K {

    const val Top = 0

    const val Box = 1

    const val Loop = 2

    const val Rect = 3

    const val Opt = 4

    const val Break = 5

    const val Alt = 6

    const val Par = 7

    const val Critical = 8
}
