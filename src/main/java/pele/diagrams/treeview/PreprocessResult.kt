/*
 * Holds preprocessed text, with processed-line to original-line and column maps.
 */
package pele.diagrams.treeview

public class PreprocessResult(
  val text: String,
  val lineMap: Map<Int, Int>,
  val columns: Map<Int, (Int) -> Int>,
)
