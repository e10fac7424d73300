package pele.diagrams.classdiagram

/**
 * type1 and type2 hold RELATION_TYPE values or -1 for an unmarked end.
 */
class RelationKind(
  var type1: Int,
  var type2: Int,
  /** 0 for a plain line, 1 for a dotted one. */
  var lineType: Int
)
