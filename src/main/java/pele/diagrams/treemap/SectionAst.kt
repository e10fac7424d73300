/*
 * A named section of the parsed tree, whose class selector may be set later.
 */
package pele.diagrams.treemap

class SectionAst(override val name: String, override var classSelector: String? = null) : TreemapItemAst()
