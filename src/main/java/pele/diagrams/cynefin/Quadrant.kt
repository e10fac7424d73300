package pele.diagrams.cynefin

/** A quadrant of the cynefin layout: its name, grid position and fill color. */
internal class Quadrant(
  val name: String,
  val col: Int,
  val row: Int,
  val color: Int,
)
