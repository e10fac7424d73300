/*
 * Named style class; addClass also copies styles containing color into textStyles, with fill
 * renamed to bgFill.
 */
package pele.diagrams.er

class ErClassDef(val id: String, val styles: MutableList<String>, val textStyles: MutableList<String>)
