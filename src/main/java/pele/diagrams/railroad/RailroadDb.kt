/*
 * Holds a railroad diagram's title, accessibility text and rules, keeping rules both in insertion
 * order and in a name index that getRule reads.
 */
package pele.diagrams.railroad

import pele.js.jsReplace
import java.util.LinkedHashMap

class RailroadDb : RailroadModel {
    override val type: String = "railroad"
    override var notation: String = "railroad"
    override var title: String? = null
    override var accTitle: String? = null
    override var accDescr: String? = null
    override val rules = mutableListOf<RailroadRule>()

    private val byName = LinkedHashMap<String, RailroadRule>()

    @JvmName("setTitleText") fun setTitleText(text: String) { title = text }

    @JvmName("setAccTitleText") fun setAccTitleText(text: String) {
        accTitle = text.jsReplace(RE_LEADING, "")
    }

    fun setAccDescription(text: String) {
        accDescr = text.jsReplace(RE_INDENT, "\n")
    }

    fun addRule(rule: RailroadRule) {
        rules.add(rule)
        // A duplicate name replaces the earlier entry here, so getRule returns the latest rule
        // while the rules list keeps both.
        byName[rule.name] = rule
    }

    fun getRule(name: String): RailroadRule? = byName[name]
}
