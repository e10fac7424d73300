/*
 * Mutable record for one class: its id, type and label, ClassMember lists for methods and members,
 * annotations and styles, plus optional parent, link, link target, callback flag and tooltip.
 */
package pele.diagrams.classdiagram

class ClassNode(
    val id: String,
    val type: String,
    var label: String,
    var cssClasses: String,
    val methods: MutableList<ClassMember>,
    val members: MutableList<ClassMember>,
    val annotations: MutableList<String>,
    val styles: MutableList<String>,
    var parent: String? = null,
    var link: String? = null,
    var linkTarget: String? = null,
    var haveCallback: Boolean? = null,
    var tooltip: String? = null,
)
