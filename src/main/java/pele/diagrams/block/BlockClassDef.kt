package pele.diagrams.block

/** A `classDef` declaration. */
class BlockClassDef(val id: String, val styles: List<String>, val textStyles: List<String>)
