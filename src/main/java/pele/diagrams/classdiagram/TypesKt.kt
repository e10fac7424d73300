package pele.diagrams.classdiagram

/** Relation type meaning "no relation". */
internal const val RELATION_NONE: Int = -1
