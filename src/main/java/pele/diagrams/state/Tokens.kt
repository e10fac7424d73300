package pele.diagrams.state

/** The recognized token stream: `types[i]` is a [T] code, [texts]`[i]` its lexeme, [starts]`[i]`
 * its start offset. A non-null [error] marks the input invalid. */
internal class Tokens(val types: List<Int>, val texts: List<String>, val starts: List<Int>, val error: String?)
