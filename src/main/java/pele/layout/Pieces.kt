package pele.layout

/** Pieces as (from, to) values plus per-piece rank/lower/track/level/wide. */
internal class Pieces(
    val from: MutableList<Double> = ArrayList(),
    val to: MutableList<Double> = ArrayList(),
    val rank: MutableList<Int> = ArrayList(),
    val lower: MutableList<Int> = ArrayList(),
    val track: MutableList<Int> = ArrayList(),
    val levels: MutableList<Int> = ArrayList(),
    val wide: MutableList<Int> = ArrayList(),
)
