package pele.diagrams.cynefin

import pele.text.Label

/**
 * A laid-out domain block; cx and cy are mutable so placement can move it after sizing.
 */
internal class Block(val name: String,
                     val title: Label,         // the domain title
                     val subtitles: List<Label>,
                     val badges: List<Badge>,
                     val w: Double,
                     val h: Double,
                     var cx: Double,            // placed centre
                     var cy: Double)
