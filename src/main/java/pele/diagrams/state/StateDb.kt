/*
 * Holds a state diagram's parsed statements and the state, relation, class and link tables built
 * from them. Parser actions hand the statement list to setRootDoc, which runs translate and then
 * extract. translate walks the tree with an explicit stack: it names each `[*]` after its
 * enclosing composite and regroups composite bodies around divider states. extract then resets the
 * tables, replays the top-level statements through addState, addRelation, addStyleClass,
 * setCssClass and addLink, and builds the layout graph. Renderers read the results through the
 * StateModel view.
 */
package pele.diagrams.state

import pele.js.jsReplace
import pele.js.jsSlice
import pele.js.jsSplit
import pele.js.jsTrim

/**
 * The state diagram data store: the [StateBuilder] the parser actions target and
 * the [StateModel] renderers read. [setRootDoc] translates the parse tree and
 * extracts states/relations/classes.
 */
class StateDb : StateModel, StateBuilder {
    override val type = "state"

    /**
     * Replaced only through setRootDoc; the direction setter may insert a DirectionStmt at index
     * 0.
     */
    override var rootDoc: MutableList<Any> = mutableListOf()
        private set

    override var states: LinkedHashMap<String, StateStmt> = linkedMapOf()
    override var relations: ArrayList<StateRelation> = ArrayList()
    override var classes: LinkedHashMap<String, StateClassDef> = linkedMapOf()
    /**
     * extract never clears this map, so links registered by earlier setRootDoc calls stay in it.
     */
    override val links: LinkedHashMap<String, StateLink> = linkedMapOf()
    /** The layout graph built from the extracted states. */
    var graph: StateGraph = StateGraph(mutableListOf(), mutableListOf())
    override var title: String? = null
    override var accTitle: String? = null
        private set
    override var accDescr: String? = null
        private set
    /**
     * Backs dividerId and is never reset, so generated divider ids stay distinct across setRootDoc
     * calls.
     */
    private var dividerCount: Int = 0

    /**
     * The getter reads the last DirectionStmt, but the setter edits the first one or inserts a new
     * one at the front; getDirection below also reads the first.
     */
    override var direction: String
        get() = rootDoc.filterIsInstance<DirectionStmt>().lastOrNull()?.value ?: "TB"
        set(dir) {
            val existing = rootDoc.filterIsInstance<DirectionStmt>().firstOrNull()
            if (existing != null) existing.value = dir else rootDoc.add(0, DirectionStmt(dir))
        }

    /** Entry point: translate the parse tree, then extract states/relations/classes. */
    override fun setRootDoc(doc: MutableList<Any>) {
        rootDoc = doc
        // translate must run first so that `[*]` ids are already scoped when extract registers
        // states.
        translate()
        extract(doc)
    }

    /** Resets states, relations and classes, fills them from [doc] in one walk,
     *  then rebuilds [graph]. */
    fun extract(doc: List<Any>) {
        // Fresh containers replace the old ones, so references handed out before this call keep
        // the previous contents.
        states = linkedMapOf()
        relations = ArrayList()
        classes = linkedMapOf()
        // Only the items of doc itself are visited; composite bodies stay on their states' doc
        // lists for buildStateGraph.
        for (item in doc) {
            when (item) {
                is StateStmt -> {
                    val id = item.id.jsTrim()
                    addState(id, item.type ?: "default", item.doc, item.description, item.note)
                }
                is RelationStmt -> addRelation(item.state1, item.state2, item.description)
                is ClassDefStmt -> addStyleClass(item.id.jsTrim(), item.classes)
                is StyleStmt -> {
                    // Each comma part has RE_SEMI matches removed and is trimmed; named creates
                    // any listed state that is not known yet, and the list replaces that state's
                    // styles.
                    val styles = item.styleClass.jsSplit(",").map { it.jsReplace(RE_SEMI, "").jsTrim() }
                    named(item.id.jsTrim()).forEach { it.styles = styles.toMutableList() }
                }
                is ApplyClassStmt -> setCssClass(item.id.jsTrim(), item.styleClass)
                is ClickStmt -> {
                    val targetId = item.id
                    // The target is either a plain id string or a StateStmt; any other type makes
                    // the cast throw.
                    val linkId = (targetId as? String) ?: (targetId as StateStmt).id
                    addLink(linkId, item.url, item.tooltip)
                }
                else -> {}
            }
        }
        graph = buildStateGraph(doc, states, classes)
    }

