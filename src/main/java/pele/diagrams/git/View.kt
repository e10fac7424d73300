package pele.diagrams.git

import pele.text.Label

/** One commit, as laid out. */
internal class View(
  val commit: GitCommit,
  val index: Int,
  val lane: Int,
  var m: Double,
  val label: Label?,
  val tags: List<Label>,
)
