/*
 * Holds one use case; stereotype and parentId default to null and can be reassigned later.
 */
package pele.diagrams.usecase

class UseCase(val id: String, val label: String, val labelType: String, val shape: String, val business: Boolean, var stereotype: String? = null, var parentId: String? = null, val classes: MutableList<String>, val styles: MutableList<String>)
