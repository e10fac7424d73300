package pele.diagrams.architecture

/** An `align <d>: a b c` directive, grouping ids that should line up along `<d>`. */
public class AlignmentAst(public val direction: String, public val members: List<String>)
