package pele.diagrams.ishikawa

/** A pending child of a branch: placed at [slot] on the parent, drawn as a child of [parent] when laid out. */
internal class Frame(val node: IshikawaNode, val depth: Int, val parent: Int, val slot: Int, var bone: Int)
