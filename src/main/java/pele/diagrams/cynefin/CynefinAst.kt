/*
 * Mutable parse result: optional title and accessibility text, plus domain blocks and transitions.
 */
package pele.diagrams.cynefin

class CynefinAst(var title: String? = null, var accTitle: String? = null, var accDescr: String? = null,
    val domains: MutableList<DomainBlockAst> = mutableListOf(),
    val transitions: MutableList<TransitionAst> = mutableListOf(),)
