/*
 * Turns parsed domain blocks and transitions into the shapes the model uses; the two setters are
 * independent, and each returns without change when given null.
 */
package pele.diagrams.cynefin

class CynefinDb {
    private var domains = mutableMapOf<String, CynefinDomain>()
    private var transitions: List<CynefinTransition> = mutableListOf()

    @JvmName("setDomainBlocks")
    fun setDomainBlocks(blocks: List<DomainBlock>?) {
        if (blocks == null) return
        for (b in blocks) {
            val name = b.domain
            val items = (b.items ?: emptyList()).map { CynefinItem(it.label) }
            // A repeated domain name replaces the earlier block instead of merging their items.
            domains[name] = CynefinDomain(name, items)
        }
    }

    @JvmName("setTransitionList")
    fun setTransitionList(transitions: List<Transition>?) {
        if (transitions == null) return
        // Self-loops are dropped, and an empty label becomes null.
        this.transitions = transitions.filter { it.from != it.to }
                .map { CynefinTransition(it.from, it.to, it.label?.takeIf { l -> l.isNotEmpty() }) }
    }

    fun getDomains(): MutableMap<String, CynefinDomain> = domains
    fun getTransitions(): List<CynefinTransition> = transitions
}
