/*
 * Builds the in-memory class diagram model as parser callbacks arrive: classes, relations, notes,
 * namespaces, interfaces and style classes, each stored in insertion-ordered maps or lists. Most
 * setters resolve ids through splitName or lookupId and create missing classes on demand with
 * ensure, so a class can first appear inside a relation, member or annotation. The private
 * withCssClass index records which nodes carry each CSS class name, which lets defineClass push
 * styles onto nodes tagged earlier. Namespace declarations must be balanced: every addNamespace
 * pushes onto a stack that popNamespace pops, and nested names are qualified from the stack top.
 */
package pele.diagrams.classdiagram

import kotlin.jvm.JvmName
import pele.js.jsReplace
import pele.js.jsSlice
import pele.js.jsSplit
import pele.js.jsTrim
import pele.text.decodeEntities
import pele.util.sanitizeUrl

/** Mutable model built up while parsing a class diagram. */
class ClassDb : ClassModel {
    override val type = "class"
    val lineType = LINE_TYPE
    val relationType = RELATION_TYPE

    override var direction: String = "TB"
    /**
     * Keyed by the className part that splitName returns, so every lookup must split its id the
     * same way.
     */
    override val classes = linkedMapOf<String, ClassNode>()
    override val relations = arrayListOf<ClassRelation>()
    override val notes = linkedMapOf<String, ClassNote>()
    override val namespaces = linkedMapOf<String, NamespaceNode>()
    override val interfaces = arrayListOf<ClassInterface>()
    override val styleClasses = linkedMapOf<String, StyleClass>()
    override var title: String? = null
    override var accTitle: String? = null
    override var accDescr: String? = null

    /**
     * Qualified ids of the currently open namespaces; the last entry becomes the prefix for the
     * next addNamespace.
     */
    private val namespaceStack = arrayListOf<String>()
    /**
     * Maps each CSS class token to the nodes tagged with it, in tagging order; it only grows,
     * since nothing here removes tags.
     */
    private val withCssClass = linkedMapOf<String, LinkedHashSet<ClassNode>>()

    fun addClass(id: String) {
        val split = splitName(id)
        val className = split.className
        val type = split.type
        // A repeated declaration is ignored, so the first type and label win.
        if (className in classes) return
        val node = ClassNode(
            id = className,
            type = type,
            label = className,
            cssClasses = "default",
            methods = arrayListOf(),
            members = arrayListOf(),
            annotations = arrayListOf(),
            styles = arrayListOf(),
        )
        classes[className] = node
        // The tag lets a later defineClass("default", ...) style every class.
        tag(node, "default")
    }

    private fun tag(node: ClassNode, cssClass: String) {
        withCssClass.getOrPut(cssClass) { linkedSetOf() }.add(node)
    }

    /** Ensures `id` is an existing class and returns its node. */
    private fun ensure(id: String): ClassNode {
        addClass(id)
        // The non-null assertion holds because addClass stores the node under this same split key.
        return classes[splitName(id).className]!!
    }

    fun setClassLabel(id: String, label: String) {
        ensure(id).label = label
    }

    fun addRelation(relation: ClassRelation) {
        val type1 = relation.relation.type1
        val type2 = relation.relation.type2
        // Relation type 4 paired with -1 on the other end creates an interface node
        if (type1 == RELATION_TYPE.LOLLIPOP && type2 == RELATION_NONE) {
            addClass(relation.id2)
            // The lollipop end is replaced by an id such as "interface0", labelled with that end's
            // original name and linked to the class at the other end, which is the only end
            // registered as a class.
            relation.id1 = addInterface(relation.id1, relation.id2)
        } else if (type2 == RELATION_TYPE.LOLLIPOP && type1 == RELATION_NONE) {
            addClass(relation.id1)
            relation.id2 = addInterface(relation.id2, relation.id1)
        } else {
            addClass(relation.id1)
            addClass(relation.id2)
        }
        // The ids are normalised after the branches so that later lookups into classes match the
        // keys addClass used.
        relation.id1 = splitName(relation.id1).className
        relation.id2 = splitName(relation.id2).className
        relation.relationTitle1 = jsTrim(relation.relationTitle1)
        relation.relationTitle2 = jsTrim(relation.relationTitle2)
        relations.add(relation)
    }

