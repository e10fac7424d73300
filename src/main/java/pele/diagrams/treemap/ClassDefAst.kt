/*
 * A treemap classDef row: class name, optional indent and style text.
 */
package pele.diagrams.treemap

public class ClassDefAst(public var indent: Double? = null, public val className: String, public var styleText: String? = null) : TreemapRowsAst()
