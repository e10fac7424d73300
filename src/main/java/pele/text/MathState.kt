/*
 * Holds the math resolver, which withoutMath nulls temporarily, and typeset results cached by size
 * and TeX, null results included.
 */
package pele.text

import pele.MathMarkup

internal class MathState(var resolver: MathResolver?, val found: MutableMap<String, MathMarkup?>)
