package pele.diagrams.state

/** The parser's view of the db during a parse. */
interface StateBuilder {
  fun setRootDoc(doc: MutableList<Any>)
  /**
   * Removes a leading colon from description text such as relation labels.
   */
  fun trimColon(text: String): String
  /**
   * Read again for each divider, so each may get a distinct id.
   */
  val dividerId: String
  fun applyDirection(dir: String)
  fun setAccTitle(text: String)
  fun setAccDescription(text: String)
}