    /** Creates a synthetic interface node backed by [id] and returns its new id. */
    private fun addInterface(label: String, id: String): String {
        // Ids count up from the list size: the first interface is "interface0", the next
        // "interface1".
        val interfaceId = "interface${interfaces.size}"
        interfaces.add(ClassInterface(id = interfaceId, label = label, classId = id))
        return interfaceId
    }

    fun addAnnotation(className: String, annotation: String) {
        ensure(className).annotations.add(annotation)
    }

    fun addMember(className: String, member: String) {
        val node = ensure(className)
        val text = jsTrim(member)

        // For example, "<<interface>>" becomes the annotation "interface" rather than a member.
        if (text.startsWith("<<") && text.endsWith(">>")) {
            node.annotations.add(text.substring(2, text.length - 2))
        } else if (text.indexOf(')') > 0) {
            // The parsed memberType decides the list, so a text with ')' can still end up among
            // the attributes.
            val parsed = ClassMember(text, "method")
            if (parsed.memberType == "method") node.methods.add(parsed) else node.members.add(parsed)
        } else if (text.isNotEmpty()) {
            node.members.add(ClassMember(text, "attribute"))
        }
    }

    fun addMembers(className: String, members: MutableList<String>) {
        // This reverses the caller's list in place, so members are added last to first, and the
        // caller sees the reversed order afterwards.
        members.reverse()
        for (member in members) addMember(className, member)
    }

    /** Adds a note, attached to [className] when supplied. Returns the new note's id. */
    fun addNote(text: String, className: String? = null): String {
        // Ids follow the count of notes, giving note0, note1 and so on.
        val index = notes.size
        val noteId = "note$index"
        notes[noteId] = ClassNote(id = noteId, text = text, index = index, className = className)
        return noteId
    }

    fun cleanupLabel(label: String): String {
        // For example, ": name " becomes "name".
        val text = if (label.startsWith(":")) label.substring(1) else label
        return jsTrim(text)
    }

    fun setCssClass(ids: String, className: String) {
        for (id in jsSplit(ids, ",")) {
            // Unknown ids are skipped silently.
            val node = classes[lookupId(id)] ?: continue
            // For example, "default" plus "clickable" gives "default clickable".
            node.cssClasses = node.cssClasses + " " + className
            // Each space-separated token is indexed on its own so that defineClass can find the
            // node under any of them.
            for (token in jsSplit(className, " ")) {
                tag(node, token)
            }
        }
    }

    fun defineClass(ids: List<String>, style: List<String>) {
        for (id in ids) {
            // The first definition of an id creates the style class; later calls append to it.
            val styleClassDef = styleClasses.getOrElse(id) {
                StyleClass(id = id, styles = arrayListOf(), textStyles = arrayListOf()).also {
                    styleClasses[id] = it
                }
            }
            for (s in style) {
                if (s.contains("color")) {
                    // Colour entries are also kept as text styles, with "fill" rewritten to
                    // "bgFill".
                    styleClassDef.textStyles.add(jsReplace(s, "fill", "bgFill"))
                }
                styleClassDef.styles.add(s)
            }

            // Nodes already tagged with this class receive its styles as well
            val tagged = withCssClass[id]
            if (tagged != null) {
                // The style class keeps each entry whole, while nodes get comma-split parts; only
                // nodes tagged before this call receive them, because tag applies no styles.
                val toBimap = style.flatMap { jsSplit(it, ",") }
                for (node in tagged) node.styles.addAll(toBimap)
            }
        }
    }

    fun setTooltip(ids: String, tooltip: String? = null) {
        // With a null tooltip the whole call does nothing.
        if (tooltip == null) return
        for (id in jsSplit(ids, ",")) {
            classes[splitName(id).className]?.tooltip = tooltip
        }
    }

    fun setLink(ids: String, link: String, target: String? = null) {
        val url = jsTrim(decodeEntities(link))
        for (id in jsSplit(ids, ",")) {
            val node = classes[lookupId(id)] ?: continue
            // A link that is empty after decoding and trimming clears the node's link instead of
            // setting it.
            node.link = if (url.isNotEmpty()) sanitizeUrl(url) else null
            node.linkTarget = target ?: "_blank"
        }
        // Every listed id gets the "clickable" class, though setCssClass skips ids with no class.
        setCssClass(ids, "clickable")
    }

