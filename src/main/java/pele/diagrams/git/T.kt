package pele.diagrams.git

/**
 * Token-kind indices into [GIT_TOKENS], in the order they are
 * defined there. The Reader compares token kinds by these integers.
 */
internal object T {
  /**
   * Each value must equal its token's position in GIT_TOKENS. Reordering that list without
   * updating these values mislabels tokens.
   */
  const val cherryPick = 0
  const val gitGraphColon = 1
  const val highlight = 2
  const val gitGraph = 3
  const val checkout = 4
  const val reverse = 5
  const val parent = 6
  const val commit = 7
  const val normal = 8
  const val branch = 9
  const val order = 10
  const val switch = 11
  const val type = 12
  const val merge = 13
  const val msg = 14
  const val tag = 15
  const val id = 16
  const val lr = 17
  const val tb = 18
  const val bt = 19
  const val colon = 20
  const val accDescr = 21
  const val accTitle = 22
  const val title = 23
  const val int = 24
  const val string = 25
  const val newline = 26
  /**
   * Positions 27 to 30 are whitespace, YAML, directive and comment tokens, so a reference is at
   * position 31.
   */
  const val reference = 31
}
