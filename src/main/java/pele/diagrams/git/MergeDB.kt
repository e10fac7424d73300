package pele.diagrams.git

/** A merge: the merged branch, its commit id, and optionally its type and tags. */
class MergeDB(
  val branch: String,
  val id: String,
  val type: Int? = null,
  val tags: List<String>? = null,
)