    @Suppress("UNUSED_PARAMETER")
    fun setClickEvent(ids: String, functionName: String? = null, functionArgs: String? = null) {
        for (id in jsSplit(ids, ",")) {
            classes[splitName(id).className]?.haveCallback = true
        }
        setCssClass(ids, "clickable")
    }

    @JvmName("applyDirection")
    fun applyDirection(dir: String) {
        direction = dir
    }

    @JvmName("applyAccTitle")
    fun applyAccTitle(text: String) {
        accTitle = jsReplace(text, RE_LEADING, "")
    }

    fun setAccDescription(text: String) {
        accDescr = jsReplace(text, RE_INDENT, "\n")
    }

    /**
     * Pushes a (possibly dotted) namespace, registering an implicit parent namespace for every
     * intermediate segment. Returns the fully qualified id.
     */
    fun addNamespace(id: String, label: String? = null): String {
        // Example: with an empty stack, addNamespace("a.b.c", "L") creates implicit "a" (label
        // "a") and "a.b" (label "b", parent "a"), then explicit "a.b.c" with label "L" and parent
        // "a.b", and returns "a.b.c".
        val parent = namespaceStack.lastOrNull()
        val qualified = if (!parent.isNullOrEmpty()) "$parent.$id" else id
        // The push also happens when the namespace already exists, so each call still needs a
        // matching popNamespace.
        namespaceStack.add(qualified)

        // Declaring a namespace that already exists marks it explicit and may update its label.
        val existing = namespaces[qualified]
        if (existing != null) {
            existing.explicit = true
            if (!label.isNullOrEmpty()) existing.label = label
            return qualified
        }

        var parentId: String? = if (!parent.isNullOrEmpty()) parent else null
        // Segments that belong to the parent prefix are skipped; with parent "a.b.c", scanning
        // starts at index 6.
        var startIndex = if (!parent.isNullOrEmpty()) parent.length + 1 else 0
        while (true) {
            var endIndex = qualified.indexOf('.', startIndex)
            var explicit = false
            // The last segment is the declared namespace itself, so only it is explicit and only
            // it may take the given label.
            if (endIndex == -1) {
                endIndex = qualified.length
                explicit = true
            }
            val currentId = if (explicit) qualified else jsSlice(qualified, 0, endIndex)
            var node = namespaces[currentId]
            if (node == null) {
                val currentLabel = jsSlice(qualified, startIndex, if (explicit) qualified.length else endIndex)
                val node2 = NamespaceNode(
                    id = currentId,
                    label = if (explicit && !label.isNullOrEmpty()) label else currentLabel,
                    classes = linkedMapOf(),
                    notes = linkedMapOf(),
                    children = linkedMapOf(),
                    parent = parentId,
                    explicit = explicit,
                )
                namespaces[currentId] = node2
                node = node2
            } else if (explicit) {
                // An implicit namespace created earlier as someone's parent becomes explicit once
                // it is declared itself.
                node.explicit = true
            }
            val parentNode = parentId?.let { namespaces[it] }
            if (parentNode != null) {
                if (!parentNode.children.containsKey(currentId)) {
                    parentNode.children[currentId] = node
                }
                // An existing parent link is kept, and a child is linked under a parent only once.
                if (node.parent == null) node.parent = parentId
            }
            if (explicit) return qualified
            parentId = currentId
            startIndex = endIndex + 1
        }
    }

    fun popNamespace() {
        // Popping an empty stack is a no-op.
        if (namespaceStack.isNotEmpty()) namespaceStack.removeAt(namespaceStack.size - 1)
    }

    fun addClassesToNamespace(id: String, classNames: List<String>, noteNames: List<String>) {
        // An unknown namespace id makes the whole call do nothing, and unknown class or note ids
        // are skipped.
        val namespaceNode = namespaces[id] ?: return
        for (classId in classNames) {
            val className = splitName(classId).className
            val classNode = this.classes[className] ?: continue
            classNode.parent = id
            namespaceNode.classes[className] = classNode
        }
        for (noteId in noteNames) {
            val noteNode = this.notes[noteId] ?: continue
            noteNode.parent = id
            namespaceNode.notes[noteId] = noteNode
        }
    }

    fun setCssStyle(id: String, styles: List<String>) {
        val node = classes[id] ?: return
        for (s in styles) {
            // For example, "fill:#f9f,stroke:#333" adds two entries; an id missing from classes is
            // ignored.
            for (part in jsSplit(s, ",")) node.styles.add(part)
        }
    }
}
