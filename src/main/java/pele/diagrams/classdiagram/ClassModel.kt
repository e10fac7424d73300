/*
 * Read-only view of a parsed class diagram. Classes, notes, namespaces and style classes are keyed
 * by string, and class entries may be null. Relations and interfaces are lists. It also holds
 * direction, title and the accessibility title and description.
 */
package pele.diagrams.classdiagram

import pele.svg.Accessible

interface ClassModel : Accessible {
    val type: String
    val direction: String
    val classes: Map<String, ClassNode?>
    val relations: List<ClassRelation>
    val notes: Map<String, ClassNote>
    val namespaces: Map<String, NamespaceNode>
    val interfaces: List<ClassInterface>
    val styleClasses: Map<String, StyleClass>
    val title: String?
    override val accTitle: String?

    override val accDescr: String?
}
