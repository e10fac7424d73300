package pele.diagrams.architecture

/** `lhsId{group}? : lhsDir <? (-- | -[title]-) >? rhsDir : rhsId{group}?`. */
internal class EdgeAst(
    val lhsId: String,
    val lhsGroup: Boolean,
    val lhsDir: String,
    val lhsInto: Boolean,
    val title: String?,
    val rhsInto: Boolean,
    val rhsDir: String,
    val rhsId: String,
    val rhsGroup: Boolean,
)
