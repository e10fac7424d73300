package pele.diagrams.cynefin

/** Shape parameters for a wavy path. */
data class WaveOptions(
  val segments: Int,
  val vertical: Boolean,
  val pointStep: Int,
  val controlStep: Int,
  val controlShift: Int,
  val pinStart: Boolean = false,
  val pinEnd: Boolean = false,
)