    /** The iterative translate() pass: `[*]` starts/ends become `…_start`/`…_end`
     *  scoped to the parent composite; composite doc lists are regrouped around
     *  divider states. */
    fun translate() {
        // A LIFO stack of Pending entries replaces recursion; `first` records whether a node sits
        // in start position.
        val pending = mutableListOf(Pending("root", Root("root", rootDoc), true))
        while (pending.isNotEmpty()) {
            val entry = pending.removeAt(pending.size - 1)
            val parentId = entry.parentId
            val item = entry.node
            val first = entry.first
            val scopeId: String = when (item) {
                is String -> continue
                is RelationStmt -> {
                    pending.add(Pending(parentId, item.state2, false))
                    // state1 is pushed last so it is popped first, with first=true: at root `[*]
                    // --> a` yields root_start and `a --> [*]` yields root_end.
                    pending.add(Pending(parentId, item.state1, true))
                    continue
                }
                // `[*]` becomes the enclosing composite's `_start` / `_end` state.
                is StateStmt -> {
                    if (item.id == "[*]") {
                        // Example: inside composite "Moving", a source-side `[*]` becomes
                        // "Moving_start".
                        item.id = parentId + if (first) "_start" else "_end"
                        item.start = first
                    } else item.id = item.id.jsTrim()
                    item.id
                }
                is Root -> item.id
                else -> continue
            }
            // Split the doc list on divider states; the sub-lists become the doc,
            // with a trailing divider for any remainder.
            val doc: MutableList<Any>? = if (item is StateStmt) item.doc else (item as Root).doc
            // Leaf states carry a null doc and have nothing to regroup.
            if (doc == null) continue
            var currentDoc = mutableListOf<Any>()
            val rootDoc = mutableListOf<Any>()
            for (each in doc) {
                // Only dividers without a body split the list; a divider that already has a doc is
                // kept as an ordinary child.
                if (each is StateStmt && each.type == "divider" && each.doc == null) {
                    // Example: [a, D, b] becomes [D(doc=[a]), divider-id-N(doc=[b])]; when no
                    // divider occurs the list is left untouched.
                    rootDoc.add(each.copy(doc = currentDoc))
                    currentDoc = mutableListOf()
                } else currentDoc.add(each)
            }
            var result: List<Any> = doc
            if (rootDoc.size > 0) {
                if (currentDoc.size > 0) {
                    val newId = dividerId
                    rootDoc.add(StateStmt(newId, type = "divider", descriptions = null, doc = currentDoc))
                }
                result = rootDoc
                // Write the regrouped doc back into the node itself.
                when (item) {
                    is StateStmt -> item.doc = rootDoc
                    is Root -> item.doc = rootDoc
                }
            }
            // Pushed in reverse so the first child is popped first.
            for (i in result.size - 1 downTo 0) {
                // Children take this node's id as their scope with first=true, so a bare `[*]`
                // statement becomes a `_start` state.
                pending.add(Pending(scopeId, result[i], true))
            }
        }
    }

    fun addState(
        id: String, type: String = "default", doc: MutableList<Any>? = null,
        descr: Any? = null, note: StateNote? = null, classes: List<String>? = null,
    ) {
        val trimmedId = id.jsTrim()
        val existing = states[trimmedId]
        if (existing == null) {
            states[trimmedId] = StateStmt(
                id = trimmedId,
                type = type,
                descriptions = mutableListOf(),
                doc = doc,
                note = note,
                styles = mutableListOf(),
                textStyles = mutableListOf(),
                classes = mutableListOf(),
            )
        } else {
            // A repeated state only fills gaps; an existing doc or non-empty type is never
            // overwritten.
            if (existing.doc == null) existing.doc = doc
            if (existing.type.isNullOrEmpty()) existing.type = type
        }
        // Null and empty-string descriptions are skipped; a List description has each entry
        // treated as a String.
        if (descr != null && !(descr is String && descr.isEmpty())) {
            val list = if (descr is List<*>) descr as List<String> else listOf(descr as String)
            for (d in list) addDescription(trimmedId, d.jsTrim())
        }
        // New states already received the note in their constructor, so only existing ones need it
        // set here.
        if (note != null) existing?.let { it.note = note }
        // setCssClass splits its id argument on commas, so each class goes through named.
        if (classes != null) for (c in classes) setCssClass(trimmedId, c.jsTrim())
    }

