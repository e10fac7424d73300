/*
 * Holds two growable lists, one of TeX strings and one of typeset math markup, both starting
 * empty.
 */
package pele.text

import pele.MathMarkup

internal class Marks(
    val tex: MutableList<String> = ArrayList(),
    val math: MutableList<MathMarkup> = ArrayList(),
)
