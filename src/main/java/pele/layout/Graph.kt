package pele.layout

/**
 * The directed graph and everything layering/ordering needs, as dense arrays. Node slots run `0..<real` (the
 * `LNode`s), then the remaining slots; edges are parallel arrays (the i-th edge's endpoints and their offsets).
 */
internal class Graph(
    val n: Int,                           // total slots
    val real: Int,                        // the first `real` slots are the `LNode`s
    val maxRank: Int,
    val W: DoubleArray,                   // per-slot widths
    // per-slot layout class/rank
    val KIND: IntArray,                   // Kind's kinds: 0=Node, 1=Dummy, 2=Label, 3=StartPort, 4=EndPort
    val RANK: IntArray,                   // rank per slot
    // edges: i-th entry links EF[i] -> ET[i]
    val EF: IntArray,
    val ET: IntArray,
    val EFD: DoubleArray,
    val ETD: DoubleArray,
    // per-node adjacency (CSR)
    val succStart: IntArray,
    val succE: IntArray,
    val predStart: IntArray,
    val predE: IntArray,
    // working order: current layer order
    val layerStart: IntArray,
    val order: IntArray,                   // slot id per position
    val pos: IntArray,                     // position per slot
    val offsets: Boolean,
    val fixed: IntArray,
    val GRP: IntArray?,
    val groupParent: IntArray?,
)
