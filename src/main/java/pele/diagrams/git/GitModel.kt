package pele.diagrams.git

import pele.svg.Accessible

/** The git graph built from a `gitGraph` document. */
class GitModel(
  val type: String,
  val title: String?,
  override val accTitle: String?,
  override val accDescr: String?,
  val direction: String,
  val commits: LinkedHashMap<String, GitCommit>,
  val branches: LinkedHashMap<String, String?>,
  val lanes: List<String>,
  val currentBranch: String,
  val head: GitCommit?,
  val warnings: List<String>,
) : Accessible
