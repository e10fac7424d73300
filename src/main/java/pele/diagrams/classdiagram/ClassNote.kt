/*
 * Note text with an index, optionally tied to a class name and a parent.
 */
package pele.diagrams.classdiagram

class ClassNote(val id: String, val className: String?, val text: String, val index: Int,var parent: String? =null) {
}
