/*
 * Token kinds the Cynefin parser compares against; each value is the index of that token type in
 * CYNEFIN_TOKENS.
 */
package pele.diagrams.cynefin

internal object T {
  /** `cynefin-beta:` header. */
  const val keywordColon = 0

  /** `cynefin-beta` keyword header. */
  const val keyword = 1
  const val arrow = 2
  const val colon = 3
  const val domain = 4
  const val accDescr = 5
  const val accTitle = 6
  const val title = 7
  const val string = 8
  const val newline = 9
}
