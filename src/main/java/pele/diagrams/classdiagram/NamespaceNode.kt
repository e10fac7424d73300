package pele.diagrams.classdiagram

import java.util.LinkedHashMap

// One `namespace` container gathering classes, notes and nested namespaces.
class NamespaceNode(
    val id: String,                                 // stable key
    var label: String,                              // title shown for the namespace
    val classes: LinkedHashMap<String, ClassNode>,
    val notes: LinkedHashMap<String, ClassNote>,
    val children: LinkedHashMap<String, NamespaceNode>,
    var parent: String? = null,                     // enclosing namespace id, or null
    var explicit: Boolean,                          // declared by a `namespace` block
)
