package pele.layout

/** Compound structure for the layered class: which group each node sits in (`of`), and, per group, its parent
 * group (`parent`) — the group tree. */
class LayeredGroups(val of: IntArray, val parent: IntArray)
