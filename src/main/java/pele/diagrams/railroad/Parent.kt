/*
 * Every accessor defaults to null, so an implementer overrides only the child links it actually
 * has.
 */
package pele.diagrams.railroad

interface Parent {
    val alternatives: List<Parent>? get() = null
    val elements: List<Parent>? get() = null
    val element: Parent? get() = null
    val primary: Parent? get() = null
    val suffix: Parent? get() = null
    val base: Parent? get() = null
    val postfixes: List<Postfix>? get() = null
}
