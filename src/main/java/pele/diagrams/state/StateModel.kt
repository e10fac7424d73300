package pele.diagrams.state

import pele.svg.Accessible

/** The slice of the state diagram data store a pass renders: root statements,
 *  states, relations, class defs, links, and the title/accessibility channels. */
interface StateModel : Accessible {
    val type: String
    val direction: String
    /**
     * This holds the statements after translate, with `[*]` renamed and composite docs regrouped
     * around dividers.
     */
    val rootDoc: List<Any>
    val states: Map<String, StateStmt>
    val relations: List<StateRelation>
    val classes: Map<String, StateClassDef>
    val links: Map<String, StateLink>
    val title: String?
    override val accTitle: String?
    override val accDescr: String?
}
