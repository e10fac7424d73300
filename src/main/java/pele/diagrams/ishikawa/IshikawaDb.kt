package pele.diagrams.ishikawa

import kotlin.math.max

/**
 * The `ishikawa` db. The hierarchy is rebuilt from the parser's raw indents: the first node is the
 * root, the first node after it sets the indent of depth 1, deeper indents nest under the current
 * stack top, and a node never climbs above depth 1.
 */
public class IshikawaDb : IshikawaModel {
    override val type: String = "ishikawa"
    // Set from the diagram's title before parsing.
    override var title: String? = null

    /** The cause node, set by the first node handled. */
    override var root: IshikawaNode? = null

    /** The rebuild's running stack: nodes at their resolved levels, `stack[0]` the root. */
    private var nodeStack: MutableList<Level> = mutableListOf()

    /** The raw indent of the first node after the root; it maps to depth 1. */
    private var baseLevel: Int? = null

    public fun addNode(rawLevel: Int, text: String) {
        val node = IshikawaNode(text, mutableListOf())
        if (root == null) {
            root = node
            nodeStack = mutableListOf(Level(0, node))
            return
        }
        if (baseLevel == null) baseLevel = rawLevel
        // Indents are relative to the first non-root node. For example, with base 4, a raw indent
        // of 8 gives level 5, and a raw indent of 2 clamps to level 1.
        val level = max(rawLevel - baseLevel!! + 1, 1)
        // Entries at the same level or deeper are popped, but never the root, so every later node
        // attaches somewhere.
        while (nodeStack.size > 1 && nodeStack.last().level >= level) nodeStack.removeAt(nodeStack.lastIndex)
        nodeStack.last().node.children.add(node)
        // The new node becomes the parent candidate for the lines after it.
        nodeStack.add(Level(level, node))
    }
}
