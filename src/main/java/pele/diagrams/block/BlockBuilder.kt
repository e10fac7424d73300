package pele.diagrams.block

/** Callbacks used while parsing block diagrams. */
interface BlockBuilder {
  /** Maps a type string to a block type. */
  fun typeStr2Type(typeStr: String?): String
  /**
   * The edge mapping callbacks take the raw edge token and return the start data, end data,
   * thickness and pattern as strings.
   */
  fun edgeStrToEdgeData(typeStr: String): String
  fun edgeStrToEdgeStartData(typeStr: String): String
  fun edgeStrToThickness(typeStr: String): String
  fun edgeStrToPattern(typeStr: String): String

  /** A fresh auto-generated id. */
  fun generateId(): String

  /** Hands the parsed statements over for hierarchy assembly. */
  fun setHierarchy(statements: List<Any>)
}
