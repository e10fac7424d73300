/*
 * Groups fixed id, title and data fields with a list and a collect flag that can be reassigned.
 */
package pele.diagrams.agentflow

internal class Frame(
    val global: Boolean,
    val at: Int,
    val id: FlowText?,
    val title: FlowText?,
    val data: String?,
    val dataFrom: Int,
    val dataTo: Int,
    var list: MutableList<Any?>,
    var collect: Boolean
)
