/*
 * Named point used for accelerator and deaccelerator markers in WardleyBuilder.
 */
package pele.diagrams.wardley

class WardleyForce(
  val name: String,
  val x: Double,
  val y: Double,
)
