package pele.diagrams.common

import pele.js.JsRegExp

/** Token-type metadata (kept as data); instances compare by identity. */
data class TokenType(
  val name: String,
  /** A literal string or a [JsRegExp]. */
  val pattern: Any,
  val hidden: Boolean = false,
  val opener: JsRegExp? = null,
  val first: String? = null,
  val longer: List<TokenType>? = null,
  /** Factory for a `(src, p, state) -> consumed length` script. */
  val scanner: (() -> (String, Int, Int) -> Int)? = null,
  /** A `(src, p, state) -> consumed length` script. */
  val `match`: ((String, Int, Int) -> Int)? = null
) {
  /**
   * Identity equality overrides the data-class field comparison, so two types with equal fields
   * still differ as map keys.
   */
  override fun equals(other: Any?): Boolean = this === other

  /**
   * Kept consistent with the identity equals above.
   */
  override fun hashCode(): Int = System.identityHashCode(this)
}
