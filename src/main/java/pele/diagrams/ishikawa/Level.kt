package pele.diagrams.ishikawa

/** A node on the rebuild's running stack, at its resolved level. */
internal class Level(val level: Int, val node: IshikawaNode)
