/*
 * Collects a requirement diagram as the parser reports it: requirements and elements keyed by
 * name, relations, style classes and accessibility text. Attribute setters stage values in pending
 * fields that the next addRequirement or addElement consumes and clears, so setters must run
 * before their add. Styling finds nodes through node() and adds declarations through copy(), whose
 * counter caps the total across the whole diagram.
 */
package pele.diagrams.requirement

import pele.PeleError
import pele.PeleErrorCode
import pele.PeleErrorInfo
import pele.js.jsReplace
import pele.js.jsSplit

/**
 * Mutable requirement diagram model filled in by the parser. Relationships
 * ([addRelationship]) are recorded as a plain [Relation] list.
 */
class RequirementDb : RequirementModel {
    override val type = "requirement"

    /**
     * Starts as TB and is replaced verbatim by applyDirection, which does not check the value.
     */
    override var direction = "TB"

    /**
     * Insertion-ordered maps keep nodes and classes in first-declared order; getOrPut keeps the
     * first entry for a repeated name.
     */
    override val requirements = LinkedHashMap<String, Requirement>()
    override val elements = LinkedHashMap<String, RequirementElement>()
    override val relations = ArrayList<Relation>()
    override val classes = LinkedHashMap<String, RequirementClass>()

    override var title: String? = null
    override var accTitle: String? = null
    override var accDescr: String? = null

    // pending fields for the next requirement or element, cleared once it is added
    private var newId = ""
    private var newText = ""
    private var newRisk = ""
    private var newVerifyMethod = ""
    private var newElementType = ""
    private var newDocRef = ""

    // Running total of style declarations copied onto nodes.
    private var styleCopies = 0

    // Appends styles to target, failing once too many declarations have been copied in total.
    private fun copy(
        target: MutableList<String>,
        styles: List<String>,
    ) {
        // The counter grows before the check, so the call that crosses the limit adds nothing:
        // 999,998 earlier copies plus 3 new ones gives 1,000,001 and throws.
        styleCopies += styles.size
        if (styleCopies > 1_000_000) {
            throw PeleError(
                "Requirement diagram applies too many style declarations.",
                PeleErrorCode.LIMIT,
                PeleErrorInfo("requirement"),
            )
        }
        styles.forEach(target::add)
    }

    fun applyDirection(dir: String) {
        direction = dir
    }

    fun addRequirement(
        name: String,
        type: String,
    ): Requirement {
        // A repeated name returns the existing requirement unchanged, but the pending values are
        // still cleared below and so are discarded; new nodes start with class default.
        val req =
            requirements.getOrPut(name) {
                Requirement(
                    name, type, newId, newText, newRisk, newVerifyMethod,
                    mutableListOf(), mutableListOf("default"),
                )
            }
        newId = ""
        newText = ""
        newRisk = ""
        newVerifyMethod = ""
        return req
    }

    fun setNewReqId(id: String) {
        newId = id
    }

    fun setNewReqText(text: String) {
        newText = text
    }

    fun setNewReqRisk(risk: String) {
        newRisk = risk
    }

    fun setNewReqVerifyMethod(verifyMethod: String) {
        newVerifyMethod = verifyMethod
    }

    fun addElement(name: String): RequirementElement {
        // Same staging rule as addRequirement: the pending type and doc ref are cleared even when
        // the name already exists.
        val el =
            elements.getOrPut(name) {
                RequirementElement(name, newElementType, newDocRef, mutableListOf(), mutableListOf("default"))
            }
        newElementType = ""
        newDocRef = ""
        return el
    }

    fun setNewElementType(type: String) {
        newElementType = type
    }

    fun setNewElementDocRef(docRef: String) {
        newDocRef = docRef
    }

    fun addRelationship(
        type: String,
        src: String,
        dst: String,
    ) {
        // Endpoints are not checked against known nodes, and duplicates are kept.
        relations.add(Relation(type, src, dst))
    }

    /**
     * Requirements are searched first, so a name in both maps resolves to the requirement; unknown
     * ids give null and are skipped by callers.
     */
    private fun node(id: String): Any? = requirements[id] ?: elements[id]

    /**
     * The cast relies on the node coming from node(), so anything that is not a Requirement is a
     * RequirementElement.
     */
    private fun cssStylesOf(node: Any): MutableList<String> =
        if (node is Requirement) node.cssStyles else (node as RequirementElement).cssStyles

    private fun classesOf(node: Any): MutableList<String> =
        if (node is Requirement) node.classes else (node as RequirementElement).classes

    fun setCssStyle(
        ids: List<String>,
        styles: List<String>,
    ) {
        for (id in ids) {
            val node = node(id) ?: continue
            for (s in styles) {
                // A comma-joined entry becomes separate declarations, e.g. "fill:#f9f,stroke:#333"
                // yields two.
                copy(cssStylesOf(node), if (s.contains(",")) s.jsSplit(",") else listOf(s))
            }
        }
    }

    fun setClass(
        ids: List<String>,
        classNames: List<String>,
    ) {
        for (id in ids) {
            val node = node(id) ?: continue
            for (name in classNames) {
                // Only classes already defined contribute styles here; defineClass back-fills
                // nodes that named the class earlier.
                classesOf(node).add(name)
                classes[name]?.styles?.let { copy(cssStylesOf(node), it) }
            }
        }
    }

    fun defineClass(
        ids: List<String>,
        style: List<String>,
    ) {
        for (id in ids) {
            // Redefining a class appends to its existing lists instead of replacing them.
            val styleClass = classes.getOrPut(id) { RequirementClass(id, mutableListOf(), mutableListOf()) }
            for (s in style) {
                if (s.contains("color")) styleClass.textStyles.add(s.jsReplace("fill", "bgFill"))
                styleClass.styles.add(s)
            }
            // Nodes already carrying the class receive this call's styles split on commas, so
            // class use and definition work in either order.
            val split = style.flatMap { it.jsSplit(",") }
            requirements.values.forEach { req -> if (req.classes.contains(id)) copy(req.cssStyles, split) }
            elements.values.forEach { el -> if (el.classes.contains(id)) copy(el.cssStyles, split) }
        }
    }

    fun applyAccTitle(text: String) {
        accTitle = text.jsReplace(RE_LEADING, "")
    }

    fun applyAccDescription(text: String) {
        accDescr = text.jsReplace(RE_INDENT, "\n")
    }
}
