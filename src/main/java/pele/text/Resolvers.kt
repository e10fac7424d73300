package pele.text

import pele.MathMarkup

/** Gives the glyph markup for an icon name, or null when the name is unknown. See [withIcons]. */
typealias IconResolver = (String) -> String?

/** Typesets a TeX source at a font size, or null when it cannot. See [withMath]. */
typealias MathResolver = (String, Double) -> MathMarkup?
