/*
 * Three integer state codes, 0 to 2, kept as compile-time constants.
 */
package pele.diagrams.usecase

internal object State {
  const val Value = 0
  const val Key = 1
  const val After = 2
}
