package pele.diagrams.requirement

import pele.text.Label

/** A pre-measured key/value label row of a requirement or element box. */
internal class Row(val key: Label, val value: Label, val height: Double)
