package pele.diagrams.journey

import pele.text.Label

/** A run of [count] items from [start], with an optional [label]. */
internal class Run(val start: Int, val count: Int, val label: Label?)
