/*
 * Holds an x axis title with its numeric lower and upper bounds.
 */
package pele.diagrams.xychart

class LinearAxis(
  override var title: String,
  val min: Double,
  val max: Double,
) : XAxis()
