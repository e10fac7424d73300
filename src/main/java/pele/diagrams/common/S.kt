/*
 * Assigns each control state a distinct integer id, consecutive from INITIAL at 0 to DATA_STR at
 * 7.
 */
package pele.diagrams.common

// ── control-state ids ───────────────────────────────────────────────────────
private object S {
  const val INITIAL = 0
  const val CLASS = 1; const val ICON = 2; const val NODE = 3
  const val NSTR = 4; const val NSTR2 = 5
  const val DATA = 6; const val DATA_STR = 7
}
