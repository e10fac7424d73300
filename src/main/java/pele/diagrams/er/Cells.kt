package pele.diagrams.er

import pele.text.Label

// The four column cells of an attribute row (type / name / keys / comment).
internal class Cells(val type: Label, val name: Label, val keys: Label, val comment: Label) {
  /**
   * Index 3 and anything outside 0..2, including negatives, falls through to comment.
   */
  operator fun get(k: Int): Label = when (k) {
    0 -> type; 1 -> name; 2 -> keys; else -> comment
  }
}
