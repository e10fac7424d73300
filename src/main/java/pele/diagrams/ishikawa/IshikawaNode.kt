package pele.diagrams.ishikawa

/** One node of the cause-effect tree; [children] are in source order, and `addNode` appends to them. */
public class IshikawaNode(public val text: String, public val children: MutableList<IshikawaNode>)