    fun getState(id: String): StateStmt? = states[id]

    /** Registers a click link for a state. */
    fun addLink(stateId: String, url: String, tooltip: String) {
        links[stateId] = StateLink(url, tooltip)
    }

    fun addRelation(item1: StateStmt, item2: StateStmt, title: String? = null) {
        // Both endpoints are registered first, so every relation refers to ids present in states.
        for (item in listOf(item1, item2)) {
            addState(item.id, item.type ?: "default", item.doc, item.description, item.note, item.classes)
        }
        val id1 = item1.id.jsTrim()
        val id2 = item2.id.jsTrim()
        relations.add(StateRelation(id1, id2, title ?: ""))
    }

    fun addDescription(id: String, descr: String) {
        // Descriptions for unknown ids are dropped silently.
        val state = states[id] ?: return
        // Example: ": Idle" has its colon removed and is trimmed to "Idle".
        val des = if (descr.startsWith(":")) descr.jsReplace(":", "").jsTrim() else descr
        state.descriptions?.add(des)
    }

    override val dividerId: String
        get() {
            // Every read increments the counter, giving "divider-id-1", "divider-id-2" and so on,
            // so the getter must be read only when an id is really needed.
            dividerCount++
            return "divider-id-$dividerCount"
        }

    override fun applyDirection(dir: String) { direction = dir }

    /** Create the class def if missing and append its style attributes (the
     *  color ones also copied/renamed into textStyles). */
    fun addStyleClass(id: String, styleAttributes: String = "") {
        // The class is registered even when styleAttributes is empty.
        var foundClass = classes[id]
        if (foundClass == null) {
            foundClass = StateClassDef(id = id, styles = mutableListOf(), textStyles = mutableListOf())
            classes[id] = foundClass
        }
        if (styleAttributes.isEmpty()) return
        for (attrib in styleAttributes.jsSplit(",")) {
            val fixedAttrib = attrib.jsReplace(";", "").jsTrim()
            // Example: "fill:#f00,color:#fff" gives styles [fill:#f00, color:#fff] and textStyles
            // [fill:#fff]; fill is renamed bgFill before color becomes fill, so the two never
            // collide.
            if ("color" in attrib) {
                foundClass.textStyles.add(fixedAttrib.jsReplace("fill", "bgFill").jsReplace("color", "fill"))
            }
            foundClass.styles.add(fixedAttrib)
        }
    }

    /** Adds [cssClassName] to each of the comma-separated states. */
    fun setCssClass(itemIds: String, cssClassName: String) {
        // States whose classes list is null are skipped.
        for (s in named(itemIds)) s.classes?.add(cssClassName)
    }

    /** The first DirectionStmt of the root doc, "TB" by default. */
    @JvmName("rootDirection")
    fun getDirection(): String =
        rootDoc.filterIsInstance<DirectionStmt>().firstOrNull()?.value ?: "TB"

    /**
     * Example: ": Busy " becomes "Busy"; text without a leading colon is only trimmed.
     */
    override fun trimColon(text: String): String =
        if (text.startsWith(":")) text.jsSlice(1).jsTrim() else text.jsTrim()

    override fun setAccTitle(text: String) { accTitle = text.jsReplace(RE_LEADING, "") }
    override fun setAccDescription(text: String) { accDescr = text.jsReplace(RE_INDENT, "\n") }

    /** Resolve comma-separated ids, creating the state if absent. */
    private fun named(ids: String): List<StateStmt> {
        val res = mutableListOf<StateStmt>()
        for (listItem in ids.jsSplit(",")) {
            // The untrimmed key is tried first; for " b" with "b" already known, the lookup
            // misses, addState(" b") only merges into "b", and the trimmed lookup then finds it.
            var item = states[listItem]
            if (item == null) {
                addState(listItem)
                item = states[listItem.jsTrim()]
            }
            if (item != null) res.add(item)
        }
        return res
    }
}
